package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper to contain parent license and children licenses {@see ProductLicense}.
 *
 */
public class ParentChildrenLicense {


    /**
     * A shared zero-length array passed to toArray, which then allocates a String[] of the right
     * size.
     */
    private static final String[] STRING_EMPTY_ARRAY = new String[0];
    /**
     * Parent license
     */
    private final ProductLicense fParentLicense;
    /**
     * child licenses
     */
    private final List<ProductLicense> fChildrenLicense;
    
    /**
     * Names of all products this license contains.
     */
    private String[] fProductNames;
    /**
     * Lazily built caches, filled the same way as fProductNames.
     */
    private String[] fProductExtendedNumbers;
    private String[] fSupportExtendedNumbers;

    /**
     * Constructor.
     *
     * @param parentLicense  Parent license. Could be <code>null</code>, be then {@code childrenLicense}
     *                       should be non-empty list.
     * @param childrenLicense Children licenses. Must be non <code>null</code>, could be empty.
     */
    ParentChildrenLicense(ProductLicense parentLicense, List<ProductLicense> childrenLicense) {
        assert childrenLicense != null : "Unspecified child licenses.";
        // Guarantees that getLicenses has at least one element, which every get(0) below relies
        // on; this is only checked with -ea.
        assert ((parentLicense != null) || (childrenLicense.size() > 0)) : "Either parent is not null or children licenses could not be empty.";
        fParentLicense = parentLicense;
        // The list is kept as given, not copied.
        fChildrenLicense = childrenLicense;
    }

    /**
     * @return parent license, could be <code>null</code> 
     */
    private ProductLicense getParentLicense() {
        return fParentLicense;
    }

    /**
     * @return children licenses, this could not be <code>null</code>, but could be empty.
     */
    private List<ProductLicense> getChildrenLicense() {
        return fChildrenLicense;
    }

    /**
     * @return the list of licenses except <code>null</code> values.
     */
    public List<ProductLicense> getLicenses() {
        // A new list on every call: the parent first, then the children in list order.
        List<ProductLicense> productLicenses = new ArrayList<ProductLicense>();
        ProductLicense parentLicense = getParentLicense();
        if(parentLicense != null) {
            productLicenses.add(parentLicense);
        }
        productLicenses.addAll(getChildrenLicense());
        return productLicenses;
    }
    
    /**
     * Returns the list of names of all product this license contains.
     * First name is the name of parent product then names of child products
     * are addeded.
     */
    public String[] getProductNames() {
        // Built once on first call and cached, so later changes to the licenses are not reflected.
        // The cached array itself is returned.
        if (fProductNames == null) {
            List<String> list = new ArrayList<String>();
            for (ProductLicense productlicense : getLicenses()) {
                list.add(productlicense.getProduct().getName());
            }
            fProductNames = list.toArray(STRING_EMPTY_ARRAY);
        }
        return fProductNames;
    }
    
    /**
     * Returns the list of extended product numbers this license contains.
     * First number is the number of parent license then numbers of child products
     * are added.
     * @return Returns list of extended product numbers this license contains. 
     */
    public String[] getProductExtendedNumbers() {
        if (fProductExtendedNumbers == null) {
            List<String> list = new ArrayList<String>();
            for (ProductLicense productlicense : getLicenses()) {
                list.add(productlicense.getExtendedNumber());
            }
            fProductExtendedNumbers = list.toArray(STRING_EMPTY_ARRAY);
        }
        return fProductExtendedNumbers;
    }

    /**
     * Returns the list of extended support license numbers this license contains.
     * First number is the number of parent license then numbers of child products
     * are addded.
     * @return Returns list of extended support license numbers this license contains. 
     */
    public String[] getSupportExtendedNumbers() {
        if (fSupportExtendedNumbers == null) {
            List<String> list = new ArrayList<String>();
            for (ProductLicense productlicense : getLicenses()) {
                // Every license, parent and children, must have a support license here.
                list.add(productlicense.getSupportLicense().getExtendedNumber());
            }
            fSupportExtendedNumbers = list.toArray(STRING_EMPTY_ARRAY);
        }
        return fSupportExtendedNumbers;
    }


    /**
     * Returns product of parent license (or first child if no parent specified).
     * @return the product. Could not be <code>null</code>
     */
    public Product getProduct() {
        // Index 0 is the parent when present, otherwise the first child; the same holds for the
        // get(0) calls below.
        return getLicenses().get(0).getProduct();
    }

    /**
     * Returns client email specified in the license.
     * @return client email
     */
    public String getEmail() {
        return getClient().getEmail();
    }

    /**
     * Checks whether this composite license is for evaluation only.
     * @return <code>true</code> if this composite is for evaluation only,
     * <code>false</code> otherwise.
     */
    public boolean isEvaluation() {
        return getLicenses().get(0).isEvaluation();
    }
    
    /**
     * Return support plan specified in product license.
     * @return support plan specified in product license.
     */
    public Support getSupport() {
        return getLicenses().get(0).getSupportLicense().getSupport();
    }


    /**
     * Retrieves client specified in the license.
     * @return Client specified in the license.
     */
    private Client getClient() {
        // Picks the same license as getLicenses().get(0).
        ProductLicense parentLicense = getParentLicense();
        if(parentLicense != null) {
            return parentLicense.getClient();
        }
        List<ProductLicense> childrenLicense = getChildrenLicense();
        assert childrenLicense.size() > 0 : "Children license expected.";
        return childrenLicense.get(0).getClient();
    }

    /**
     * Returns support license of first license.
     * @return Support license of first license.
     */
    public SupportLicense getSupportLicense() {
        return getLicenses().get(0).getSupportLicense();
    }
}
