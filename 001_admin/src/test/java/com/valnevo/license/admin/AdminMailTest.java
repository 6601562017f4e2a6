/*
 * Sends mails through AdminDataService to the GreenMail server of TestDatabase and checks what
 * arrives, in the sorted "subject | to | cc" form of mailSummaries. Reset also purges the
 * mailboxes, so each test sees only its own mails.
 */
package com.valnevo.license.admin;

import static com.valnevo.license.base.TestDatabase.mailSummaries;
import static com.valnevo.license.base.TestDatabase.rootMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * A5: mails from the admin tool, read from GreenMail. A licence text meets the signature check.
 */
public class AdminMailTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    @Test
    public void simpleMessageAndSupportChangeNotifications() throws Exception {
        AdminDataService.sendSimpleMessage("ann@acme.example", "rita@resell.example", null, "Hello", "Text");
        // One notification per licence is expected, each naming that licence's support number,
        // with no CC.
        AdminDataService.sendSupportChangeNotification(new String[] {"1001", "1013"}, "ann@acme.example");
        assertEquals(Arrays.asList(
                "Hello | [ann@acme.example] | [rita@resell.example]",
                "Your support PC-S1 was renewed | [ann@acme.example] | ",
                "Your support PC-S4 was renewed | [ann@acme.example] | "), mailSummaries());
    }

    @Test
    public void resentLicenseMeetsTheSignatureCheck() {
        try {
            AdminDataService.resendLicense("SC-0600-1001", "ann@acme.example");
            fail("signed with the owner's key");
        } catch (Exception e) {
            // The resend is expected to fail, and rootMessage unwraps the causes down to the
            // innermost message.
            assertEquals("Illegal license format produced by license serializer", rootMessage(e));
        }
    }
}
