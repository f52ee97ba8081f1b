/*
 * Walks one licence through its life for display: a key is encoded and decoded, the decoded
 * licence is activated and then deactivated, and each result is printed. Decoding the same key
 * with a handler built from a different secret throws IllegalArgumentException, whose message is
 * printed.
 */
package com.hp.license.example;

import com.hp.license.BaseLicense;
import com.hp.license.BaseLicenseHandler;
import com.hp.license.License;
import com.hp.license.LicenseType;

public class LicenseExample {

   public static void main(String[] args) {
      BaseLicenseHandler handler = new BaseLicenseHandler("example secret");

      License license = new BaseLicense(LicenseType.PRODUCTION, true, (short) 7, (short) 2,
         0x1234567890L, (short) 1, 100, (short) 42, (short) 365) {};

      String key = handler.encode(license);
      System.out.println("Key:         " + key);
      System.out.println("Decoded:     " + handler.decode(key));

      // Activation re-encodes the key with the new status, so the active key is printed again.
      License active = handler.activate(handler.decode(key));
      System.out.println("Active key:  " + active.key());
      System.out.println("Active:      " + active);

      License inactive = handler.deactivate(active);
      System.out.println("Inactive:    " + inactive);

      try {
         new BaseLicenseHandler("another secret").decode(key);
      } catch (IllegalArgumentException e) {
         System.out.println("Other secret: " + e.getMessage());
      }
   }
}
