/*
 * Checks that KurtService finds a stored licence and a bundle licence to resend, failing only at
 * the shared signature check, so no mail reaches the test server. It also checks that
 * LicenseGeneration refuses an unknown licence number with its own message.
 */
package com.valnevo.license.base.generation;

import static com.valnevo.license.base.generation.LicenseGenerationTest.assertSignatureRefusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.KurtService;

import org.junit.Before;
import org.junit.Test;

/**
 * L3: resent licences are found and their mail meets the signature check.
 */
public class LicenseResendTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void licenseAndBundleAreFoundAndMeetTheSignatureCheck() {
        try {
            // The licence is looked up by its extended number, while the bundle licence is looked
            // up by id.
            KurtService.resendLicense("SC-0600-1001");
            fail("signed with the owner's key");
        } catch (Exception e) {
            assertSignatureRefusal(e);
        }
        try {
            KurtService.resendBundleLicense(1);
            fail("signed with the owner's key");
        } catch (Exception e) {
            assertSignatureRefusal(e);
        }
        // Both resends failed at signing, and the empty mailbox shows that nothing was sent before
        // that point.
        assertEquals(0, TestDatabase.mails().length);
    }

    @Test
    public void unknownNumberIsRefused() {
        try {
            // The lookup fails first, so the message names the missing number instead of the
            // signature refusal.
            LicenseGeneration.resendLicense("SC-0600-424242", "ann@acme.example");
            fail("resent an unknown licence");
        } catch (Exception e) {
            assertEquals("No license found for license number 'SC-0600-424242'.", e.getMessage());
        }
    }
}
