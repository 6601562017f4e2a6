package com.valnevo.license.base.support.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The white list in the settings: support-team@example.com, @staff.example.com, .partner.example,
 * vendor.example
 */
public class AbstractSupportStrategyTest {

    private final PremiumSupportStrategy fStrategy = new PremiumSupportStrategy("premium-support@example.com");

    @Test
    public void whiteListMatchesAddressesAndDomains() throws Exception {
        assertTrue(fStrategy.isWhiteListAddress("support-team@example.com"));
        assertTrue(fStrategy.isWhiteListAddress("bob@staff.example.com"));
        assertTrue(fStrategy.isWhiteListAddress("bob@eu.partner.example"));
        assertTrue(fStrategy.isWhiteListAddress("bob@vendor.example"));
        assertTrue(fStrategy.isWhiteListAddress("bob@mail.vendor.example"));
    }

    @Test
    public void whiteListNeedsABoundary() throws Exception {
        assertFalse(fStrategy.isWhiteListAddress("other-support-team@example.com"));
        assertFalse(fStrategy.isWhiteListAddress("bob@badvendor.example"));
        assertFalse(fStrategy.isWhiteListAddress("bob@partner.example"));
        assertFalse(fStrategy.isWhiteListAddress("bob@example.com"));
    }
}
