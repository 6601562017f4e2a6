/*
 * Sends mails to the support-message servlet as query parameters and checks three things: the
 * verdict text, the mails sent and list membership as seen through DefaultMailingListManager.
 * Tests use fLists to set up a member before a request and to inspect it afterwards. Before each
 * test the database is reset and the mailing-list server is restarted. The returned handle is kept
 * so that the passwords it holds can be read.
 */
package com.valnevo.license.base.servlet;

import static com.valnevo.license.base.TestDatabase.mailSummaries;
import static com.valnevo.license.base.TestDatabase.query;
import static com.valnevo.license.base.TestServers.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.TestServers;
import com.valnevo.license.base.support.impl.DefaultMailingListManager;
import com.valnevo.license.stubs.MailmanStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * W6 and W7 through their servlets, with the strategies of the settings: premium-support (auto
 * registration) and community-support (advertisements), the Mailman stand-in and GreenMail. Ann
 * (@acme.example) has valid support, Bob's has expired, support-team@example.com is white-listed.
 */
public class SupportMessageServletsTest {

    /**
     * List addresses that have a strategy in the settings; the list name passed to getPassword is
     * the part before the @.
     */
    private static final String PREMIUM = "premium-support@example.com";
    private static final String COMMUNITY = "community-support@example.com";

