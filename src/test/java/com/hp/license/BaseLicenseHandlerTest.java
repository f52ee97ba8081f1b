/*
 * Exercises BaseLicenseHandler end to end. Licences built by the helpers are encoded into keys,
 * decoded back and compared, then run through activate, deactivate and expire, with each new key
 * decoded again to check the status it carries. All tests share one handler and two fixed
 * instants. Every date check compares calendar days through day, because decoded times are only
 * asserted to match to the day. Rejections are checked by exception type and, through
 * assertMessage, by exact message; the last tests cover the type and status lookups, toString and
 * equals.
 */
package com.hp.license;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BaseLicenseHandlerTest {

   /**
    * GregorianCalendar months count from zero, so month 2 is March and month 11 is December.
    */
   private static final long CREATED = new GregorianCalendar(2021, 2, 3, 10, 0).getTimeInMillis();
   private static final long ACTIVATED = new GregorianCalendar(2022, 11, 31, 23, 0).getTimeInMillis();

   private final BaseLicenseHandler handler = new BaseLicenseHandler("test secret");

   /**
    * Builds a licence through the full constructor with product id 7, product version 2, no
    * activation time, deactivation code 0 and no key, so each test varies only the fields it
    * checks.
    */
   private static BaseLicense license(LicenseType type, LicenseStatus status, boolean base, long lockId,
      long created, short metricId, int metricQty, short sno, short expDays) {
      return new BaseLicense((short) 0, status, type, base, (short) 7, (short) 2, lockId, created, 0,
         metricId, metricQty, (short) 0, sno, expDays, null);
   }

   /**
    * A valid NEW trial licence, used as the baseline that other cases change one field at a time.
    */
   private static BaseLicense fixed() {
      return license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100,
         (short) 42, (short) 365);
   }

   /**
    * Uses the shorter constructor through an anonymous subclass; activate accepts this licence and
    * refuses every status but NEW, so this constructor yields a NEW licence.
    */
   private static License fresh() {
      return new BaseLicense(LicenseType.PRODUCTION, true, (short) 7, (short) 2, 0x1234567890L,
         (short) 1, 100, (short) 42, (short) 365) {};
   }

   private static String day(long time) {
      // %tF renders year-month-day, so two times give equal strings when they fall on the same
      // day.
      return String.format("%tF", time);
   }

   /**
    * Checks both the exception class and its exact message, so a change of wording fails the test.
    */
   private static void assertMessage(Class<? extends Throwable> type, String message, Executable call) {
      assertEquals(message, assertThrows(type, call).getMessage());
   }

   // a. Issue a key

   @Test
   void encodeGivesFourBase32BlocksSetOnTheLicense() {
      License license = fresh();
      String key = handler.encode(license);
      // Thirteen base-32 characters per block, four blocks joined by hyphens, 55 characters in
      // all.
      assertTrue(key.matches("[A-Z2-7]{13}(-[A-Z2-7]{13}){3}"), key);
      // encode also stores the key on the licence it was given.
      assertEquals(key, license.key());
   }

   @Test
   void encodeRefusesMissingOrOutOfRangeInfo() {
      assertThrows(NullPointerException.class, () -> handler.encode(null));
      // In order: no created time, zero lock id, lock ids at bit 48 and at bit 56, a base licence
      // with only the quantity set, a base licence with only the metric id set, a non-base licence
      // with neither, a quantity of 1 << 24, zero serial number, zero expiry days, and zero
      // product id.
      BaseLicense[] invalid = {
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, 0, (short) 1, 100, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0, CREATED, (short) 1, 100, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 1L << 48, CREATED, (short) 1, 100, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 1L << 56 | 5, CREATED, (short) 1, 100, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, true, 0x123456L, CREATED, (short) 0, 100, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, true, 0x123456L, CREATED, (short) 1, 0, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 0, 0, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 1 << 24, (short) 42, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100, (short) 0, (short) 365),
         license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100, (short) 42, (short) 0),
         new BaseLicense(LicenseType.TRIAL, false, (short) 0, (short) 2, 0x123456L, (short) 1, 100, (short) 42, (short) 365) {}
      };
      for (BaseLicense license : invalid)
         assertMessage(IllegalArgumentException.class, "Required license info is missing", () -> handler.encode(license));
      // a base licence needs no metric
      assertNotNull(handler.encode(license(LicenseType.TRIAL, LicenseStatus.NEW, true, 0x123456L, CREATED,
         (short) 0, 0, (short) 42, (short) 365)));
   }

   // b. Read a key

   @Test
   void decodeGivesBackTheEncodedLicense() {
      License license = fresh();
      License decoded = handler.decode(handler.encode(license));
      assertEquals(license, decoded);
      assertEquals(license.key(), decoded.key());
      // created is only expected to survive to the day, so it is compared through day rather than
      // as a number.
      assertEquals(day(license.created()), day(decoded.created()));
   }

   @Test
   void decodeKeepsEveryFieldAtItsLimits() {
      for (LicenseType type : LicenseType.values()) {
         for (LicenseStatus status : LicenseStatus.values()) {
            // Each field sits at its largest accepted value: 32767 is Short.MAX_VALUE,
            // 0xFFFFFFFFFFFF fills 48 bits and 0xFFFFFF fills 24. base follows the parity of the
            // status ordinal, so both values occur for each type.
            BaseLicense license = new BaseLicense((short) 0, status, type, status.ordinal() % 2 == 0, (short) 32767,
               (short) 15, 0xFFFFFFFFFFFFL, CREATED, ACTIVATED, (short) 127, 0xFFFFFF, (short) 9,
               (short) 32767, (short) 32767, null);
            License decoded = handler.decode(handler.encode(license));
            assertEquals(license, decoded);
            assertEquals(type, decoded.type());
            assertEquals(status, decoded.status());
            assertEquals(license.base(), decoded.base());
            assertEquals(0xFFFFFFFFFFFFL, decoded.lockId());
            assertEquals(0xFFFFFF, decoded.metricQuantity());
            assertEquals(15, decoded.productVersion());
            assertEquals(9, decoded.deactivationCode());
            // The decoded framework version is 1 in every case here.
            assertEquals(1, decoded.frameworkVersion());
            assertEquals(day(CREATED), day(decoded.created()));
            assertEquals(day(ACTIVATED), day(decoded.activated()));
         }
      }
      // A zero activation time comes back as exactly 0.
      assertEquals(0, handler.decode(handler.encode(fixed())).activated());
   }

   @Test
   void decodeRefusesInvalidKeys() {
      String key = handler.encode(fixed());
      // Swaps the fourth character for another base-32 letter, so the key keeps its form but no
      // longer decodes.
      String changed = key.substring(0, 3) + (key.charAt(3) == 'A' ? 'B' : 'A') + key.substring(4);
      assertThrows(NullPointerException.class, () -> handler.decode(null));
      for (String bad : new String[] { " ", changed })
         assertMessage(IllegalArgumentException.class, "License key is not valid", () -> handler.decode(bad));
      // A well-formed key is also refused by a handler built with a different secret, with the
      // same message.
      assertMessage(IllegalArgumentException.class, "License key is not valid",
         () -> new BaseLicenseHandler("other secret").decode(key));
   }

   @Test
   void fixedChecksumReadsOwnKeysOnly() {
      // The second constructor argument fixes the checksum byte; a key made with 6 fails under 5,
      // so both sides must use the same byte.
      BaseLicenseHandler fixedSum = new BaseLicenseHandler("test secret", (byte) 5);
      BaseLicense license = fixed();
      assertEquals(license, fixedSum.decode(fixedSum.encode(license)));
      String otherSum = new BaseLicenseHandler("test secret", (byte) 6).encode(license);
      assertMessage(IllegalArgumentException.class, "License key is not valid", () -> fixedSum.decode(otherSum));
   }

   // c. Activate

   @Test
   void activateMakesNewLicenseActive() {
      License active = handler.activate(handler.decode(handler.encode(fresh())));
      assertEquals(LicenseStatus.ACTIVE, active.status());
      // activate stamps the current time, checked here to the day.
      assertEquals(day(System.currentTimeMillis()), day(active.activated()));
      // The key is re-encoded, so decoding it shows the new status.
      assertEquals(LicenseStatus.ACTIVE, handler.decode(active.key()).status());
   }

   @Test
   void activateRules() {
      for (LicenseType type : LicenseType.values()) {
         BaseLicense license = license(type, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100,
            (short) 42, (short) 365);
         handler.activate(license);
         // Only INSTALL and PACKAGED licences have created moved to the activation time; every
         // other type keeps CREATED.
         boolean takesActivation = type == LicenseType.INSTALL || type == LicenseType.PACKAGED;
         assertEquals(takesActivation ? license.activated() : CREATED, license.created(), type.name());
         // Either way, the refreshed key carries the resulting created day.
         assertEquals(day(license.created()), day(handler.decode(license.key()).created()));
      }
      // Every status other than NEW is refused with the same message.
      for (LicenseStatus status : new LicenseStatus[] { LicenseStatus.ACTIVE, LicenseStatus.INACTIVE, LicenseStatus.EXPIRED }) {
         BaseLicense license = license(LicenseType.TRIAL, status, false, 0x123456L, CREATED, (short) 1, 100,
            (short) 42, (short) 365);
         assertMessage(IllegalStateException.class, "License status is not new", () -> handler.activate(license));
      }
      assertThrows(NullPointerException.class, () -> handler.activate(null));
   }

   // d. Deactivate and expire

   @Test
   void deactivateAndExpireChangeStatusInLicenseAndKey() {
      // Both transitions re-encode the key, as the decoded statuses show.
      License inactive = handler.deactivate(handler.activate(fresh()));
      assertEquals(LicenseStatus.INACTIVE, inactive.status());
      assertEquals(LicenseStatus.INACTIVE, handler.decode(inactive.key()).status());
      License expired = handler.expire(handler.activate(fresh()));
      assertEquals(LicenseStatus.EXPIRED, expired.status());
      assertEquals(LicenseStatus.EXPIRED, handler.decode(expired.key()).status());
   }

   @Test
   void deactivateAndExpireRefuseEndedLicenses() {
      // fixed starts as NEW, so setStatus puts the ended states in place directly instead of going
      // through activate.
      BaseLicense inactive = fixed();
      inactive.setStatus(LicenseStatus.INACTIVE);
      BaseLicense expired = fixed();
      expired.setStatus(LicenseStatus.EXPIRED);
      // The message depends on the licence's current status, not on which of the two methods was
      // called.
      assertMessage(IllegalStateException.class, "License is already deactivated", () -> handler.deactivate(inactive));
      assertMessage(IllegalStateException.class, "License is already deactivated", () -> handler.expire(inactive));
      assertMessage(IllegalStateException.class, "License is already expired", () -> handler.deactivate(expired));
      assertMessage(IllegalStateException.class, "License is already expired", () -> handler.expire(expired));
      assertThrows(NullPointerException.class, () -> handler.expire(null));
   }

   // e. Look up types and statuses

   @Test
   void typesAndStatusesAreFoundByOrdinalAndName() {
      // get(int) maps an ordinal: 5 is the last type, and 6 lies beyond it and gives null.
      assertEquals(LicenseType.PACKAGED, LicenseType.get(5));
      assertNull(LicenseType.get(6));
      // Name lookup ignores case and accepts some shortened names, as inSTal and In show, but
      // returns null for tes and tests.
      assertEquals(LicenseType.INSTALL, LicenseType.get("inSTal"));
      assertEquals(LicenseType.TEST, LicenseType.get("test"));
      assertNull(LicenseType.get("tes"));
      assertNull(LicenseType.get("tests"));
      assertNull(LicenseType.get(null));
      assertEquals(LicenseStatus.EXPIRED, LicenseStatus.get(2));
      assertNull(LicenseStatus.get(4));
      assertEquals(LicenseStatus.INACTIVE, LicenseStatus.get("In"));
      assertNull(LicenseStatus.get("x"));
      assertNull(LicenseStatus.get(null));
      // typeToString and statusToString add the name in parentheses for a known ordinal and print
      // the bare number otherwise.
      assertEquals("4(INSTALL)", LicenseType.typeToString(4));
      assertEquals("9", LicenseType.typeToString(9));
      assertEquals("1(ACTIVE)", LicenseStatus.statusToString(1));
      assertEquals("-1", LicenseStatus.statusToString(-1));
   }

   // f. Describe and compare

   @Test
   void toStringShowsFieldsAndDates() {
      String text = fixed().toString();
      assertTrue(text.contains("type=TRIAL, status=NEW, base=false, prodId=7"), text);
      // The lock id prints in decimal, 0x123456 being 1193046; created prints as day, short month
      // and year, and a zero activation time prints as nothing.
      assertTrue(text.contains("lockId=1193046, created=03 Mar 2021, activated=, metricId=1, metricQty=100"), text);
      assertTrue(text.contains("sno=42, expDays=365, key=null]"), text);
   }

   @Test
   void equalsFailsWhenAFieldDiffers() {
      BaseLicense license = fixed();
      // Equality survives a round trip through a key, while changing only the type, status, lock
      // id or serial number breaks it.
      assertEquals(license, handler.decode(handler.encode(license)));
      assertNotEquals(license, license(LicenseType.DEMO, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100, (short) 42, (short) 365));
      assertNotEquals(license, license(LicenseType.TRIAL, LicenseStatus.ACTIVE, false, 0x123456L, CREATED, (short) 1, 100, (short) 42, (short) 365));
      assertNotEquals(license, license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123457L, CREATED, (short) 1, 100, (short) 42, (short) 365));
      assertNotEquals(license, license(LicenseType.TRIAL, LicenseStatus.NEW, false, 0x123456L, CREATED, (short) 1, 100, (short) 43, (short) 365));
      // An object of another class is never equal.
      assertNotEquals(license, "not a license");
   }
}
