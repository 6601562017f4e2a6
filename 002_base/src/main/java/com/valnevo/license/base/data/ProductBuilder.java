/*
 * Collects product field values through chainable setters, each of which returns the same builder,
 * so a later call for a field overwrites an earlier one. The getters exist for the
 * Product(ProductBuilder) constructor, which reads every field once. Fields that are never set
 * keep Java defaults (0, null), except children, which starts as an empty set. One builder can be
 * passed to several Product constructors, but the children set is then shared by all of them.
 */
package com.valnevo.license.base.data;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class ProductBuilder {
    private long fId;
    private String fName;
    private String fNormalizedName;
    private String fVersion;
    private String fWebShopId;
    private String fDescription;
    private String fScope;
    private int fFreeUpgradePeriod;
    private Date fReleaseDate;
    /**
     * The immutable empty default lets Product's constructor loop over children without a null
     * check when children(...) is never called.
     */
    private Set<Product> fChildren = Collections.emptySet();
    private int fPrice;
    private Product fUpgradeProduct;
    private ProductFamily fProductFamily;

    public ProductBuilder() {
    }

    public long getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }

    public String getNormalizedName() {
        return fNormalizedName;
    }

    public String getVersion() {
        return fVersion;
    }

    public String getWebShopId() {
        return fWebShopId;
    }

    public String getDescription() {
        return fDescription;
    }

    public String getScope() {
        return fScope;
    }

    public int getFreeUpgradePeriod() {
        return fFreeUpgradePeriod;
    }

    public Date getReleaseDate() {
        return fReleaseDate;
    }

    public Set<Product> getChildren() {
        return fChildren;
    }

    public int getPrice() {
        return fPrice;
    }

    public Product getUpgradeProduct() {
        return fUpgradeProduct;
    }

    public ProductFamily getProductFamily() {
        return fProductFamily;
    }

    public ProductBuilder id(final long id) {
        this.fId = id;
        return this;
    }

    public ProductBuilder name(final String name) {
        this.fName = name;
        return this;
    }

    public ProductBuilder normalizedName(final String normalizedName) {
        this.fNormalizedName = normalizedName;
        return this;
    }

    public ProductBuilder version(final String version) {
        this.fVersion = version;
        return this;
    }

    public ProductBuilder webShopId(final String webShopId) {
        this.fWebShopId = webShopId;
        return this;
    }

    public ProductBuilder description(final String description) {
        this.fDescription = description;
        return this;
    }

    public ProductBuilder scope(final String scope) {
        this.fScope = scope;
        return this;
    }

    public ProductBuilder freeUpgradePeriod(final int freeUpgradePeriod) {
        this.fFreeUpgradePeriod = freeUpgradePeriod;
        return this;
    }

    public ProductBuilder releaseDate(final Date releaseDate) {
        this.fReleaseDate = releaseDate;
        return this;
    }

    /**
     * The set is kept as given; when a Product is built, each element's parent is set to that
     * product, so the same set should not be handed to two different parents.
     */
    public ProductBuilder children(final Set<Product> children) {
        this.fChildren = children;
        return this;
    }

    public ProductBuilder price(final int price) {
        this.fPrice = price;
        return this;
    }

    public ProductBuilder upgradeProduct(final Product upgradeProduct) {
        this.fUpgradeProduct = upgradeProduct;
        return this;
    }

    public ProductBuilder productFamily(final ProductFamily productFamily) {
        this.fProductFamily = productFamily;
        return this;
    }
}
