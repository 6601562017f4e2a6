package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.Support;

/**
 * Contains {@see Product} and {@see Support} specified in order form.
 * Class is immutable.
 *
 */
public class ProductSupport {

    /**
     * Product. Could not be <code>null</code>
     */
    private final Product fProduct;
    /**
     * Support plan. Could be <code>null</code> if No Support was specified for evaluations. 
     */
    private final Support fSupport;

    /**
     * Constructor.
     * @param product The product specified in order form.
     * @param support The support plan, could be <code>null</code> if No Support was seleted.
     */
    ProductSupport(Product product, Support support) {
        // Only checked when asserts are enabled.
        assert (product != null) : "Unspecified product";
        fProduct = product;
        // Null means no support plan was chosen.
        fSupport = support;
    }

    /**
     * Returns product specified by user in order form.
     * @return product.
     */
    public Product getProduct() {
        return fProduct;
    }

    /**
     * Returns support specified by user in order form.
     * @return support plan. Could be <code>null</code> if No Support was specified for evaluations.
     */
    public Support getSupport() {
        return fSupport;
    }

}
