/*
 * Read-only view of a license's fields, implemented by BaseLicense and passed between codec and
 * activator; dates are epoch milliseconds.
 */
package com.hp.license;

public interface License {

   public short frameworkVersion();
   public LicenseType type();
   public LicenseStatus status();
   public short productId();
   public short productVersion();
   public long lockId();
   public long created();
   public long activated();
   public short metricId();
   public int metricQuantity();
   public boolean base();
   public short deactivationCode();
   public short serialNumber();
   public short daysToExpire();
   public String key();
}
