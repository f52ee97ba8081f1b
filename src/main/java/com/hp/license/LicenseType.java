/*
 * License kinds; each ordinal is packed into three bits of the key, so declaration order must stay
 * fixed.
 */
package com.hp.license;

public enum LicenseType {

   PRODUCTION, TRIAL, DEMO, TEST, INSTALL, PACKAGED;

   private static final int TYPE_NAME_MIN_LEN = 4;

   /**
    * Returns null for an ordinal outside 0-5.
    */
   public static LicenseType get (int ord) {

      for (LicenseType aType : LicenseType.values ()) {
         if (aType.ordinal () == ord)
            return aType;
      }
      return null;
   }

   /**
    * Needs at least four characters, then matches case-insensitively by prefix, e.g. "TRIA" gives
    * TRIAL; shorter names give null.
    */
   public static LicenseType get (String name) {
      if (name == null || name.length () < TYPE_NAME_MIN_LEN)
         return null;

      for (LicenseType aType : LicenseType.values ()) {
         if (aType.name ().toLowerCase ().startsWith (name.toLowerCase ()))
            return aType;
      }

      return null;
   }

   /**
    * E.g. 5 gives "5(PACKAGED)" and 6 gives "6".
    */
   public static String typeToString (int code) {
       StringBuilder sb = new StringBuilder ();
       sb.append (code);
       LicenseType type = LicenseType.get(code);
       if (type != null)
          sb.append ("(").append (type).append (")");

       return sb.toString ();
    }
}
