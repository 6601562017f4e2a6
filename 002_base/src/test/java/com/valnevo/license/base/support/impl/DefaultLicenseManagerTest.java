/*
 * Checks how DefaultLicenseManager answers for a list address and a sender. Available means some
 * support licence of the list allows the address; valid means that licence has also not expired.
 * The database is reset once per class, since these tests only read.
 */
package com.valnevo.license.base.support.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnevo.license.base.TestDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Support licences of a list: S1 allows '@acme.example' and is valid, S2 allows
 * 'bob@freemail.example' and has expired. The community list includes the premium list.
 */
public class DefaultLicenseManagerTest {

    private static final String PREMIUM = "premium-support@example.com";
    private static final String COMMUNITY = "community-support@example.com";

    private final DefaultLicenseManager fManager = new DefaultLicenseManager();

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void availableAndValidByAllowedAddress() throws Exception {
        // A domain entry in the licence covers any address at that domain.
        assertTrue(fManager.isSupportLicenseValid(PREMIUM, "joe@acme.example"));
        assertTrue(fManager.isSupportLicenseAvailable(PREMIUM, "bob@freemail.example"));
        // An expired licence still counts as available but not as valid.
        assertFalse(fManager.isSupportLicenseValid(PREMIUM, "bob@freemail.example"));
        assertFalse(fManager.isSupportLicenseAvailable(PREMIUM, "joe@other.example"));
    }

    @Test
    public void includingListCounts() throws Exception {
        // The community list accepts licences of the premium list it includes.
        assertTrue(fManager.isSupportLicenseValid(COMMUNITY, "joe@acme.example"));
        // getSupport returns the list's own support, not that of the included list.
        assertEquals("ULC Community Support", fManager.getSupport(COMMUNITY).getName());
    }
}
