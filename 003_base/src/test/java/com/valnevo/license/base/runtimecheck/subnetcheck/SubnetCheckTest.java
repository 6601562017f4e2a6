package com.valnevo.license.base.runtimecheck.subnetcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * R3: a second instance of the same licence and module is found over the broadcast address of the
 * build (127.255.255.255) and both are told to stop.
 */
public class SubnetCheckTest {

    @Test
    public void secondInstanceOfTheSameLicenseStopsBoth() throws Exception {
        SubnetCheck first = SubnetCheck.createInstance("SC-0701-42", "core", true);
        SubnetCheck other = SubnetCheck.createInstance("SC-0701-43", "core", true);
        Thread.sleep(500);
        SubnetCheck second = SubnetCheck.createInstance("SC-0701-42", "core", true);
        for (int i = 0; i < 50 && !(first.instanceMustBeStopped() && second.instanceMustBeStopped()); i++) {
            second.broadcastMessage();
            Thread.sleep(100);
        }
        assertTrue(first.instanceMustBeStopped());
        assertTrue(second.instanceMustBeStopped());
        assertFalse(other.instanceMustBeStopped());
        assertTrue(first.getCurrentLicenseDescription().startsWith("SC-0701-42core ("));
    }
}
