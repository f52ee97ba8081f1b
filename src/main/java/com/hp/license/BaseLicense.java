/*
 * Holds the fields of one license as plain values, read through the License accessors and changed
 * only through package-private setters that the handler in the same package calls while
 * activating, deactivating or encoding. New licenses start from the protected constructor with
 * status NEW, a creation time of now and no activation time. Decoded licenses go through the wider
 * constructor, which overlays the stored status, dates, deactivation code and key. toString
 * renders dates as day, month name and year, and equals compares licensing fields across any
 * License implementation.
 */
package com.hp.license;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseLicense implements License {

   //Lic Header
   private short licFWVersion;
   //Lic Body

   private LicenseType type;
   /**
    * Starts as NEW so a freshly built license can pass the activation check, which rejects any
    * other status.
    */
   private LicenseStatus status = LicenseStatus.NEW;
   private boolean base;
   private short prodId;
   private short prodVersion;
   private long  lockId;
   /**
    * Creation time in epoch milliseconds, taken when the object is built; the encoder rejects
    * values below 1.
    */
   private long created = new Date().getTime();
   /**
    * Zero means never activated; formatDate prints it as an empty string and the encoder leaves
    * its date bytes zero.
    */
   private long activated = 0;
   private short metricId;
   private int metricQty;
   private short deactCode;
   private short sno;
   private short expDays;

   /**
    * Stays null until the handler encodes the license or a decoded license is built from its key
    * string.
    */
   private String key;

   /**
    * Leaves the deactivation code at 0 and the key null; status, creation and activation times
    * keep their field defaults.
    */
   protected BaseLicense(LicenseType type, boolean base, short prodId, short prodVersion, long lockId,
      short metricId, int metricQty, short sno, short expDays) {

      this.type      = type;
      this.base      = base;
      this.prodId    = prodId;
      this.prodVersion = prodVersion;
      this.lockId    = lockId;
      this.metricId  = metricId;
      this.metricQty = metricQty;
      this.sno       = sno;
      this.expDays   = expDays;
      this.deactCode = 0;
      this.key       = null;

   }

   BaseLicense(short licFWVersion, LicenseStatus status, LicenseType type, boolean base, short prodId,
      short prodVersion, long lockId, long created, long activated, short metricId,
      int metricQty, short deactCode, short sno, short expDays, String key) {

      // Delegates to the base constructor first, then overwrites the fields that constructor
      // leaves at their defaults.
      this(type, base, prodId, prodVersion, lockId, metricId, metricQty, sno, expDays);

      this.licFWVersion = licFWVersion;
      this.status       = status;
      this.created      = created;
      this.activated    = activated;
      this.deactCode    = deactCode;
      this.key          = key;
   }

   @Override
   public short frameworkVersion() {
      return licFWVersion;
   }

   @Override
   public LicenseType type() {
      return type;
   }

   @Override
   public LicenseStatus status() {
      return this.status;
   }

   @Override
   public short productId() {
      return this.prodId;
   }

   @Override
   public short productVersion() {
      return this.prodVersion;
   }

   @Override
   public long lockId() {
      return this.lockId;
   }

   @Override
   public long created() {
      return this.created;
   }

   @Override
   public long activated() {
      return this.activated;
   }

   @Override
   public short metricId() {
      return metricId;
   }

   @Override
   public int metricQuantity() {
      return metricQty;
   }

   @Override
   public short deactivationCode() {
      return deactCode;
   }

   @Override
   public short serialNumber() {
      return sno;
   }

   @Override
   public short daysToExpire() {
      return expDays;
   }

   @Override
   public boolean base() {
      return this.base;
   }

   @Override
   public String key() {
      return key;
   }

   void setStatus(LicenseStatus status) {
      this.status = status;
   }

   void setActivated(long activated) {
      this.activated = activated;
   }

   void setCreated(long created) {
      this.created = created;
   }

   void setDeactCode(short deactCode) {
      this.deactCode = deactCode;
   }

   /**
    * Rejects null or whitespace-only keys, so once set through here the key is never blank.
    */
   void setKey(String key) {
      if (key == null || key.trim().length() < 1)
         throw new IllegalArgumentException("License key is not valid");
      this.key = key;
   }

   /**
    * Non-positive times give an empty string; any other time prints like "15 Mar 2024", using the
    * default locale and time zone.
    */
   protected String formatDate(long dt) {
      if (dt <= 0)
         return "";
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
      return sdf.format(new Date(dt));
   }
   @Override
   public String toString() {
      return "License [licFWVersion=" + licFWVersion + ", type=" + type + ", status="
         + status + ", base=" + base + ", prodId=" + prodId + ", product=SDN product" +
         ", prodVersion=" + prodVersion + ", lockId=" + lockId + ", created=" +
         formatDate(created) + ", activated=" + formatDate(activated) + ", metricId=" +
         metricId + ", metricQty=" + metricQty + ", metric=SDN nodes" +
         ", deactCode=" + deactCode + ", sno=" + sno + ", expDays=" + expDays +
         ", key=" + key + "]";
   }

   /**
    * Matches any License implementation on type, status, base flag, product id and version, lock
    * id, metric id and quantity, deactivation code, serial number and expiry days; framework
    * version, the two dates and the key are not compared.
    */
   @Override
   public boolean equals(Object license) {
      if (!(license instanceof License))
         return false;

      License lic = (License) license;
      return (type == lic.type() && status == lic.status() && base == lic.base() &&
         prodId == lic.productId() && prodVersion == lic.productVersion() &&
         lockId == lic.lockId() && metricId == lic.metricId() && metricQty == lic.metricQuantity() &&
         deactCode == lic.deactivationCode() && sno == lic.serialNumber() &&
         expDays == lic.daysToExpire());
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

}
