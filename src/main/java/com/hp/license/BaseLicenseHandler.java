/*
 * Turns a License into a dash-grouped text key and back, and moves licenses between states,
 * re-encoding them after each change. Encoding packs the fields into a 24-byte buffer, stamps a
 * checksum in the last byte, Base64-encodes it, XORs the text with the configured key, then
 * Base32-encodes the result without padding and inserts a dash every 13 characters. Decoding runs
 * those steps in reverse and checks the version and checksum. The bit-field getters and setters
 * all work on the one binLic buffer held by the instance, so each encode or decode overwrites it
 * and calls on one handler must not overlap.
 */
package com.hp.license;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;

public class BaseLicenseHandler implements LicenseCodec, LicenseActivator {

   private static final int    WORD_LENGTH         = 16;
   /**
    * Dates pack into 16 bits: year offset from 2000 in bits 0-6, zero-based month in bits 7-10,
    * day of month in bits 11-15.
    */
   private static final int    MONTH_SHIFT_LENGTH  = 7;
   private static final int    DAY_SHIFT_LENGTH    = 11;
   private static final int    YEAR_2000           = 2000;

   private static final int    BYTE_LENGTH         = 8;

   /**
    * Buffer layout: byte 0 versions, bytes 1-3 and 20-22 lock id, 4-5 and 6-7 dates, 8 type,
    * status and base flags, 9-10 product id, 11 metric id, 12-14 metric quantity, 15 deactivation
    * code, 16-17 serial number, 18-19 expiry days, 23 checksum.
    */
   private static final byte LIC_BIN_LENGTH        = 24;
   private static final byte KEY_FORMAT_BLOCK_LEN  = 13;
   private static final String KEY_FORMAT_BLOCK_SEP  = "-";
   private byte [] binLic = new byte[LIC_BIN_LENGTH];

   /**
    * Written into the low nibble of byte 0 by encode; decode rejects any key whose nibble differs.
    */
   private static final byte LIC_SW_CUR_VER        = 1;
   private static final byte    LIC_VER_IDX         = 0;
   private static final short   LIC_VER_MASK        = 0x0F;

   private static final byte    PROD_VER_IDX        = 0;
   private static final short   PROD_VER_MASK       = 0xF0;
   private static final byte    PROD_VER_SHIFT      = 4;

   private static final byte    LOCK_ID_PART_1_IDX  = 1;
   private static final byte    LOCK_ID_PART_2_IDX  = 20;

   private static final byte    DATE_CREATED_IDX    = 4;
   private static final byte    DATE_ACTIVATED_IDX  = 6;

   /**
    * Byte 8 carries type bits 0-1 and 5, status bits 2-3 and the base flag in bit 4.
    */
   private static final byte TYPE_IDX           = 8;
   private static final short   TYPE_MASK_1       = 0x03;

   private static final byte    STATUS_IDX          = 8;
   private static final short   STATUS_MASK         = 0x0C;
   private static final byte    STATUS_SHIFT        = 2;

   private static final short   BASE_MASK           = 0x10;
   /**
    * The third bit of the type ordinal (value 4) moves up by 3 to bit 5 (0x20), because bits 2-4
    * are taken by status and base.
    */
   private static final short   TYPE_MASK_2         = 0x20;
   private static final byte    TYPE_MASK_2_SHIFT   = 3;

   private static final short PROD_ID_IDX        = 9;
   private static final short   METRIC_ID_IDX       = 11;
   private static final short   METRIC_QTY_IDX      = 12;
   private static final short   DEACT_CODE_IDX      = 15;
   private static final short   SNO_IDX             = 16;
   private static final short   EXPIRE_DAYS_IDX     = 18;
   private static final short   CHKSUM_IDX          = 23;

   private static final String NULL_ERR   = "License key can't be null";
   private static final String NOT_NEW_ERR = "License status is not new";
   private static final String ALREADY_INACTIVE_ERR = "License is already deactivated";
   private static final String ALREADY_EXPIRED_ERR = "License is already expired";
   private static final String INVALID_KEY_ERR = "License key is not valid";
   private static final String INFO_MISSING_ERR = "Required license info is missing";


   private String encKey;
   /**
    * A positive value is written as the checksum byte instead of the CRC; any other value selects
    * the computed CRC.
    */
   private byte cksum;

