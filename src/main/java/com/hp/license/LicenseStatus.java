/*
 * Lifecycle states of a license; ordinals are stored in a two-bit field of the key, so their order
 * must stay fixed.
 */
package com.hp.license;

public enum LicenseStatus {

   NEW, ACTIVE, EXPIRED, INACTIVE;

   /**
    * Returns null for an ordinal outside 0-3.
    */
   public static LicenseStatus get (int ord) {

      for (LicenseStatus aStatus : LicenseStatus.values ()) {
         if (aStatus.ordinal () == ord)
            return aStatus;
      }
      return null;
   }
   
   /**
    * Case-insensitive prefix match, e.g. "act" gives ACTIVE; the first match in declaration order
    * wins.
    */
   public static LicenseStatus get (String name) {
      if (name == null)
         return null;
      
      for (LicenseStatus st : LicenseStatus.values ()) {
         if (st.name ().toLowerCase ().startsWith (name.toLowerCase ()))
            return st;
      }
      
      return null;
   }
   
   /**
    * E.g. 1 gives "1(ACTIVE)" and 9 gives "9".
    */
   public static String statusToString (int code) {
       StringBuilder sb = new StringBuilder ();
       sb.append (code);
       LicenseStatus status = LicenseStatus.get(code);
       if (status != null)
          sb.append ("(").append (status).append (")");

       return sb.toString ();
    }
}
