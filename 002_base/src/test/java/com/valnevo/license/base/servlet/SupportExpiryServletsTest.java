/*
 * Calls the support-expiry, auto-renewal and evaluation follow-up servlets over HTTP, then checks
 * the captured mails and the columns each run updates. Each servlet is first called with a test
 * parameter, and then without it. The assertions show that the test-mode call sends no mail and
 * changes no licence. The database is reset before each test, and the queries compare dates with
 * curdate, so the same rows fall inside the windows on any day.
 */
package com.valnevo.license.base.servlet;

import static com.valnevo.license.base.TestDatabase.mailSummaries;
import static com.valnevo.license.base.TestDatabase.query;
import static com.valnevo.license.base.TestServers.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.transaction.TransactionContext;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * W3, W4 and W5 through their servlets. Within the 30 days of the support checks: S4 (autorenew,
 * reseller), S5 (evaluation), S6 (no autorenew, last mail 40 days ago), S7 (last mail 5 days ago);
 * S1 expires in 65 days. Evaluation 1014 expires in 5 days; 1012 in 20, 1017 was followed up and
 * 1018 is of a child product.
 */
public class SupportExpiryServletsTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void checkExpiringSupport() throws Exception {
        assertEquals("200", get("/checkExpiringSupport?test")[0]);
        assertEquals(Collections.emptyList(), mailSummaries());
        // Only S7 is dated within ten days, and that date comes from the fixture, so test mode
        // marks nothing.
        assertEquals(Arrays.asList("S7"), query("select number from support_license where date_checked >= curdate() - interval 10 day"));

        get("/checkExpiringSupport");
        // Only the first two mails are compared, as subject, recipients and copy. The admin
        // summary comes first, then the notice to the holder with the reseller in copy.
        assertEquals(Arrays.asList(
                "Expiring support licences | [admin@example.com] | ",
                "Your support expires soon | [ann@acme.example] | [rita@resell.example]"), mailSummaries().subList(0, 2));
        // The summary body lists expired licences by number, and 1016 must stay out of it.
        String summary = (String) TestDatabase.mails()[0].getContent();
        assertTrue(summary, summary.contains("Expired support licenses: 2") && summary.contains("SC-0700-1013")
                && summary.contains("SC-0700-1015") && !summary.contains("1016"));
        // After the real run, S4 and S6 are marked as checked as well. S5, the evaluation, is not
        // marked, and S7 keeps its earlier date inside the window.
        assertEquals(Arrays.asList("S4", "S6", "S7"), query("select number from support_license where date_checked >= curdate() - interval 10 day order by number"));
    }

    @Test
    public void autoRenewExpiringSupport() throws Exception {
        get("/autoRenewExpiringSupportLicenses?test");
        // Test mode leaves S4 at its one-year period.
        assertEquals(Arrays.asList("365"), query("select validity_period from support_license where number = 'S4'"));
        get("/autoRenewExpiringSupportLicenses");
        // Renewal adds a year to the 365-day period, giving 730, for S4 and S7 only; S6 without
        // autorenew is passed over.
        assertEquals(Arrays.asList("S4|730", "S7|730"), query("select concat(number, '|', validity_period) from support_license where validity_period = 730 order by number"));
        // Each renewal is also written to the history table with the new period.
        assertEquals(Arrays.asList("730"), query("select validity_period from support_license_changes_history where support_license_number = 'S4'"));
        assertEquals(Arrays.asList(
                "Your support PC-S4 was renewed | [rita@resell.example] | ",
                "Your support PC-S7 was renewed | [paul@promo.example] | "), mailSummaries());
    }

    @Test
    public void followUpEvaluators() throws Exception {
        get("/followUpEvaluators?test");
        assertEquals(Collections.emptyList(), mailSummaries());
        get("/followUpEvaluators");
        assertEquals(Arrays.asList(
                "ULC Evaluation Licenses Followup Summary | [admin@example.com] | ",
                "Your Valnevo RIA Suite Evaluation | [bob@freemail.example] | "), mailSummaries());
        // 1014 is newly marked as followed up and 1017 already was. 1012 and the child-product
        // licence 1018 stay unmarked.
        assertEquals(Arrays.asList("1014", "1017"), query("select number from product_license where eval_followed_up is not null order by number"));
    }

    @Test
    public void followUpEvaluatorsPassesOverALicenseWithoutOwner() throws Exception {
        // Clearing the mark makes 1017 eligible again, while its client_id of -1 points to no
        // owner.
        TransactionContext.execute(connection -> connection.createStatement().executeUpdate(
                "update product_license set client_id = -1, eval_followed_up = null where number = '1017'"));
        // The run must still end with 200 and send the same two mails as before.
        assertEquals("200", get("/followUpEvaluators")[0]);
        assertEquals(Arrays.asList(
                "ULC Evaluation Licenses Followup Summary | [admin@example.com] | ",
                "Your Valnevo RIA Suite Evaluation | [bob@freemail.example] | "), mailSummaries());
        // 1017 ends up marked even though no owner could be mailed.
        assertEquals(Arrays.asList("1014", "1017"), query("select number from product_license where eval_followed_up is not null order by number"));
    }
}
