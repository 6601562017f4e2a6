/*
 * Holds one product's catalogue data, copied from a ProductBuilder when the object is created; the
 * long-argument constructor just fills a builder and hands it to the builder constructor. While
 * copying, the constructor points every child in the children set back at the new product through
 * the child's parent field, so parent links exist only once the parent has been built. Version and
 * the two orderable flags stay mutable after construction. Equality and hashing depend on the id
 * alone.
 */
package com.valnevo.license.base.data;

import java.util.Date;
import java.util.Set;

/**
 * <p>
 * Product specification. This object specifies the unique product to which a license may belong and describes the
 * particular product to which a user can write a purchase order.
 * </p>
 * 
 * @see ProductLicense
 */
public class Product {
    /**
     * Zero-length and therefore immutable, so one instance can be shared wherever an empty product
     * array is needed.
     */
    public static final Product[] PRODUCT_EMPTY_ARRAY = new Product[0];
    private final long fId;
    private final String fScope;
    private final Date fReleaseDate;
    private final ProductFamily fProductFamily;
    private final String fWebShopId;
    private final Product fUpgradeProduct;
    private final int fFreeUpgradePeriod;
    private final String fDescription;
    private final String fName;
    private final String fNormalizedName;
    private final Set<Product> fChildren;
    private final int fPrice;
    /**
     * Not final because it is written from the parent's constructor, not this one; it stays null
     * unless this product sits in another product's children set, and if it sits in several, the
     * product built last wins.
     */
    private Product fParent;
    private String fVersion;
    private boolean fOrdable;
    private boolean fEvalOrdable;

    /**
     * Normalized name, children and price are not passed in, so they keep the builder defaults:
     * null, an empty set and 0.
     */
    public Product(final long id, final String name, final String version, final String webShopId,
                   final String description, final String scope, final Product upgradeProduct,
                   final int freeUpgradePeriod, final Date releaseDate, final ProductFamily productFamily) {
        this(new ProductBuilder()
                .id(id).name(name).version(version).webShopId(webShopId)
                .description(description).scope(scope).upgradeProduct(upgradeProduct)
                .freeUpgradePeriod(freeUpgradePeriod).releaseDate(releaseDate)
                .productFamily(productFamily));
    }

    public Product(final ProductBuilder productBuilder) {
        this.fId = productBuilder.getId();
        this.fName = productBuilder.getName();
        this.fNormalizedName = productBuilder.getNormalizedName();
        this.fVersion = productBuilder.getVersion();
        this.fWebShopId = productBuilder.getWebShopId();
        this.fDescription = productBuilder.getDescription();
        this.fScope = productBuilder.getScope();
        this.fUpgradeProduct = productBuilder.getUpgradeProduct();
        this.fFreeUpgradePeriod = productBuilder.getFreeUpgradePeriod();
        this.fReleaseDate = productBuilder.getReleaseDate();
        this.fProductFamily = productBuilder.getProductFamily();
        // The builder's set is stored by reference, not copied, so later changes to that set show
        // up here; a null set from the builder would throw NullPointerException in the loop below.
        this.fChildren = productBuilder.getChildren();
        for (final Product child : this.fChildren) {
            child.fParent = this;
        }
        this.fPrice = productBuilder.getPrice();
    }

    public Set<Product> getChildren() {
        return this.fChildren;
    }

    public Product getParent() {
        return this.fParent;
    }

    public int getPrice() {
        return this.fPrice;
    }

    public long getId() {
        return this.fId;
    }

    /**
     * Falls back to the fixed text "Unknown" when no family was given, so callers never receive
     * null from this method.
     */
    public String getProductFamilyType() {
        if (this.fProductFamily != null) {
            return this.fProductFamily.getType();
        }
        return "Unknown";
    }

    public String getName() {
        return this.fName;
    }

    public String getNormalizedName() {
        return this.fNormalizedName;
    }

    public String getWebShopId() {
        return this.fWebShopId;
    }

    public String getVersion() {
        return this.fVersion;
    }

    public void setVersion(final String version) {
        this.fVersion = version;
    }

    public String getDescription() {
        return this.fDescription;
    }

    public Product getUpgradeProduct() {
        return this.fUpgradeProduct;
    }

    public void setOrdable(boolean ordable) {
        this.fOrdable = ordable;
    }

    public boolean isOrdable() {
        return this.fOrdable;
    }

    public void setEvalOrdable(boolean ordable) {
        this.fEvalOrdable = ordable;
    }

    public boolean isEvalOrdable() {
        return this.fEvalOrdable;
    }

    public int getFreeUpgradePeriod() {
        return this.fFreeUpgradePeriod;
    }

    public Date getReleaseDate() {
        return this.fReleaseDate;
    }

    public ProductFamily getProductFamily() {
        return this.fProductFamily;
    }

    public String getNotificationScope() {
        return this.fScope;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        }
        final Product otherProduct = (Product) other;
        return this.getId() == otherProduct.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int in the same way as Long.hashCode, so it agrees with
        // equals; for id 5 the result is 31 * 17 + 5 = 532.
        int result = 17;
        final long id = getId();
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }
}