    /**
     * Replaced in every setUp, since each restart yields a new server object.
     */
    private MailmanStandIn fMailman;
    private final DefaultMailingListManager fLists = new DefaultMailingListManager();

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        fMailman = TestServers.restartMailman();
    }

    /**
     * Sends one message with a fixed subject and date. The servlet writes its verdict (OK, BLOCKED
     * or ERROR) on the first body line, so only that line is returned.
     */
    private static String process(String list, String sender) throws Exception {
        return get("/processSupportMessage?mailing-list-address=" + list + "&sender-address=" + sender
                + "&mail-subject=Help&mail-date=today")[1].split("\n")[0];
    }

    /** The password that the last mail to the member tells. */
    private static String mailedPassword() throws Exception {
        javax.mail.internet.MimeMessage[] mails = TestDatabase.mails();
        // Reads the last captured mail as plain text. With no mail captured, the index is -1 and
        // the call throws.
        Matcher matcher = Pattern.compile("Your password: (\\S+)").matcher((String) mails[mails.length - 1].getContent());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void whiteListedSenderIsRegisteredAndPasses() throws Exception {
        assertEquals("OK", process(PREMIUM, "support-team@example.com"));
        assertEquals(Arrays.asList("Welcome to premium-support | [support-team@example.com] | "), mailSummaries());
        // The mailed password must equal the one the list server holds, so registration sets and
        // mails the same value.
        assertEquals(fMailman.getPassword("premium-support", "support-team@example.com"), mailedPassword());
    }

    @Test
    public void senderWithoutSupportIsBlocked() throws Exception {
        // No licence allows this domain, so the message is blocked and the sender is told it was
        // not delivered.
        assertEquals("BLOCKED", process(PREMIUM, "joe@other.example"));
        assertEquals(Arrays.asList("Your message to premium-support was not delivered | [joe@other.example] | "), mailSummaries());
    }

    @Test
    public void expiredSupportBlocksAndDeactivatesAnActiveUser() throws Exception {
        // Registering first makes this sender an active member whose support has expired.
        fLists.registerUser(PREMIUM, "bob@freemail.example", "secret");
        assertEquals("BLOCKED", process(PREMIUM, "bob@freemail.example"));
        assertEquals(Arrays.asList(
                "You were taken off premium-support | [bob@freemail.example] | ",
                "Your support for ULC has expired | [bob@freemail.example] | "), mailSummaries());
        // The manager and the registration table must both show the member as inactive.
        assertFalse(fLists.isUserActive(PREMIUM, "bob@freemail.example"));
        assertEquals(Arrays.asList("0"), query("select active from mailing_list_registration where user_mail_address = 'bob@freemail.example'"));
    }

    @Test
    public void unknownSenderWithValidSupportIsRegisteredOnPremium() throws Exception {
        assertEquals("OK", process(PREMIUM, "joe@acme.example"));
        assertTrue(fLists.isUserActive(PREMIUM, "joe@acme.example"));
        assertEquals(fMailman.getPassword("premium-support", "joe@acme.example"), mailedPassword());
        // registered members pass without a new mail
        assertEquals("OK", process(PREMIUM, "joe@acme.example"));
        // The second OK adds no mail, so one mail in total remains.
        assertEquals(1, mailSummaries().size());
    }

    @Test
    public void deactivatedUserWithValidSupportIsReactivated() throws Exception {
        // Register and then deactivate, to start from an inactive member.
        fLists.registerUser(PREMIUM, "ann@acme.example", "secret");
        fLists.deactivateUser(PREMIUM, "ann@acme.example");
        assertEquals("OK", process(PREMIUM, "ann@acme.example"));
        assertTrue(fLists.isUserActive(PREMIUM, "ann@acme.example"));
        // Reactivation leads to a welcome mail and a back-on-the-list mail.
        assertEquals(Arrays.asList(
                "Welcome to premium-support | [ann@acme.example] | ",
                "You are back on premium-support | [ann@acme.example] | "), mailSummaries());
        // The registration table is expected to hold no rows after this sequence.
        assertEquals(Collections.emptyList(), query("select active from mailing_list_registration"));
    }

    @Test
    public void communityListAdvertisesOnceAndDoesNotRegister() throws Exception {
        // An unregistered sender on the community list is blocked and gets an advertisement reply,
        // but is not registered.
        assertEquals("BLOCKED", process(COMMUNITY, "joe@other.example"));
        assertEquals(Arrays.asList("You are not registered on community-support | [joe@other.example] | "), mailSummaries());
        fLists.registerUser(COMMUNITY, "joe@other.example", "secret");
        // Once the sender is registered, messages pass; the second pass sends no further
        // advertisement.
        assertEquals("OK", process(COMMUNITY, "joe@other.example"));
        assertEquals("OK", process(COMMUNITY, "joe@other.example"));
        // Across the three messages exactly one advertisement goes out; the other mail is a reply
        // to the subject.
        assertEquals(Arrays.asList("Re: Help | [joe@other.example] | ",
                "You are not registered on community-support | [joe@other.example] | "), mailSummaries());
        // The advertisement log holds a single row for this sender.
        assertEquals(1, query("select id from advertisement_log where sender_mail_address = 'joe@other.example'").size());
    }

    @Test
    public void unconfiguredListAndMissingParameterAreRefused() throws Exception {
        // A list address without a strategy in the settings answers ERROR instead of failing.
        assertEquals("ERROR", process("other@example.com", "joe@acme.example"));
        // Leaving out the sender parameter makes the request fail with 500.
        assertEquals("500", get("/processSupportMessage?mailing-list-address=" + PREMIUM)[0]);
    }

    @Test
    public void membersWithoutValidSupportAreDeactivated() throws Exception {
        // Three members: one with expired support, one covered by a domain licence and one on the
        // white list.
        for (String member : new String[] {"bob@freemail.example", "ann@acme.example", "support-team@example.com"}) {
            fLists.registerUser(PREMIUM, member, "secret");
        }
        // The servlet answers with the deactivated addresses, one per line.
        assertEquals("bob@freemail.example\n", get("/deactivateUsersForExpiredSupportLicenses?mailing-list-address=" + PREMIUM)[1]);
        // Only the two members with valid support or a white-list entry remain active.
        assertEquals(Arrays.asList("ann@acme.example", "support-team@example.com"), Arrays.asList(fLists.getActiveUsers(PREMIUM)));
        assertEquals(Arrays.asList("You were taken off premium-support | [bob@freemail.example] | "), mailSummaries());
        // For an unconfigured list the body starts with an ERROR line.
        assertTrue(get("/deactivateUsersForExpiredSupportLicenses?mailing-list-address=other@example.com")[1].startsWith("ERROR\n"));
    }
}
