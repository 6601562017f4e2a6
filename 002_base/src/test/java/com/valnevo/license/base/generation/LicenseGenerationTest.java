/*
 * Drives LicenseGeneration and KurtService through evaluation, commercial, bundle, subsidiary and
 * web-integration licence generation against the reset test database. Each full generation is
 * expected to end in an exception whose root message is SIGNATURE_REFUSAL, after the licence rows
 * have already been written. Tests inside insideRolledBackTransaction read those rows within the
 * still-open transaction and then check that the rollback removed them. Other tests check refusals
 * that come earlier, for a blank email or a missing licence file, and that bundle licences get
 * distinct ids. assertSignatureRefusal is shared with the resend and upgrade tests.
 */
package com.valnevo.license.base.generation;

import static com.valnevo.license.base.TestDatabase.insideRolledBackTransaction;
import static com.valnevo.license.base.TestDatabase.query;
import static com.valnevo.license.base.TestDatabase.rootMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.BundleLicense;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.KurtService;
import com.valnevo.license.base.data.Product;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * L1: licences are generated and stored up to their mail, which the signature check refuses; the
 * transaction then leaves nothing behind.
 */
public class LicenseGenerationTest {

    /**
     * This is the root message expected from every generation that gets as far as the signature
     * check.
     */
    static final String SIGNATURE_REFUSAL = "Illegal license format produced by license serializer";

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Static and package-visible so the resend and upgrade tests can reuse it. It compares
     * rootMessage(e) rather than e.getMessage(), so the refusal may arrive wrapped in other
     * exceptions.
     */
    static void assertSignatureRefusal(Exception e) {
        assertEquals(SIGNATURE_REFUSAL, rootMessage(e));
    }

    @Test
    public void evaluationLicenseWithSupportIsStoredUntilTheSignatureCheck() {
        // The lambda runs in a transaction that is rolled back after it returns, so the queries
        // inside see uncommitted rows, and the query after the block can confirm they are gone.
        insideRolledBackTransaction(connection -> {
            try {
                // This email matches no seeded client, so a new client row is created before the
                // licence is stored.
                LicenseGeneration.generateEvaluationLicenseWithSupport(Collections.<BundleLicense>emptyList(), 2, 1,
                        "eve@new.example", null, "Eve", "Evans", "New Ltd", null, null, null, "eve@new.example",
                        null, null, null, "127.0.0.9", "trying");
                fail("signed with the owner's key");
            } catch (Exception e) {
                assertSignatureRefusal(e);
            }
            // The failure comes after storage. Inside the open transaction there are the new
            // client, one evaluation licence of product 2, its core and deployment modules, an
            // app-limit of 1 and a generation-log entry with the given IP.
            String clientId = query("select id from client where email = 'eve@new.example'").get(0);
            List<String> numbers = query("select number from product_license where client_id = ? and evaluation = '1' and product_id = 2", clientId);
            assertEquals(1, numbers.size());
            assertEquals(Arrays.asList("core", "deployment"), query("select type from module where license_number = ? order by type", numbers.get(0)));
            assertEquals(Arrays.asList("1"), query("select value from property p, module m where p.module_id = m.id and m.license_number = ? and p.name = 'app-limit'", numbers.get(0)));
            assertEquals(Arrays.asList("127.0.0.9"), query("select ip_address from license_generation_log where license_number = ?", numbers.get(0)));
            return null;
        });
        // After the rollback, the client created inside the transaction is gone again.
        assertEquals(0, query("select id from client where email = 'eve@new.example'").size());
    }

    @Test
    public void evaluationLicenseThroughKurtServiceLeavesNothingHalfStored() throws Exception {
        // Counts the licences before the call; the counts after the failure show that neither a
        // licence nor a log entry survives it, without any transaction opened by the test.
        int licenses = query("select number from product_license").size();
        try {
            KurtService.generateEvaluationLicenseWithSupport(2, 2, "127.0.0.9");
            fail("signed with the owner's key");
        } catch (Exception e) {
            assertSignatureRefusal(e);
        }
        assertEquals(licenses, query("select number from product_license").size());
        assertEquals(0, query("select id from license_generation_log").size());
    }

