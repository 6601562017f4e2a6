/*
 * Checks the catalogue reads of AdminDataService against the data loaded by TestDatabase.reset. It
 * covers bundles, main products with their upgrades, packages, the family type map, customizable
 * properties with their defaults, property template values and evaluation validity. Every test
 * only reads, so the database is reset once for the whole class.
 */
package com.valnevo.license.admin;

import static org.junit.Assert.assertEquals;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A4: catalogue and templates for the admin tool.
 */
public class AdminCatalogueTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Turns each product into a "name version" string and keeps their order, so a whole result
     * list compares in one assertion.
     */
    private static List<String> names(Product[] products) {
        List<String> names = new ArrayList<String>();
        for (Product product : products) {
            names.add(product.getName() + " " + product.getVersion());
        }
        return names;
    }

    @Test
    public void bundlesProductsAndFamilies() throws Exception {
        assertEquals("ULC Pro", AdminDataService.getAllBundles()[0].getName());
        // the main products with the upgrades of each, orderable first, then by name
        assertEquals(Arrays.asList("ULC Core 7.0", "ULC Core 7.0", "ULC Suite 7.0", "ULC Web Integration 1.0", "ULC Core 6.0", "ULC Core 7.0.1"),
                names(AdminDataService.getAllMainProducts()));
        // The packages returned for the argument 4 are expected in exactly this order.
        assertEquals(Arrays.asList("ULC Suite 7.0", "ULC Tools 7.0"), names(AdminDataService.getAllPackages(4)));
        assertEquals("ULC Web Integration", AdminDataService.getFamilyProductsTypeNamesMap().get("W"));
    }

    @Test
    public void templatesAndEvaluationValidity() throws Exception {
        List<String> commercial = new ArrayList<String>();
        // Each property retrieved for 2 and false is reduced to "name=default" text.
        for (CustomizableProperty property : AdminDataService.retrieveCustomizableProperties(2, false)) {
            commercial.add(property.getName() + "=" + property.getDefaultValue());
        }
        // The order of the retrieved properties is not relied on, so the pairs are sorted in
        // natural order before they are compared.
        commercial.sort(null);
        assertEquals(Arrays.asList("app-limit=5", "developer-count=1", "server-count=2"), commercial);
        assertEquals(Arrays.asList("5"), Arrays.asList(AdminDataService.retrieveAllPropertyTemplateValues("app-limit", false)));
        assertEquals(Arrays.asList("site-license"), Arrays.asList(AdminDataService.retrieveAllPropertyTemplateValues("instance-limit", false)));
        assertEquals(30, AdminDataService.getDefaultEvaluationValidity(2));
        assertEquals(30, AdminDataService.getEvaluationValidity("1012"));
        assertEquals(0, AdminDataService.getEvaluationValidity("1001"));
    }
}
