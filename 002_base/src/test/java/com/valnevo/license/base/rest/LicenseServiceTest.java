/*
 * Drives the licence REST paths over HTTP with TestServers.get, then reads the database with
 * TestDatabase.query to see what each request left behind. Every request here is expected to
 * answer 500, so the tests judge the outcome by rows: licence numbers, their modules and the
 * generation log. The database is reset before each test, so counts start from the fixture data.
 */
package com.valnevo.license.base.rest;

import static com.valnevo.license.base.TestDatabase.query;
import static com.valnevo.license.base.TestServers.get;
import static org.junit.Assert.assertEquals;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.transaction.TransactionContext;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * W1 and W2 through the REST paths of the web app: the licence is stored, then its text meets the
 * signature check and the answer is 500.
 */
public class LicenseServiceTest {

    /**
     * Evaluation licences of product 2 for the plugin client; each stored licence adds one row, so
     * the first test sees 1 and then 2.
     */
    private static final String PLUGIN_LICENSES = "select l.number from product_license l, client c where l.client_id = c.id and c.email = 'grails-ulc-plugin@example.com' and l.evaluation = '1' and l.product_id = 2";

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void technicalEvaluationLicenseByNameAndVersionOrOrdableProduct() throws Exception {
        // Product name and version go in the path, with the space encoded as %20.
        assertEquals("500", get("/rest/license/ULC%20Core/7.0")[0]);
        List<String> numbers = query(PLUGIN_LICENSES);
        assertEquals(1, numbers.size());
        // Modules are sorted by type, so the expected list is in alphabetical order.
        assertEquals(Arrays.asList("core", "deployment"), query("select type from module where license_number = ? order by type", numbers.get(0)));
        // The generation log keeps the caller's IP address, here the loopback address of the local
        // test server.
        assertEquals(Arrays.asList("127.0.0.1"), query("select ip_address from license_generation_log where license_number = ?", numbers.get(0)));
        // Without a version in the path a second evaluation licence is stored, not the first one
        // reused.
        assertEquals("500", get("/rest/license/ULC%20Core")[0]);
        assertEquals(2, query(PLUGIN_LICENSES).size());
    }

    @Test
    public void unknownProductOrMissingClientStoresNothing() throws Exception {
        assertEquals("500", get("/rest/license/ULC%20Unknown")[0]);
        assertEquals("500", get("/rest/license/ULC%20Core/9.9")[0]);
        // Removing client 1 directly takes away the owner that a stored licence would need.
        TransactionContext.execute(connection ->
                connection.createStatement().executeUpdate("delete from client where id = 1"));
        assertEquals("500", get("/rest/license/ULC%20Core/7.0")[0]);
        // None of the three requests may leave a licence row for client 1.
        assertEquals(0, query("select number from product_license where client_id = 1").size());
    }

    @Test
    public void promoLicenseIsStoredOnceForItsToken() throws Exception {
        // Non-evaluation licences of product 2 for client 4, the rows a promo request adds.
        String promoLicenses = "select number from product_license where client_id = 4 and product_id = 2 and evaluation = '0'";
        assertEquals("500", get("/rest/license/promoCore/PROMO-7")[0]);
        List<String> numbers = query(promoLicenses);
        assertEquals(1, numbers.size());
        assertEquals("500", get("/rest/license/promoCore/PROMO-7")[0]);
        // Repeating the same token yields the same single number, so the token stores at most one
        // licence.
        assertEquals(numbers, query(promoLicenses));
        assertEquals("500", get("/rest/license/promoCore/NO-TOKEN")[0]);
        // An unknown token adds no row, so the count stays at one.
        assertEquals(1, query("select number from product_license where client_id = 4 and evaluation = '0' and product_id = 2").size());
    }
}
