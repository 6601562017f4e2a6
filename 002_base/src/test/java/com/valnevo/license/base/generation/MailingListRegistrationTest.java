/*
 * Checks that licence generation subscribes a client to the premium mailing list with a mailed
 * password. setUp resets the database and restarts the test list server; membership is then read
 * through DefaultMailingListManager and sent mail through TestDatabase. Registering the same
 * address twice must leave one subscription and one welcome mail, and registration from evaluation
 * support must act only on evaluation licences.
 */
package com.valnevo.license.base.generation;

import static com.valnevo.license.base.TestDatabase.mailSummaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.TestServers;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.support.impl.DefaultMailingListManager;
import com.valnevo.license.stubs.MailmanStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * L6: at licence time the client is subscribed on the premium list of the product's family with a
 * mailed password; a registered user is left alone.
 */
public class MailingListRegistrationTest {

    /**
     * The premium list on which every registration here is checked.
     */
    private static final String PREMIUM = "premium-support@example.com";

    private MailmanStandIn fMailman;
    private final DefaultMailingListManager fLists = new DefaultMailingListManager();

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        // Restarted before each test so that no subscription from an earlier test remains.
        fMailman = TestServers.restartMailman();
    }

    @Test
    public void clientIsSubscribedOnceWithAMailedPassword() throws Exception {
        LicenseGeneration.registerUserFromGeneratingLicense(2, "joe@acme.example");
        // The second call finds the address already active, so the mailbox still holds only one
        // welcome mail.
        LicenseGeneration.registerUserFromGeneratingLicense(2, "joe@acme.example");
        assertTrue(fLists.isUserActive(PREMIUM, "joe@acme.example"));
        assertEquals(Arrays.asList("Welcome to premium-support | [joe@acme.example] | "), mailSummaries());
        String body = (String) TestDatabase.mails()[0].getContent();
        // The mailed password must match the one the list server holds for the address.
        assertTrue(body.contains("Your password: " + fMailman.getPassword("premium-support", "joe@acme.example")));
    }

    @Test
    public void evaluationSupportRegistersOnlyEvaluationLicenses() throws Exception {
        // Licence 1006 does not lead to a subscription of its client, while licence 1012 does.
        LicenseGeneration.registerUserFromEvaluationSupport(DataService.loadLicense("1006"));
        assertFalse(fLists.isUserActive(PREMIUM, "bob@freemail.example"));
        LicenseGeneration.registerUserFromEvaluationSupport(DataService.loadLicense("1012"));
        assertTrue(fLists.isUserActive(PREMIUM, "paul@promo.example"));
    }
}
