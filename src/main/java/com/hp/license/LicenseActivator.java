/*
 * State changes for a license, each returning the license after the change.
 */
package com.hp.license;

public interface LicenseActivator {

   public License activate (License license);
   public License deactivate (License license);
   public License expire (License license);
}
