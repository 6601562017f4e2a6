/*
 * Checks how ShoppingCartDataService reads the shop catalogue: product families and offers in
 * priority order, the offers of one family, lookups by web-shop id and by product, and the support
 * tied to an offer combination. The database is reset once for the whole class, so all tests share
 * its state. Offer lists are compared by their ids through the helper ids, so each assertion
 * checks both the members and their order.
 */
package com.valnevo.license.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * L5: the shop catalogue. ULC (C) has priority 2, ULC Web Integration (W) priority 1.
 */
public class ShoppingCartDataServiceTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Collects offer ids in array order, so comparing with List.of checks the order as well as the
     * members.
     */
    private static List<Long> ids(AbstractOffer[] offers) {
        List<Long> ids = new ArrayList<Long>();
        for (AbstractOffer offer : offers) {
            ids.add(offer.getId());
        }
        return ids;
    }

    @Test
    public void familiesAndOffersByPriority() throws Exception {
        ProductFamily[] families = ShoppingCartDataService.getProductFamilies();
        // The family of priority 1 comes before the one of priority 2, so lower priority values
        // sort first.
        assertEquals("W", families[0].getType());
        assertEquals("C", families[1].getType());
        // Across all families, offer 5 of the W family leads, and the rest follow in the order 1,
        // 2, 3, 4, 6, which differs from the single-family order checked in the next test. The
        // same holds for evaluation offers, where offer 3 leads.
        assertEquals(List.of(5L, 1L, 2L, 3L, 4L, 6L), ids(ShoppingCartDataService.getCommercialOffers()));
        assertEquals(List.of(3L, 1L, 2L), ids(ShoppingCartDataService.getEvaluationOffers()));
    }

    @Test
    public void offersOfOneFamilyByOwnPriority() throws Exception {
        ProductFamily core = DataService.loadProduct(2).getProductFamily();
        // Within one family, offers follow their own priority, so offer 2 now comes before offer
        // 1.
        assertEquals(List.of(2L, 1L, 3L, 4L, 6L), ids(ShoppingCartDataService.getCommercialOffers(core)));
        assertEquals(List.of(2L, 1L), ids(ShoppingCartDataService.getEvaluationOffers(core)));
        try {
            // A null family is refused with an exception instead of yielding all offers.
            ShoppingCartDataService.getCommercialOffers(null);
            fail("no family");
        } catch (Exception e) {
            assertEquals("No product family specified", e.getMessage());
        }
    }

    @Test
    public void webShopIdLookups() throws Exception {
        // Known ids map to an offer with its product and support. An unknown id gives false here
        // and null below, not an exception.
        assertTrue(ShoppingCartDataService.containsWebShopId("suite-7-premium"));
        assertFalse(ShoppingCartDataService.containsWebShopId("unknown"));
        CommercialOffer offer = ShoppingCartDataService.getCommercialOffer("suite-7-premium");
        assertEquals(4, offer.getProduct().getId());
        assertEquals("ULC Premium Support", offer.getSupport().getName());
        assertNull(ShoppingCartDataService.getCommercialOffer("unknown"));
        // The reverse lookup goes from a product to its commercial offer; the offer of product 5
        // has web-shop id webint-1.
        assertEquals("webint-1", ShoppingCartDataService.getCommercialOffer(DataService.loadProduct(5)).getWebshopId());
    }

    @Test
    public void supportOfAnOfferCombination() throws Exception {
        // A product with exactly one support in its commercial offers yields that support; product
        // 2 gives support 1.
        assertEquals(1, ShoppingCartDataService.getSupportFromCommercialOfferCombination(DataService.loadProduct(2)).getId());
        assertEquals(1, ShoppingCartDataService.getSupportFromEvaluationOfferCombination(DataService.loadProduct(4)).getId());
        // For an evaluation combination, a missing support gives null, but the commercial lookup
        // in the loop throws for products 4 and 5.
        assertNull(ShoppingCartDataService.getSupportFromEvaluationOfferCombination(DataService.loadProduct(5)));
        for (long productId : new long[] {4, 5}) {
            try {
                ShoppingCartDataService.getSupportFromCommercialOfferCombination(DataService.loadProduct(productId));
                fail("support of product " + productId);
            } catch (Exception e) {
                // The message is matched exactly, spelling included, so any change to its text
                // breaks this test.
                assertEquals("No support or no unique support associated with the commecial product: " + productId, e.getMessage());
            }
        }
    }
}
