/*
 * Checks how ExtendedNumberGenerator formats licence numbers into prefix, version and number
 * parts. The license helper builds a licence whose product has family type C and version 7.1.2 and
 * whose number is 100042.
 */
package com.valnevo.license.base.data;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class ExtendedNumberGeneratorTest {

    /**
     * A bundle licence is attached only when a bundle name is given.
     */
    private static ProductLicense license(boolean evaluation, String bundleName) {
        Product product = new Product(1, "ULC Core", "7.1.2", null, null, null, null, 0, null,
                new ProductFamily(1, "ULC", 1, "C"));
        ProductLicense license = new ProductLicense("100042", product, null, null);
        license.setEvaluation(evaluation);
        if (bundleName != null) {
            license.setBundleLicense(new BundleLicense(1, new Bundle(new BundleBuilder().name(bundleName)
                    .products(Collections.<Product>emptySet()))));
        }
        return license;
    }

    @Test
    public void licenseTokenFamilyVersionAndNumber() {
        // Version 7.1.2 becomes 0701: major and minor take two digits each, and the patch is
        // dropped. The first letter is S when evaluation is false and T when it is true.
        assertEquals("SC-0701-100042", ExtendedNumberGenerator.toExtendedNumber(license(false, null)));
        assertEquals("TC-0701-100042", ExtendedNumberGenerator.toExtendedNumber(license(true, null)));
    }

    @Test
    public void bundleTokenFollowsTheFamily() {
        // The bundle letter follows the family type: U for "ULC Ultimate" and P for "ULC Pro".
        assertEquals("SCU-0701-100042", ExtendedNumberGenerator.toExtendedNumber(license(false, "ULC Ultimate")));
        assertEquals("SCP-0701-100042", ExtendedNumberGenerator.toExtendedNumber(license(false, "ULC Pro")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownBundleNameIsRefused() {
        ExtendedNumberGenerator.toExtendedNumber(license(false, "Other Bundle"));
    }

    @Test
    public void givenFamilyTypeUsesTheGivenVersion() {
        assertEquals("SX-0800-100042", ExtendedNumberGenerator.toExtendedNumber(license(false, null), "X", "8.0"));
    }

    @Test
    public void versionIsOptionalAndKeptWhenNotDotted() {
        // A null version leaves out its part, and a version without a dot is kept unchanged.
        assertEquals("SX-123", ExtendedNumberGenerator.toExtendedNumber(false, "X", null, null, "123"));
        assertEquals("TX-beta-123", ExtendedNumberGenerator.toExtendedNumber(true, "X", null, "beta", "123"));
    }

    @Test
    public void supportNumberTakesFirstLetters() {
        // Each of the two names contributes its first letter.
        assertEquals("BC-42", ExtendedNumberGenerator.toExtendedNumber("Basic", "Core", "42"));
    }
}
