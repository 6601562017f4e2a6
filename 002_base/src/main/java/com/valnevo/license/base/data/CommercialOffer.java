/*
 * An offer that also carries a web shop id. It adds to AbstractOffer a default instance and a copy
 * constructor.
 */
package com.valnevo.license.base.data;

public class CommercialOffer extends AbstractOffer {

    private final String fWebshopId;

    /**
     * The default instance has id -1, priority 1, no product or support, is not ordable, and has
     * an empty web shop id.
     */
    public CommercialOffer() {
        super(1, -1, null, false, null);
        fWebshopId = "";
    }

    public CommercialOffer(long id, String webshopId,
            Product product, Support support, int priority, boolean ordable) {
        
        super(priority, id, product, ordable, support);
        fWebshopId = webshopId;

    }

    /**
     * Copies every field value, including the product and support references, so both offers point
     * to the same Product and Support objects.
     */
    public CommercialOffer(CommercialOffer copy) {
        this(copy.getId(), copy.getWebshopId(), copy.getProduct(), copy.getSupport(),
                copy.getPriority(), copy.isOrdable());
    }

    public String getWebshopId() {
        return fWebshopId;
    }
}