   public BaseLicenseHandler(String encryptionKey, byte cksum) {
      this.encKey = encryptionKey;
      this.cksum  = cksum;
   }

   public BaseLicenseHandler(String encryptionKey) {
      // -1 is not positive, so this handler uses the CRC checksum.
      this(encryptionKey, (byte) -1);
   }

   @Override
   public License activate(License license) {
      if (license == null)
         throw new NullPointerException (NULL_ERR);

      // The cast limits activation to BaseLicense instances; other License implementations throw
      // ClassCastException.
      BaseLicense lic = (BaseLicense) license;
      if (license.status () != LicenseStatus.NEW)
         throw new IllegalStateException (NOT_NEW_ERR);

      lic.setStatus(LicenseStatus.ACTIVE);
      lic.setActivated (System.currentTimeMillis ());

      // Install and packaged licenses take their activation time as their creation time.
      if (lic.type ().equals (LicenseType.INSTALL) || 
         lic.type ().equals (LicenseType.PACKAGED))
         lic.setCreated (lic.activated ());

      // Re-encodes so the license's key reflects the new status and dates.
      encode (lic);

      return lic;
   }

   @Override
   public License deactivate(License license) {
      return deactivateOrExpire (license, LicenseStatus.INACTIVE);
   }

   @Override
   public License expire(License license) {
      return deactivateOrExpire (license, LicenseStatus.EXPIRED);
   }

   /**
    * Rejects licenses already inactive or expired; a NEW or ACTIVE license moves to the given
    * status and gets a fresh key.
    */
   private License deactivateOrExpire(License license, LicenseStatus status) {
      if (license == null)
         throw new NullPointerException (NULL_ERR);

      BaseLicense lic = (BaseLicense) license;
      if (license.status () == LicenseStatus.INACTIVE)
         throw new IllegalStateException (ALREADY_INACTIVE_ERR);
      else if (license.status () == LicenseStatus.EXPIRED)
         throw new IllegalStateException (ALREADY_EXPIRED_ERR);

      lic.setStatus (status);

      encode (lic);

      return lic;
   }

