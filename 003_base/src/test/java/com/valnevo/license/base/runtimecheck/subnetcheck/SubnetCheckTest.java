package com.valnevo.license.base.runtimecheck.subnetcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * R3: a running instance learns of a new instance of the same licence and module over the broadcast
 * address of the build (127.255.255.255) and is told to stop. The new instance hears only the one
 * answer of the running one, which may come before its own listener is bound, so the running
 * instances are the ones checked.
 */
public class SubnetCheckTest {

    private static void waitUntilStopped(SubnetCheck listening, SubnetCheck starting) throws InterruptedException {
        for (int i = 0; i < 50 && !listening.instanceMustBeStopped(); i++) {
            starting.broadcastMessage();
            Thread.sleep(100);
        }
    }

    @Test
    public void runningInstancesAreToldToStopByANewInstanceOfTheSameLicense() throws Exception {
        SubnetCheck first = SubnetCheck.createInstance("SC-0701-42", "core", true);
        SubnetCheck other = SubnetCheck.createInstance("SC-0701-43", "core", true);
        Thread.sleep(500);
        SubnetCheck second = SubnetCheck.createInstance("SC-0701-42", "core", true);
        waitUntilStopped(first, second);
        assertTrue(first.instanceMustBeStopped());
        assertTrue(first.getCurrentLicenseDescription().startsWith("SC-0701-42core ("));
        Thread.sleep(500);
        SubnetCheck third = SubnetCheck.createInstance("SC-0701-42", "core", true);
        waitUntilStopped(second, third);
        assertTrue(second.instanceMustBeStopped());
        assertFalse(other.instanceMustBeStopped());
    }
}
