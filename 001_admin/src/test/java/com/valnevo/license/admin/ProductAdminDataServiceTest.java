/*
 * Adds, updates and deletes commercial and evaluation offers through ProductAdminDataService and
 * reads each result back through ShoppingCartDataService. Every test starts from reset data, so
 * the evaluation offer counts are those of the test data plus the one added.
 */
package com.valnevo.license.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.CommercialOffer;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.EvaluationOffer;
import com.valnevo.license.base.data.ShoppingCartDataService;

import org.junit.Before;
import org.junit.Test;

/**
 * A6: offers added, updated and deleted as the shop then sees them.
 */
public class ProductAdminDataServiceTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void commercialOffer() throws Exception {
        // Id 0 marks a new offer. After adding, the shop returns an offer with the same id under
        // "core-6", so addCommercialOffer is expected to set the id on the given object.
        CommercialOffer offer = new CommercialOffer(0, "core-6", DataService.loadProduct(1), null, 3, true);
        ProductAdminDataService.addCommercialOffer(offer);
        assertEquals(offer.getId(), ShoppingCartDataService.getCommercialOffer("core-6").getId());
        // The update is matched by id, so the key can change; the new support and the false flag
        // are then read back.
        ProductAdminDataService.updateCommercialOffer(new CommercialOffer(offer.getId(), "core-6-new", DataService.loadProduct(1), DataService.loadSupport(1), 4, false));
        CommercialOffer updated = ShoppingCartDataService.getCommercialOffer("core-6-new");
        assertEquals(1, updated.getSupport().getId());
        assertFalse(updated.isOrdable());
        ProductAdminDataService.deleteCommercialOffer(updated);
        assertNull(ShoppingCartDataService.getCommercialOffer("core-6-new"));
    }

    @Test
    public void evaluationOffer() throws Exception {
        EvaluationOffer offer = new EvaluationOffer(0, DataService.loadProduct(5), null, 2, true);
        ProductAdminDataService.addEvaluationOffer(offer);
        // There are three evaluation offers before adding, four after, and three again once the
        // offer is deleted.
        assertEquals(4, ShoppingCartDataService.getEvaluationOffers().length);
        ProductAdminDataService.updateEvaluationOffer(new EvaluationOffer(offer.getId(), DataService.loadProduct(5), DataService.loadSupport(2), 2, true));
        assertEquals("ULC Community Support", ShoppingCartDataService.getSupportFromEvaluationOfferCombination(DataService.loadProduct(5)).getName());
        ProductAdminDataService.deleteEvaluationOffer(offer);
        assertEquals(3, ShoppingCartDataService.getEvaluationOffers().length);
    }
}
