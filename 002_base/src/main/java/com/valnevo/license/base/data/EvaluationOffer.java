/*
 * An offer with no data beyond AbstractOffer. It adds a default instance (id -1, priority 1, not
 * ordable) and a copy constructor.
 */
package com.valnevo.license.base.data;

public class EvaluationOffer extends AbstractOffer {

    public EvaluationOffer() {
        super(1, -1, null, false, null);
    }

    public EvaluationOffer(long evaluationOfferId, Product product, Support support,
            int priority, boolean ordable) {
        super(priority, evaluationOfferId, product, ordable, support);
    }

    /**
     * The copy shares the original's Product and Support objects and copies the scalar fields.
     */
    public EvaluationOffer(EvaluationOffer copy) {
        super(copy.getPriority(), copy.getId(), copy.getProduct(), copy.isOrdable(), copy.getSupport());
    }
}
