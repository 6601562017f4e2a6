/*
 * Links a bundle to the product licenses issued under it. Setting the list also points each
 * product license back at this bundle license. That back-reference is what ExtendedNumberGenerator
 * uses to find the bundle token.
 */
package com.valnevo.license.base.data;

import java.util.Collections;
import java.util.List;

public class BundleLicense {

    public static final BundleLicense[] BUNDLE_LICENSE_EMPTY_ARRAY = new BundleLicense[0];
    
    private final long fId;
    private final Bundle fBundle;
    /**
     * Starts as an immutable empty list, so a bundle license with no product licenses returns an
     * empty list, not null.
     */
    private List<ProductLicense> fProductLicenses = Collections.emptyList();

    public BundleLicense(long id, Bundle bundle) {
        fId = id;
        fBundle = bundle;
    }

    public long getId() {
        return fId;
    }

    public Bundle getBundle() {
        return fBundle;
    }

    public List<ProductLicense> getProductLicenses() {
        return fProductLicenses;
    }

    /**
     * Sets the back-reference on every entry before storing the list, so each product license
     * reports this bundle license. The null check is only an assert and is skipped when assertions
     * are disabled.
     */
    public void setProductLicenses(List<ProductLicense> productLicenses) {
        assert productLicenses != null : "Unspecified product licenses.";

        for (ProductLicense productLicense : productLicenses) {
            productLicense.setBundleLicense(this);
        }

        fProductLicenses = productLicenses;
    }
}
