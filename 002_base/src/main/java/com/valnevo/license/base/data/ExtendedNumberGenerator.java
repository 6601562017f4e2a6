/*
 * Builds the extended license-number strings shown for product and support licenses; it has only
 * static methods. A product number is the license-type token, then the product family type, then
 * an optional bundle token, a dash, an optional major version with a trailing dash, and finally
 * the license number. A support number is the first character of the support type and of the
 * family type, a dash, and the number. The bundle token is found through the product license's
 * bundle license and the bundle's name.
 */
package com.valnevo.license.base.data;

import com.valnevo.license.base.shared.util.Conversion;
import com.valnevo.license.base.shared.util.IllegalDotFormatException;

import java.util.HashMap;
import java.util.Map;

public final class ExtendedNumberGenerator {

    /**
     * Its token is the first character of a product extended number: 'T' for evaluation licenses
     * and 'S' otherwise.
     */
    public enum LicenseType {

        COMMERCIAL('S'), EVALUATION('T');

        private final char fToken;

        LicenseType(char type) {
            fToken = type;
        }

        public char getToken() {
            return fToken;
        }
    }

    /**
     * Maps a bundle's display name to the single-character token inserted into product extended
     * numbers.
     */
    public enum BundleType {

        PRO('P', "ULC Pro"),
        ULTIMATE('U', "ULC Ultimate");

        /**
         * Filled in the static block, which runs after both constants are constructed, so getName
         * is already valid there.
         */
        private static final Map<String, BundleType> sBundleTypes = new HashMap<String, BundleType>();
        
        static {
            sBundleTypes.put(PRO.getName(), PRO);
            sBundleTypes.put(ULTIMATE.getName(), ULTIMATE);
        }
        
        private final char fToken;
        private final String fName;

        BundleType(char type, String name) {
            fToken = type;
            fName = name;
        }

        public char getToken() {
            return fToken;
        }

        public String getName() {
            return fName;
        }

        /**
         * Requires an exact, case-sensitive match with one of the two display names. Any other
         * name, including one that only differs in case, throws IllegalArgumentException.
         */
        public static BundleType forName(final String name) {
            assert name != null : "Unspecified name";

            final BundleType bundleType = sBundleTypes.get(name);

            if (bundleType == null) {
                throw new IllegalArgumentException(String.format("No bundle type found for name '%s'.", name)); 
            }

            return bundleType;
        }
    }

    /**
     * Private, so the class is never instantiated and is used only through its static methods.
     */
    private ExtendedNumberGenerator() {
        // NOP
    }

    /**
     * With a null productFamilyType it falls back to the product's own family type and version.
     * Otherwise it uses the given family type and the given version, which may be null to omit the
     * version part.
     */
    public static String toExtendedNumber(
            ProductLicense productLicense, String productFamilyType, String productVersion) {

        assert productLicense != null : "Unspecified product license";
        
        if (productFamilyType == null) {
            return toExtendedNumber(productLicense);
        } else {
            return toExtendedNumber(productLicense.isEvaluation(), productFamilyType, getBundleType(productLicense),
                productVersion, productLicense.getNumber());
        }
    }
    
    public static String toExtendedNumber(ProductLicense productLicense) {

        assert productLicense != null : "Unspecified product license";

        final Product product = productLicense.getProduct();

        assert product != null : "Unspecified product.";

        return toExtendedNumber(productLicense.isEvaluation(), product.getProductFamilyType(), getBundleType(productLicense), 
                product.getVersion(), productLicense.getNumber());
    }

    /**
     * The dash after the type and bundle part is always written, so with both null and no version
     * the result is just the token, a dash and the number ("S-123"). For example, commercial,
     * prodType "AB", bundle "U", no version and number "123" gives "SABU-123". A version is
     * reduced by Conversion.formatMajorVersion; if that throws IllegalDotFormatException, the raw
     * version string is used instead.
     */
    public static String toExtendedNumber(boolean evaluation, String prodType, String bundle,
            String prodVersion, String licNumber) {

        assert licNumber != null : "Unspecified license number.";

        StringBuilder result = new StringBuilder();

        LicenseType licenseType =
            evaluation ? LicenseType.EVALUATION : LicenseType.COMMERCIAL;

        result.append(licenseType.getToken());

        if (prodType != null) {
            result.append(prodType);
        }
        if (bundle != null) {
            result.append(bundle);
        }

        result.append("-");

        if (prodVersion != null) {
            try {
                result.append(Conversion.formatMajorVersion(prodVersion));
            } catch (IllegalDotFormatException e) {
                result.append(prodVersion);
            }
            result.append("-");
        }

        result.append(licNumber);

        return result.toString();
    }


    /**
     * Delegates with the support's type and its product family's type; a support with no product
     * family fails here with a NullPointerException.
     */
    public static String toExtendedNumber(SupportLicense supportLicense) {
        assert supportLicense != null : "Unspecified support license";

        final Support support = supportLicense.getSupport();

        return toExtendedNumber(support.getType(), support.getProductFamily().getType(),
                supportLicense.getNumber());

    }

    /**
     * Uses only the first character of each type, so types "AX" and "BY" with number "9" give
     * "AB-9". An empty type throws StringIndexOutOfBoundsException.
     */
    public static String toExtendedNumber(String supportType, String familyType, String licNumber) {
        StringBuilder result = new StringBuilder();

        result.append(supportType.charAt(0));
        result.append(familyType.charAt(0));
        result.append("-");
        result.append(licNumber);

        return result.toString();
    }

    /**
     * Returns null when the license is not part of a bundle, so no bundle character is added. When
     * it is part of one, the bundle name must be a known BundleType name, or forName throws.
     */
    private static String getBundleType(ProductLicense productLicense) {
        BundleLicense bundleLicense = productLicense.getBundleLicense();
        
        if (bundleLicense != null) {
            final Bundle bundle = bundleLicense.getBundle();
            
            return String.valueOf(BundleType.forName(bundle.getName()).getToken());
        }
        
        return null;
    }
}
