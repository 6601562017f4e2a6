/*
 * An immutable named bundle of products. It carries its own web shop id and price, plus a separate
 * support web shop id and support price. It is built only from a BundleBuilder, whose values are
 * read once in the constructor. The one derived view, the products that are not children of other
 * products in the bundle, is computed lazily and cached.
 */
package com.valnevo.license.base.data;

import java.util.HashSet;
import java.util.Set;

public class Bundle {

    /**
     * A shared zero-length array that callers can reuse instead of allocating a new empty Bundle
     * array.
     */
    public static final Bundle[] EMPTY_BUNDLE_ARRAY = new Bundle[0];

    private final long fId;
    private final String fName;
    private final String fWebShopId;
    private final int fPrice;
    private final String fDescription;
    private final Set<Product> fProducts;
    /**
     * Not final, because it stays null until the first call to getOnlyParentProducts fills it.
     */
    private Set<Product> fOnlyParentProducts;
    private final String fSupportWebShopId;
    private final int fSupportPrice;

    /**
     * Stores the set object the builder returns, so a builder left at its default yields an empty,
     * unmodifiable product set.
     */
    public Bundle(BundleBuilder bundleBuilder) {
        fId = bundleBuilder.getId();
        fName = bundleBuilder.getName();
        fWebShopId = bundleBuilder.getWebShopId();
        fPrice = bundleBuilder.getPrice();
        fProducts = bundleBuilder.getProducts();
        fSupportWebShopId = bundleBuilder.getSupportWebShopId();
        fSupportPrice = bundleBuilder.getSupportPrice();
        fDescription = bundleBuilder.getDescription();
    }

    /**
     * Gathers the children of every product in the bundle and returns the bundle's products minus
     * those children. For example, with products {A, B, C} where A's children are {B}, the result
     * is {A, C}. The result is computed on the first call and returned from the cache afterwards,
     * so later changes to product children are not reflected.
     */
    public Set<Product> getOnlyParentProducts() {
        if (fOnlyParentProducts == null) {
            Set<Product> children = new HashSet<Product>();
            for (Product product : getProducts()) {
                children.addAll(product.getChildren());
            }

            fOnlyParentProducts = new HashSet<Product>(getProducts());
            fOnlyParentProducts.removeAll(children);
        }

        return fOnlyParentProducts;
    }

    public Set<Product> getProducts() {
        return fProducts;
    }

    public long getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }

    public String getWebShopId() {
        return fWebShopId;
    }

    public int getPrice() {
        return fPrice;
    }

    public String getDescription() {
        return fDescription;
    }

    public String getSupportWebShopId() {
        return fSupportWebShopId;
    }

    public int getSupportPrice() {
        return fSupportPrice;
    }

    @Override
    public String toString() {
        return getName();
    }
}
