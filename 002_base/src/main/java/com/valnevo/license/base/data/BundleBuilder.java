/*
 * A fluent builder for Bundle. Each setter-style method stores one value and returns this, so
 * calls can be chained. The Bundle constructor then reads every value back through the matching
 * getters. Unset numbers stay 0 and unset strings stay null.
 */
package com.valnevo.license.base.data;

import java.util.Collections;
import java.util.Set;

public class BundleBuilder {

    private long fId;
    private String fName;
    private String fWebShopId;
    private int fPrice;
    /**
     * Defaults to the immutable empty set, so a bundle built without calling products gets an
     * empty set rather than null.
     */
    private Set<Product> fProducts = Collections.emptySet();
    private String fSupportWebShopId;
    private int fSupportPrice;
    private String fDescription;

    public long getId() {
        return fId;
    }

    public BundleBuilder id(long id) {
        fId = id;
        return this;
    }

    public String getName() {
        return fName;
    }

    public BundleBuilder name(String name) {
        fName = name;
        return this;
    }

    public String getWebShopId() {
        return fWebShopId;
    }

    public BundleBuilder webShopId(String webShopId) {
        fWebShopId = webShopId;
        return this;
    }

    public int getPrice() {
        return fPrice;
    }

    public BundleBuilder price(int price) {
        fPrice = price;
        return this;
    }

    public String getSupportWebShopId() {
        return fSupportWebShopId;
    }

    public BundleBuilder supportWebShopId(String supportWebShopId) {
        fSupportWebShopId = supportWebShopId;
        return this;
    }

    public int getSupportPrice() {
        return fSupportPrice;
    }

    public BundleBuilder supportPrice(int supportPrice) {
        fSupportPrice = supportPrice;
        return this;
    }

    public Set<Product> getProducts() {
        return fProducts;
    }

    /**
     * Keeps the given set itself; the Bundle built afterwards holds that same set instance.
     */
    public BundleBuilder products(Set<Product> products) {
        fProducts = products;
        return this;
    }

    public BundleBuilder description(String description) {
        fDescription = description;
        return this;
    }

    public String getDescription() {
        return fDescription;
    }


}
