/*
 * Converts between a license key string and a License.
 */
package com.hp.license;

public interface LicenseCodec {

   public License decode (String licKey);
   public String encode (License license);
}
