/*
 * Checks the upgrade rules against seeded licences. refusal runs either the customer path or the
 * admin-priority path and returns the exception message, and upgradeOf reads which licence a given
 * number was upgraded to. Allowed upgrades still end in the shared signature refusal, so those
 * tests check that the new licence was stored and linked. Refused upgrades are checked by message
 * and by an empty link.
 */
package com.valnevo.license.base.generation;

import static com.valnevo.license.base.TestDatabase.query;
import static com.valnevo.license.base.TestDatabase.rootMessage;
import static com.valnevo.license.base.generation.LicenseGenerationTest.assertSignatureRefusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.KurtService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * L2: the upgrade checks and an allowed upgrade, stored and linked before its mail meets the
 * signature check. ULC Core 6.0 upgrades to 7.0, released 2025-12-01 with 90 free days.
 */
public class LicenseUpgradeTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Returns the message of whatever the upgrade throws. fail throws an AssertionError, which is
     * not an Exception, so an upgrade that goes through escapes the catch and fails the test.
     */
    private static String refusal(String extendedNumber, boolean admin) {
        try {
            if (admin) {
                LicenseGeneration.generateUpgradeLicenseWithAdminPriority(extendedNumber, null);
            } else {
                LicenseGeneration.generateUpgradeLicense(extendedNumber);
            }
            fail("upgraded " + extendedNumber);
            // Never reached, since fail always throws; the statement exists only because the
            // method must return a value.
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String upgradeOf(String number) {
        // Returns null when the licence has no upgrade link, and throws when the number is not
        // stored at all.
        return query("select upgrade_license_number from product_license where number = ?", number).get(0);
    }

    @Test
    public void upgradeOutsideTheFreePeriodWithValidSupport() throws Exception {
        try {
            KurtService.generateUpgradeLicense("SC-0600-1001");
            fail("signed with the owner's key");
        } catch (Exception e) {
            assertSignatureRefusal(e);
        }
        // The seeded licence is stored as 1001, while the call used its extended form.
        String upgrade = upgradeOf("1001");
        // The new licence is for product 2, keeps client 2 and second contact 5, carries support
        // licence S1 and is commercial.
        assertEquals(Arrays.asList("2|2|5|S1|0"), query("select concat_ws('|', product_id, client_id, second_contact_id, support_license_number, evaluation) from product_license where number = ?", upgrade));
        List<String> appLimits = query("select p.value from property p, module m where p.module_id = m.id and m.license_number = ? and p.name = 'app-limit' and m.type = 'core'", upgrade);
        // The new licence's core module carries an app-limit of 9.
        assertEquals(Arrays.asList("9"), appLimits);
    }

    @Test
    public void upgradeWithinTheFreePeriodNeedsNoSupport() {
        // Wrapping the returned message in an Exception lets the shared check compare it.
        assertSignatureRefusal(new Exception(refusal("SC-0600-1009", false)));
        // Licence 1009 lies within the free period, so the customer path upgrades it without a
        // support licence, and the linked number exists.
        assertEquals(1, query("select number from product_license where number = ?", upgradeOf("1009")).size());
    }

    @Test
    public void stateChecksRefuseFirst() {
        // Even the admin path stops at these checks: already upgraded, no longer valid, evaluation
        // licence and same major version. endsWith allows a prefix in front of each constant.
        assertTrue(refusal("SC-0600-1005", true).endsWith(LicenseGenerationChecks.ALREADY_UPGRADED_ERROR));
        assertTrue(refusal("SC-0600-1004", true).endsWith(LicenseGenerationChecks.NO_LONGER_VALID_ERROR));
        assertTrue(refusal("TC-0600-1003", true).endsWith(LicenseGenerationChecks.NO_UPGRADE_FOR_EVALUATION_ERROR));
        assertTrue(refusal("SC-0701-1008", true).endsWith(LicenseGenerationChecks.SAME_MAJOR_VERSION_ERROR));
        // A licence already on the newest version has no upgrade product, and an unknown number is
        // reported as given.
        assertEquals("No upgrade product available for product 'ULC Core'", refusal("SC-0700-1006", true));
        assertEquals("No license found for license number 'SC-0600-999'.", refusal("SC-0600-999", true));
    }

    @Test
    public void outsideTheFreePeriodSupportDecides() {
        // For 1002 the free period is over and no support licence was ordered, so both reasons are
        // joined into one message that states the 90 days.
        assertTrue(refusal("SC-0600-1002", false).endsWith(LicenseGenerationChecks.FREE_UPGRADE_PERIOD_EXPIRED_ERROR
                + "90 days after purchase date." + LicenseGenerationChecks.SUPPORTLICENSE_NOT_ORDERED_ERROR));
        assertTrue(refusal("SC-0600-1007", false).contains(LicenseGenerationChecks.SUPPORTLICENSE_EXPIRED_ERROR));
        // A refused upgrade leaves upgrade_license_number null.
        assertEquals(null, upgradeOf("1007"));
        // the admin tool passes over the missing support
        assertSignatureRefusal(new Exception(refusal("SC-0600-1002", true)));
        // The admin-priority path upgrades 1002 despite the missing support, so the link is set
        // and the new licence exists.
        assertEquals(1, query("select number from product_license where number = ?", upgradeOf("1002")).size());
    }
}
