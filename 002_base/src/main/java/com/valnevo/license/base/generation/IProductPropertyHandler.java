package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.ProductLicense;

/**
 * Implementations attach product-specific data to a license; they may do nothing.
 */
public interface IProductPropertyHandler {
    /**
     * Adds property to product license if need be.
     */
    void addProperty(ProductLicense productLicense);
}