    @Test
    public void commercialLicenseOfParentAndChildWithBundleAndAdminProperties() throws Exception {
        Product suite = DataService.loadProduct(4);
        Product tools = DataService.loadProduct(3);
        // The bundle licence gets its id here, but a row with that id is found only inside the
        // transaction below and not after its rollback.
        List<BundleLicense> bundleLicenses = LicenseGeneration.generateBundleLicenses(1, DataService.loadBundle(1));
        insideRolledBackTransaction(connection -> {
            try {
                // Products 4 and 3 each get a licence under the same bundle licence, and the
                // property map sets app-limit to 7.
                LicenseGeneration.generateCommercialLicense(bundleLicenses, new Product[] {suite, tools}, 1, "ann@acme.example",
                        Collections.singletonMap("app-limit", "7"), 1, "Smith", "Ann", "Acme", null, null, null,
                        "ann@acme.example", null, null, null, "Reseller", "Rita", "Resell AG", null, null, null,
                        "rita@resell.example", null, null, null, null);
                fail("signed with the owner's key");
            } catch (Exception e) {
                assertSignatureRefusal(e);
            }
            String bundleLicenseId = String.valueOf(bundleLicenses.get(0).getId());
            // Both licences hang on the bundle licence, belong to seeded client 2, carry second
            // contact 5 and have evaluation '0'.
            assertEquals(Arrays.asList("3", "4"), query("select product_id from product_license where bundle_license_id = ? and client_id = 2 and second_contact_id = 5 and evaluation = '0' order by product_id", bundleLicenseId));
            // The given value 7 lands in the core module of each of the two licences, hence two
            // rows.
            assertEquals(Arrays.asList("7", "7"), query("select p.value from property p, module m, product_license l where p.module_id = m.id and m.license_number = l.number and l.bundle_license_id = ? and m.type = 'core' and p.name = 'app-limit'", bundleLicenseId));
            assertEquals(Arrays.asList("1"), query("select bundle_id from bundle_license where id = ?", bundleLicenseId));
            return null;
        });
        assertEquals(0, query("select id from bundle_license where id = ?", bundleLicenses.get(0).getId()).size());
    }

    @Test
    public void bundleLicensesGetTheirOwnIds() throws Exception {
        // Asking for two bundle licences of bundle 1 yields two objects with distinct ids, both
        // carrying the loaded bundle.
        List<BundleLicense> bundleLicenses = LicenseGeneration.generateBundleLicenses(2, DataService.loadBundle(1));
        assertNotEquals(bundleLicenses.get(0).getId(), bundleLicenses.get(1).getId());
        assertEquals("ULC Pro", bundleLicenses.get(1).getBundle().getName());
    }

    @Test
    public void subsidiaryLicenseComesFromItsTemplateWithoutProduct() throws Exception {
        Product core = DataService.loadProduct(2);
        insideRolledBackTransaction(connection -> {
            try {
                // The subsidiary licence is built from the template of product 2 but stored with a
                // null product id. Its subsidiary module gets subsidiary-of set to 'Acme', a value
                // passed in this call.
                LicenseGeneration.generateSubsidiaryLicense(core, 1, "ann@acme.example", null, "Smith", "Ann", "Acme",
                        null, null, null, "ann@acme.example", null, null, null, null, null, null, null, null, null,
                        null, null, null, null, "127.0.0.9");
                fail("signed with the owner's key");
            } catch (Exception e) {
                assertSignatureRefusal(e);
            }
            assertEquals(Arrays.asList("Acme"), query("select p.value from property p, module m, product_license l where p.module_id = m.id and m.license_number = l.number and l.product_id is null and m.type = 'subsidiary' and p.name = 'subsidiary-of'"));
            return null;
        });
    }

    @Test
    public void blankClientEmailIsRefused() throws Exception {
        try {
            // A whitespace-only email is refused with the same message as in readOrCreateClient.
            // The refusal comes as the root message instead of the signature refusal, so
            // generation stops before signing.
            LicenseGeneration.generateEvaluationLicenseWithSupport(Collections.<BundleLicense>emptyList(), 2, 1,
                    "eve@new.example", null, "Eve", "Evans", null, null, null, null, " ", null, null, null, null, null);
            fail("blank email");
        } catch (Exception e) {
            assertEquals("Unspecified email address.", rootMessage(e));
        }
    }

    @Test
    public void webIntegrationLicensesTakeTheirFileFromTheConfiguredLocation() throws Exception {
        // the shipped location holds no browser licence file yet
        try {
            // Product 5 reads its browser licence file from a directory under
            // 002_base/webintegration-licenses. With the Evaluation folder empty, generation stops
            // there.
            LicenseGeneration.generateEvaluationLicenseWithSupport(Collections.<BundleLicense>emptyList(), 5, 1,
                    "eve@new.example", null, "Eve", "Evans", null, null, null, null, "eve@new.example", null, null, null, null, null);
            fail("no licence file");
        } catch (Exception e) {
            // The path is matched with .* so the test passes wherever the project lies, and the
            // root message doubles as the assertion's failure text.
            assertTrue(rootMessage(e), rootMessage(e).matches("No evaluation license is available. Directory '.*002_base/webintegration-licenses/Evaluation' is empty."));
        }
    }
}
