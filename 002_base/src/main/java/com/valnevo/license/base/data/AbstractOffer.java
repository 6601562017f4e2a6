/*
 * Holds the state shared by commercial and evaluation offers: an id, the product and support the
 * offer covers, a priority and an ordable flag. Subclasses set all of it through the constructor,
 * and every field can be changed later through its setter.
 */
package com.valnevo.license.base.data;

public abstract class AbstractOffer {

    private long fId;
    private Product fProduct;
    private Support fSupport;
    private int fPriority;
    private boolean fOrdable;

    /**
     * The argument order (priority first, then id) differs from the field order. The default
     * constructors of both subclasses pass priority 1, id -1, null product and support, and
     * ordable false.
     */
    public AbstractOffer(int priority, long id,
            Product product, boolean ordable, Support support) {
        fPriority = priority;
        fId = id;
        fProduct = product;
        fOrdable = ordable;
        fSupport = support;
    }

    public long getId() {
        return fId;
    }

    public void setId(long id) {
        fId = id;
    }

    public Product getProduct() {
        return fProduct;
    }

    public Support getSupport() {
        return fSupport;
    }

    public int getPriority() {
        return fPriority;
    }

    public boolean isOrdable() {
        return fOrdable;
    }

    public void setProduct(Product product) {
        fProduct = product;
    }

    public void setSupport(Support support) {
        fSupport = support;
    }

    public void setPriority(int priority) {
        fPriority = priority;
    }

    public void setOrdable(boolean ordable) {
        fOrdable = ordable;
    }
}