   @Override
   public License decode(String licKey) {

      if (licKey == null)
         throw new NullPointerException (NULL_ERR);

      if (licKey.trim ().length () < 1)
         throw new IllegalArgumentException (INVALID_KEY_ERR);

      // Dashes added by formatKey are stripped before the Base32 decode.
      String key = unformatKey (licKey);
      byte[] encKeyBytes = decodeEncLic (key);
      if (encKeyBytes == null)
         throw new IllegalArgumentException (INVALID_KEY_ERR);

      String encLic = null;
      try {
         encLic = new String (encKeyBytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalArgumentException (INVALID_KEY_ERR, e);
      }
      String decKey = doXOR (encLic);
      if (decKey == null || decKey.trim ().length () < 1)
         throw new IllegalArgumentException (INVALID_KEY_ERR);

      byte[] rawKeyBytes = null;
      try {
         rawKeyBytes = decodeBase64 (decKey);
      } catch (Exception e) {
         throw new IllegalArgumentException (INVALID_KEY_ERR, e);
      }
      // A key decoding to anything but 24 bytes is rejected before any field is read.
      if (rawKeyBytes == null || rawKeyBytes.length != LIC_BIN_LENGTH)
         throw new IllegalArgumentException (INVALID_KEY_ERR);

      // Replaces the shared buffer so the getters below read this key's fields.
      binLic = rawKeyBytes;

      if (!isValidLicense ())
         throw new IllegalArgumentException (INVALID_KEY_ERR);

      // The caller's original key string, dashes included, is kept as the license key.
      return new BaseLicense (getLicSWVersion (), getStatus (),
         getType (), isBase (), getProductId (), getProdVersion (),
         getLockId (), getCreationDate (), getActivationDate (),
         getMetricId (), getMetricQty (), getDeactCode (), getSNO (),
         getExpBy (), licKey);
   }


   @Override
   public String encode(License license) {
      if (license == null)
         throw new NullPointerException (NULL_ERR);

      // Fails before touching the buffer when a required field is missing or out of range.
      if (!isValidLicense (license))
         throw new IllegalArgumentException(INFO_MISSING_ERR);

      BaseLicense bLicense = (BaseLicense) license;

      // Most setters OR bits into the buffer, so it must be zeroed first or bits from the previous
      // call would carry over.
      for (int i = 0; i < LIC_BIN_LENGTH; i++)
         binLic[i] = 0;

      setLicSWVersion(LIC_SW_CUR_VER);
      setProdVersion(license.productVersion ());
      setProdId(license.productId());
      setType(license.type());
      setStatus(license.status ());
      setBase(license.base());
      setCreationDate (license.created ());
      setActivationDate(license.activated ());
      setDeactCode(license.deactivationCode ());
      setLockId (license.lockId ());
      setMetricId ((byte) license.metricId ());
      setMetricQty(license.metricQuantity ());
      setSNO(license.serialNumber ());
      setExpBy(license.daysToExpire ());

      // The checksum is set last, after every field is in place, because the CRC covers bytes
      // 0-22.
      setChksum (cksum > 0 ? cksum : computeChksum ());

      String rawEncoded = encodeBase64 (binLic);

      String encKeyText = doXOR (rawEncoded);

      String encodedLic =  formatKey ( encodeEncLic (encKeyText));

      // Status is read back from the buffer so the license matches what its key encodes.
      bLicense.setStatus (getStatus ());
      bLicense.setKey (encodedLic);

      return encodedLic;
   }

   /*
    *  Utility methods
   */

   private boolean isValidLicense() {
      // Checks the decoded buffer: the low nibble of byte 0 must equal the current version and
      // byte 23 must equal either the fixed checksum or the CRC over bytes 0-22.
      byte cSum = -1;
      if (cksum > 0)
         cSum = cksum;
      else
         cSum = computeChksum ();
      if (getLicSWVersion() != LIC_SW_CUR_VER
       || cSum != getChksum())
         return false;

      return true;
   }
   
   /**
    * Creation time and lock id must be positive, lock id must fit 48 bits, metric id and quantity
    * must be both set or both unset, a non-base license needs a quantity, quantity must fit 24
    * bits, and product id, serial number and expiry days must be positive; e.g. lock id
    * 0x1000000000000 fails the 48-bit test.
    */
   private boolean isValidLicense (License lic) {
      if (lic == null ||
          lic.created () < 1 ||
          lic.lockId ()  < 1 ||
          (lic.lockId () & 0xffff000000000000L) != 0 ||
          ((lic.metricId () < 1 && lic.metricQuantity () > 0) ||
           (lic.metricId () > 0 && lic.metricQuantity () < 1)) ||
          (!lic.base () && lic.metricQuantity () < 1) ||
          (lic.metricQuantity () & -16777216) != 0 ||
          lic.productId () < 1 ||
          lic.serialNumber () < 1 ||
          lic.daysToExpire () < 1)
         return false;
      return true;
   }

   /**
    * XORs each character with the key character at the same position modulo the key length, so
    * applying it twice with one key returns the input; e.g. 'A' (0x41) with key char 0x03 gives
    * 'B' (0x42). Null text or key, or any exception, yields null.
    */
   private String doXOR(String text) {
    try {
      if( text == null || encKey == null)
        return null;

      char[] keys = encKey.toCharArray();
      char[] mesg = text.toCharArray();
      int ml = mesg.length;
      int kl = keys.length;
      char[] newmsg = new char[ml];
      for (int i = 0; i < ml; i++) {
        newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
      }
      mesg = null;
      keys = null;
      return new String(newmsg);
    } catch (Exception e) {
      return null;

    }
  }

   private String encodeEncLic( String encKeyText) {

         String base32Key = null;
         byte[] keyBytes = null;
         try {
            // XOR output may hold non-ASCII characters, so its UTF-8 bytes are Base32-encoded to
            // keep the key to letters and digits.
            keyBytes = encKeyText.getBytes ("UTF-8");
         } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);

         }

