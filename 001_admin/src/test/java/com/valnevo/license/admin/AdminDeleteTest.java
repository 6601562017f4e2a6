/*
 * Exercises the delete operations of AdminDataService on an upgrade chain, a bundle licence and
 * shared support licences. The tests assert both the refusal messages and the rows left behind.
 * Each test starts from freshly reset data because each one deletes. The refusal helper turns an
 * expected exception into its message, and exists looks a licence up directly in product_license.
 */
package com.valnevo.license.admin;

import static com.valnevo.license.base.TestDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.DataService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * A3: the delete rules of an upgrade chain. 1005 (ULC Core 6.0) was upgraded to 1006; 1001 and its
 * upgrade share the support licence S1. The bundle licence 1 holds 1010 and 1011.
 */
public class AdminDeleteTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * A lambda type whose body may throw checked exceptions, which Runnable does not allow.
     */
    private interface Deletion {
        void run() throws Exception;
    }

    /**
     * Returns the message of the exception that the deletion throws. If the deletion throws none,
     * fail raises an AssertionError, which is an Error, so it escapes the catch of Exception and
     * fails the test.
     */
    private static String refusal(Deletion deletion) {
        try {
            deletion.run();
            fail("deleted");
            // Never reached, since fail always throws; it only lets the method compile.
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static boolean exists(String number) {
        return !query("select number from product_license where number = ?", number).isEmpty();
    }

    @Test
    public void isolatedLicenseWithItsSupport() throws Exception {
        AdminDataService.deleteIsolatedLicense("1007");
        assertEquals(false, exists("1007"));
        assertEquals(Collections.emptyList(), query("select number from support_license where number = 'S2'"));
        // 1005 has the upgrade 1006, so deleting 1005 alone is refused. Deleting 1006 is refused
        // too, because it is the upgrade of 1005.
        assertEquals("Cannot be deleted, because it is in the middle of an upgrade chain. \nUpgrade license: SC-0700-1006",
                refusal(() -> AdminDataService.deleteIsolatedLicense("1005")));
        assertEquals("Cannot be deleted, because it is the upgrade license of SC-0600-1005",
                refusal(() -> AdminDataService.deleteIsolatedLicense("1006")));
    }

    @Test
    public void bundleLicenseStaysUntilItsLastLicenseIsDeleted() throws Exception {
        // The bundle licence 1 must survive while 1011 still refers to it.
        AdminDataService.deleteIsolatedLicense("1010");
        assertEquals(Arrays.asList("1"), query("select id from bundle_license where id = 1"));
        assertEquals(1L, DataService.loadLicense("1011").getBundleLicense().getId());
        AdminDataService.deleteIsolatedLicense("1011");
        assertEquals(Collections.emptyList(), query("select id from bundle_license where id = 1"));
    }

    @Test
    public void oldestLicenseOfAChain() throws Exception {
        assertEquals("Cannot be deleted, because it is the upgrade license of SC-0600-1005",
                refusal(() -> AdminDataService.deleteOldestLicenseInUpgradeChain("1006")));
        AdminDataService.deleteOldestLicenseInUpgradeChain("1005");
        assertEquals(false, exists("1005"));
        assertEquals(true, exists("1006"));
    }

    @Test
    public void newestLicenseOfAChainHandsItsSupportBack() throws Exception {
        assertEquals("Cannot be deleted, because it is in the middle of an upgrade chain. \nUpgrade license: SC-0700-1006",
                refusal(() -> AdminDataService.deleteNewestLicenseInUpgradeChain("1005")));
        // The call must throw, because refusal fails the test otherwise. Its message is ignored,
        // and the next query reads the upgrade number that the call has left on 1001.
        refusal(() -> AdminDataService.generateUpgradeLicense("SC-0600-1001", null));
        String upgrade = query("select upgrade_license_number from product_license where number = '1001'").get(0);
        AdminDataService.deleteNewestLicenseInUpgradeChain(upgrade, "1001");
        assertEquals(false, exists(upgrade));
        // The concat yields "S" only when upgrade_license_number is null, and the where clause
        // keeps the row only if 1001 still holds S1. A single "S" therefore means that 1001 kept
        // its support and lost its upgrade link.
        assertEquals(Arrays.asList("S"), query("select concat('S', ifnull(upgrade_license_number, '')) from product_license where number = '1001' and support_license_number = 'S1'"));

        AdminDataService.deleteNewestLicenseInUpgradeChain("1006");
        // The cast makes a one-element list holding null, which matches the one row whose column
        // is NULL.
        assertEquals(Arrays.asList((String) null), query("select upgrade_license_number from product_license where number = '1005'"));
    }

    @Test
    public void supportOfAWholeChain() throws Exception {
        refusal(() -> AdminDataService.generateUpgradeLicense("SC-0600-1001", null));
        String upgrade = query("select upgrade_license_number from product_license where number = '1001'").get(0);
        // Deleting the support through the chain's newest licence is expected to clear S1 from
        // every licence, 1001 included.
        AdminDataService.deleteSupportFromLicenseChain(upgrade);
        assertEquals(Collections.emptyList(), query("select number from product_license where support_license_number = 'S1'"));
    }
}
