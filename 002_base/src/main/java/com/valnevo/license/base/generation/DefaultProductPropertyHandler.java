/*
 * Implements IProductPropertyHandler as a no-op, used for products that need no extra license
 * properties.
 */
package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.ProductLicense;

public class DefaultProductPropertyHandler implements IProductPropertyHandler {
    
    @Override
    public void addProperty(ProductLicense productLicense) {
        // Does not do anything
    }
    
}