         Base32 base32 = new Base32();
         base32Key = base32.encodeToString(keyBytes);
         base32Key = base32Key.replace ("=", "");
         return base32Key;
      }
   
   private byte[] decodeEncLic( String encLic) {
      if (encLic == null || encLic.length () == 0)
         return null;

      Base32 base32 = new Base32();
      return base32.decode (encLic);
      
      }

   private String encodeBase64(byte[] bytes) {
          Base64 base64 = new Base64();
       return base64.encodeToString(bytes);
   }

   private byte[] decodeBase64(String text) {
      Base64 base64 = new Base64();
      return base64.decode(text);
   }

   /**
    * Clears only the low nibble so the product version in the high nibble survives.
    */
   private void setLicSWVersion(short ver) {
      binLic[LIC_VER_IDX] &= ~LIC_VER_MASK;
      binLic[LIC_VER_IDX] |= ver;
   }

   private short getLicSWVersion() {
      return (short) (binLic[LIC_VER_IDX] & LIC_VER_MASK);
   }

   private void setProdVersion (short ver) {
      binLic[PROD_VER_IDX] &= ~PROD_VER_MASK;
      // Product version occupies the high nibble, so only values 0-15 round-trip; e.g. 3 becomes
      // 0x30.
      binLic[PROD_VER_IDX] |= (ver << PROD_VER_SHIFT);
   }
   
   private short getProdVersion () {
      return (short) ((byte2int(binLic[PROD_VER_IDX]) & PROD_VER_MASK) >>> PROD_VER_SHIFT);
   }

   /**
    * The low three bytes of the lock id go to bytes 1-3 and the next three to bytes 20-22; e.g.
    * 0x0A0B0C0D0E0F puts 0F, 0E, 0D at 1-3 and 0C, 0B, 0A at 20-22.
    */
   private void setLockId(long lockId) {
      binLic[LOCK_ID_PART_1_IDX] |= (lockId & 0xFF);
      binLic[LOCK_ID_PART_1_IDX + 1] |= ((lockId >>> BYTE_LENGTH) & 0xFF);
      binLic[LOCK_ID_PART_1_IDX + 2] |= ((lockId >>> (2 * BYTE_LENGTH)) & 0xFF);

      binLic[LOCK_ID_PART_2_IDX] |= ((lockId >>> (3 * BYTE_LENGTH)) & 0xFF);
      binLic[LOCK_ID_PART_2_IDX + 1] |= ((lockId >>> (4 * BYTE_LENGTH)) & 0xFF);
      binLic[LOCK_ID_PART_2_IDX + 2] |= ((lockId >>> (5 * BYTE_LENGTH)) & 0xFF);
   }

   /**
    * Reassembles the 48-bit lock id from bytes 22, 21, 20 (bits 40-47, 32-39, 24-31) and bytes 3,
    * 2, 1 (bits 16-23, 8-15, 0-7), each read unsigned.
    */
   private long getLockId() {
      long lockId  = 0;
      long temp = 0;
      
      temp = byte2int(binLic[LOCK_ID_PART_2_IDX + 2]);
      if (temp > 0)
         lockId |= (temp << (5 * BYTE_LENGTH));

      temp = byte2int(binLic[LOCK_ID_PART_2_IDX + 1]);
      if (temp > 0)
         lockId |= (temp << (4 * BYTE_LENGTH));
      
      temp = byte2int(binLic[LOCK_ID_PART_2_IDX]);
      if (temp > 0)
         lockId |= (temp << (3 * BYTE_LENGTH));
      
      temp = byte2int(binLic[LOCK_ID_PART_1_IDX + 2]);
      lockId |= (temp << (2 * BYTE_LENGTH));
      
      temp = byte2int(binLic[LOCK_ID_PART_1_IDX + 1]);
      lockId |= (temp << BYTE_LENGTH);
      
      temp = byte2int(binLic[LOCK_ID_PART_1_IDX]);
      lockId |= temp;

      return lockId;
   }

   private void setCreationDate(long date) {
      setDate(date, DATE_CREATED_IDX);
   }

   private long getCreationDate() {
      return getDate(DATE_CREATED_IDX);
   }

   private void setActivationDate(long date) {
      setDate(date, DATE_ACTIVATED_IDX);
   }

   private long getActivationDate() {
      return getDate(DATE_ACTIVATED_IDX);
   }

   private void setType(LicenseType type) {
      binLic[TYPE_IDX] &= ~(TYPE_MASK_1 | TYPE_MASK_2);
      // E.g. PACKAGED (ordinal 5, binary 101) sets bits 0 and 5, giving 0x21; getType takes 0x21 &
      // 3 = 1 plus (0x20 >> 3) = 4, back to 5.
      binLic[TYPE_IDX] |= (type.ordinal () & TYPE_MASK_1) | ((type.ordinal () << TYPE_MASK_2_SHIFT) & TYPE_MASK_2);
  }

   private LicenseType getType() {
      int type = (binLic[TYPE_IDX] & TYPE_MASK_1) | ((binLic[TYPE_IDX] & TYPE_MASK_2) >> TYPE_MASK_2_SHIFT);
      return LicenseType.get (type);
   }

   private void setStatus(LicenseStatus status) {
      binLic[STATUS_IDX] &= ~STATUS_MASK;
      // Four statuses fit in two bits; e.g. EXPIRED (ordinal 2) becomes 0x08.
      binLic[STATUS_IDX] |= status.ordinal () << STATUS_SHIFT;
   }

   private LicenseStatus getStatus() {
      int status = (binLic[STATUS_IDX] & STATUS_MASK) >>> STATUS_SHIFT;
      return LicenseStatus.get (status);
   }

   private void setBase(boolean base) {
      if (base)
         binLic[TYPE_IDX] |= BASE_MASK;
      else
         binLic[TYPE_IDX] &= ~BASE_MASK;
   }

   private boolean isBase() {
      return (binLic[TYPE_IDX] & BASE_MASK) > 0;
   }

   /**
    * Product id is stored little-endian in bytes 9-10.
    */
   private void setProdId(short prodId) {
      binLic[PROD_ID_IDX] |= prodId & 0xFF;
      binLic[PROD_ID_IDX + 1] |= (prodId >>> BYTE_LENGTH) & 0xFF;
   }

   private short getProductId() {
      short prodId = 0;
      prodId |= byte2int(binLic[PROD_ID_IDX + 1]);
      prodId <<= BYTE_LENGTH;
      prodId |= byte2int(binLic[PROD_ID_IDX]);
      return prodId;
   }

   private void setMetricId(byte metricId) {
      // Only one byte of metric id is kept; encode casts it to byte before calling.
      binLic[METRIC_ID_IDX] = metricId;
   }

   private short getMetricId() {
      return binLic[METRIC_ID_IDX];
   }

   /**
    * Quantity is stored little-endian in bytes 12-14; the validator already limits it to 24 bits.
    */
   private void setMetricQty(int qty) {
      binLic[METRIC_QTY_IDX] |= qty & 0xFF;
      binLic[METRIC_QTY_IDX + 1] |= (qty >>> BYTE_LENGTH) & 0xFF;
      binLic[METRIC_QTY_IDX + 2] |= (qty >>> (2 * BYTE_LENGTH)) & 0xFF;
   }

   private int getMetricQty() {
      int qty = 0;
      qty |= byte2int (binLic[METRIC_QTY_IDX + 2]);
      qty <<= (2 * BYTE_LENGTH);
      
      int temp = 0;
      temp |= byte2int (binLic[METRIC_QTY_IDX + 1]);
      temp <<= BYTE_LENGTH;
      qty |= temp;
      qty |= byte2int(binLic[METRIC_QTY_IDX]);
      
      // Keeps the result within 0 to 0xFFFFFF.
      qty &= 0xFFFFFF;
      return qty;
   }

   private void setDeactCode(short code) {
      // Only the low byte of the deactivation code is stored.
      binLic[DEACT_CODE_IDX] = (byte)code;
   }

   private short getDeactCode() {
      return binLic[DEACT_CODE_IDX];
   }

   /**
    * Serial number is stored little-endian in bytes 16-17.
    */
   private void setSNO(short sno) {
      binLic[SNO_IDX] |= sno & 0xFF;
      binLic[SNO_IDX + 1] |= (sno >>> BYTE_LENGTH) & 0xFF;
   }

   private short getSNO() {
      short sno = 0;
      sno |= byte2int(binLic[(SNO_IDX + 1)]);
      sno <<= BYTE_LENGTH;
      sno |= byte2int(binLic[SNO_IDX]);
      return sno;
   }

   /**
    * Expiry days are stored little-endian in bytes 18-19.
    */
   private void setExpBy(short days) {
      binLic[EXPIRE_DAYS_IDX] |= days & 0xFF;
      binLic[EXPIRE_DAYS_IDX + 1] |= (days >>> BYTE_LENGTH) & 0xFF;
   }

   private short getExpBy() {
      short days = 0;
      days |= byte2int(binLic[(EXPIRE_DAYS_IDX + 1)]);
      days <<= BYTE_LENGTH;
      days |= byte2int(binLic[EXPIRE_DAYS_IDX]);
      return days;
   }

   /**
    * Non-positive dates leave the two bytes zero, which getDate reads back as 0.
    */
   private void setDate(long date, byte byteIdx) {
      if (date < 1)
         return;

      GregorianCalendar cal = new GregorianCalendar ();
      cal.setTime (new Date (date));
      // Fields come from the default time zone; the month is zero-based.
      short day   = (short) cal.get (GregorianCalendar.DAY_OF_MONTH);
      short month = (short) cal.get (GregorianCalendar.MONTH);
      short year  = (short) cal.get (GregorianCalendar.YEAR);

      // Only the offset from 2000 is kept, and it must fit the 7-bit year field.
      year -= YEAR_2000;

      setDate(day, month, year, byteIdx);
   }

   private void setDate(short day, short month, short year, byte byteIdx) {
      short dateVal = 0;
      // E.g. 15 March 2024 is day 15, month 2, year 24: 15<<11 | 2<<7 | 24 = 0x7918, stored low
      // byte 0x18 first, then 0x79.
      dateVal |= (day << DAY_SHIFT_LENGTH) | (month << MONTH_SHIFT_LENGTH) | year;
      binLic[byteIdx] = (byte)(dateVal & 0xFF);
      binLic[(byteIdx + 1)] = (byte)((dateVal & 0xFF00) >>> BYTE_LENGTH);
   }

   private long getDate(byte byteIdx) {
      // The low 7 bits of the first byte are the year offset; 0 means no date was stored.
      int year = byte2int (binLic[byteIdx]) & 127;

      if (year <= 0)
         return 0;

      year += YEAR_2000;

      int month = Byte.toUnsignedInt (binLic[byteIdx])&128;
      int monthHigh = byte2int (binLic[(byteIdx + 1)])&7;
      // The month's low bit is bit 7 of the first byte and its upper three bits are bits 0-2 of
      // the second; for 0x18, 0x79 this gives 0 | 1 << 1 = 2.
      month = (month >>> MONTH_SHIFT_LENGTH | monthHigh << 1);
      // For 0x79, masking bits 3-7 gives 0x78, which shifted right by 3 is day 15.
      int day = Byte.toUnsignedInt (binLic[(byteIdx + 1)])&248;

      // day sits above the month bits in the high byte
      day = (day >>> DAY_SHIFT_LENGTH - BYTE_LENGTH);

      // Only day, month and year are set, so the time of day comes from the current clock.
      GregorianCalendar cal = new GregorianCalendar ();
      cal.set (GregorianCalendar.DAY_OF_MONTH, day);
      cal.set (GregorianCalendar.MONTH, month);
      cal.set (GregorianCalendar.YEAR, year);

      return cal.getTimeInMillis ();
   }

   /**
    * CRC32 over bytes 0-22, leaving out the checksum byte itself, cut to its lowest 8 bits.
    */
   private byte computeChksum() {
      CRC32 crc = new CRC32();
      crc.update(binLic, 0, 23);
      long crcVal = crc.getValue ();
      byte cksum = (byte) crcVal;
      return cksum;
   }
   
   private void setChksum(byte chksum) {
      binLic[CHKSUM_IDX] = (byte) chksum;
   }

   private byte getChksum() {
      return binLic[CHKSUM_IDX];
   }
   
   /**
    * Reads a byte as unsigned 0-255, e.g. -1 becomes 255.
    */
   private int byte2int( byte aByte ) {
      return aByte < 0 ? aByte + 0x100 : aByte;
   }

   /**
    * E.g. a 30-character key becomes blocks of 13, 13 and 4 joined by two dashes; a length that is
    * an exact multiple of 13 gets no trailing dash, matching the reduced capacity estimate.
    */
   private String formatKey(String keys) {
      int len = keys.length ();
      int blks = len/KEY_FORMAT_BLOCK_LEN;
      if (len%KEY_FORMAT_BLOCK_LEN == 0)
         blks --;

      StringBuilder buff = new StringBuilder(len + blks);

      for (int idx = 0; idx < len;) {

         buff.append (keys.charAt (idx));

         idx += 1;
         if (idx%KEY_FORMAT_BLOCK_LEN == 0 && idx < len)
            buff.append (KEY_FORMAT_BLOCK_SEP);
      }
      return buff.toString ();
   }

   /**
    * Removes every dash, so keys are accepted with or without grouping.
    */
   private String unformatKey(String s) {
      return s.replaceAll (KEY_FORMAT_BLOCK_SEP, "");
   }

}
