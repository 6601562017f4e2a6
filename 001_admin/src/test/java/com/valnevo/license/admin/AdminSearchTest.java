/*
 * Checks the licence search of AdminDataService.getProductLicenseHandlingView. Its ten arguments
 * are an evaluation selector, a number prefix, a last-only flag, a family type, a product id (-1
 * for none), an email, an email to exclude, a company and a shipping date range, with null for
 * each unused one. Results are reduced to sorted licence numbers, so the search order does not
 * matter. The tests only read, so the data is reset once for the class.
 */
package com.valnevo.license.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valnevo.license.base.TestDatabase;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A1: searching licences as the admin tool does, on the test data of 002_base.
 */
public class AdminSearchTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * The numbers are sorted because the search order is not relied on.
     */
    private static List<String> numbers(LicenseHandlingView[] views) {
        List<String> numbers = new ArrayList<String>();
        for (LicenseHandlingView view : views) {
            numbers.add(view.getLicenseNumber());
        }
        Collections.sort(numbers);
        return numbers;
    }

    private static List<String> search(int evaluation, String number, boolean lastOnly, String family, long productId,
            String email, String notEmail, String company, Date from, Date to) throws Exception {
        return numbers(AdminDataService.getProductLicenseHandlingView(evaluation, number, lastOnly, family, productId, email, notEmail, company, from, to));
    }

    /**
     * Views are keyed by licence number, and a repeated number would keep the last view.
     */
    private static Map<String, LicenseHandlingView> byNumber(LicenseHandlingView[] views) {
        Map<String, LicenseHandlingView> result = new HashMap<String, LicenseHandlingView>();
        for (LicenseHandlingView view : views) {
            result.put(view.getLicenseNumber(), view);
        }
        return result;
    }

    @Test
    public void filters() throws Exception {
        // Selector 1 yields these five licences and selector 2 all eighteen; the last-only flag
        // drops one of the eighteen.
        assertEquals(Arrays.asList("1003", "1012", "1014", "1017", "1018"), search(1, null, false, null, -1, null, null, null, null, null));
        assertEquals(18, search(2, null, false, null, -1, null, null, null, null, null).size());
        assertEquals(17, search(2, null, true, null, -1, null, null, null, null, null).size());
        // The email and company filters take fragments such as "acme" and "Resell" rather than
        // whole values.
        assertEquals(Arrays.asList("1001", "1009", "1010", "1011", "1013"), search(2, null, false, null, -1, "acme", null, null, null, null));
        assertEquals(Arrays.asList("1001", "1013"), search(2, null, false, null, -1, null, null, "Resell", null, null));
        // Excluding "promo" leaves thirteen of the eighteen licences.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010", "1011", "1013", "1014"),
                search(2, null, false, null, -1, null, "promo", null, null, null));
        List<String> shippedIn2019 = Arrays.asList("1001", "1002", "1003", "1004", "1005", "1007");
        // Both bounds are inclusive. A one-day range on 2019-12-20 finds the six licences, and an
        // upper bound at the end of 2020 finds the same six. A lower bound of 2020-01-01 finds the
        // other twelve, so 6 + 12 = 18.
        assertEquals(shippedIn2019, search(2, null, false, null, -1, null, null, null, Date.valueOf("2019-12-20"), Date.valueOf("2019-12-20")));
        assertEquals(shippedIn2019, search(2, null, false, null, -1, null, null, null, null, Date.valueOf("2020-12-31")));
        assertEquals(12, search(2, null, false, null, -1, null, null, null, Date.valueOf("2020-01-01"), null).size());
    }

    @Test
    public void mainSelectorPrecedence() throws Exception {
        // a licence number prefix wins over product and family, and ignores the evaluation flag
        assertEquals(Arrays.asList("1001"), search(0, "1001", false, "W", 2, null, null, null, null, null));
        // With product id 2, selector 1 finds three licences, while family W alone finds none
        // among all licences, so the product id takes precedence over the family.
        assertEquals(Arrays.asList("1012", "1014", "1017"), search(1, null, false, "W", 2, null, null, null, null, null));
        assertEquals(Collections.emptyList(), search(2, null, false, "W", -1, null, null, null, null, null));
        // The prefix "101" matches 1010 to 1018, which is nine numbers.
        assertEquals(9, search(2, "101", false, null, -1, null, null, null, null, null).size());
    }

    @Test
    public void viewValues() throws Exception {
        // The prefix "10" matches every licence, so any view can be picked by its number.
        Map<String, LicenseHandlingView> views = byNumber(AdminDataService.getProductLicenseHandlingView(2, "10", false, null, -1, null, null, null, null, null));
        LicenseHandlingView upgradable = views.get("1001");
        assertEquals("SC-0600-1001", upgradable.getExtendedLicenseNumber());
        assertEquals(5, upgradable.getSecondContactId());
        assertEquals("rita@resell.example", upgradable.getEmail2());
        assertEquals("PC-S1", upgradable.getExtendedSupportLicenseNumber());
        assertEquals(2, upgradable.getUpgradeProductId());
        // Without a second contact the id is -1, and without support the extended support number
        // is null.
        assertEquals(-1, views.get("1002").getSecondContactId());
        assertNull(views.get("1002").getExtendedSupportLicenseNumber());
        assertEquals(Integer.valueOf(25), views.get("1009").getSiteLicenseValue());
        assertEquals("SCP-0700-1010", views.get("1010").getExtendedLicenseNumber());
        assertEquals(true, views.get("1004").isDummy());
        assertEquals(Arrays.asList("1005"), numbers(AdminDataService.getUpgradedFromLicenseHandlingView("1006")));
    }

    @Test
    public void expiredSupportLicenses() throws Exception {
        assertEquals(Arrays.asList("1007"), numbers(AdminDataService.retrieveExpiredSupportLicenses(0, 0)));
        // Raising the second argument from 0 to 30 adds 1013, 1015 and 1016 to 1007.
        assertEquals(Arrays.asList("1007", "1013", "1015", "1016"), numbers(AdminDataService.retrieveExpiredSupportLicenses(0, 30)));
    }
}
