/*
 * Tests two checks shared by the support strategies. One matches a sender against the white list
 * of the settings. The other decides, from the advertisement log, whether an advertisement reply
 * is due. A premium strategy serves the white-list checks, while the advertisement test resets the
 * database and writes its own log rows first. The expected results show which entries match a
 * whole address, which match a domain and which match subdomains.
 */
package com.valnevo.license.base.support.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.transaction.TransactionContext;

import org.junit.Test;

/**
 * White list and advertisement interval. The white list in the settings: support-team@example.com, @staff.example.com, .partner.example,
 * vendor.example
 */
public class AbstractSupportStrategyTest {

    private final PremiumSupportStrategy fStrategy = new PremiumSupportStrategy("premium-support@example.com");

    @Test
    public void whiteListMatchesAddressesAndDomains() throws Exception {
        // A full address entry matches that exact address.
        assertTrue(fStrategy.isWhiteListAddress("support-team@example.com"));
        // An entry starting with @ matches any local part at that domain.
        assertTrue(fStrategy.isWhiteListAddress("bob@staff.example.com"));
        // An entry starting with a dot matches any subdomain below it.
        assertTrue(fStrategy.isWhiteListAddress("bob@eu.partner.example"));
        // A bare domain entry matches the domain itself and, on the next line, its subdomains.
        assertTrue(fStrategy.isWhiteListAddress("bob@vendor.example"));
        assertTrue(fStrategy.isWhiteListAddress("bob@mail.vendor.example"));
    }

    @Test
    public void whiteListNeedsABoundary() throws Exception {
        // An address entry does not match as a mere suffix of a longer address.
        assertFalse(fStrategy.isWhiteListAddress("other-support-team@example.com"));
        // A bare domain entry needs a dot or @ before it, so a longer domain name ending in the
        // same letters does not match.
        assertFalse(fStrategy.isWhiteListAddress("bob@badvendor.example"));
        // An entry starting with a dot matches only subdomains, not the domain itself.
        assertFalse(fStrategy.isWhiteListAddress("bob@partner.example"));
        // An @ entry for a subdomain does not cover its parent domain.
        assertFalse(fStrategy.isWhiteListAddress("bob@example.com"));
    }

    @Test
    public void advertisementIsDueOnFirstMessageAndAfterTheInterval() throws Exception {
        TestDatabase.reset();
        // Log rows 40 and 10 days old. The results below show that the default interval is more
        // than 10 days and at most 40.
        TransactionContext.execute(connection -> connection.createStatement().executeUpdate(
                "insert into advertisement_log (id, mailing_list_address, sender_mail_address, last_advertisement_sent) values "
                + "(1, 'community-support@example.com', 'old@x.example', curdate() - interval 40 day), "
                + "(2, 'community-support@example.com', 'new@x.example', curdate() - interval 10 day)"));
        CommunitySupportStrategy community = new CommunitySupportStrategy("community-support@example.com");
        // A sender with no log row is due at once.
        assertTrue(community.isAdvertisementAutoReplyRequired("first@x.example"));
        assertTrue(community.isAdvertisementAutoReplyRequired("old@x.example"));
        assertFalse(community.isAdvertisementAutoReplyRequired("new@x.example"));
        // Interval 0 makes even a ten-day-old advertisement due again.
        community.setAdvertisementMailIntervalInDays(0);
        assertTrue(community.isAdvertisementAutoReplyRequired("new@x.example"));
        // The disabled value turns replies off, even for the sender last mailed 40 days ago.
        community.setAdvertisementMailIntervalInDays(AbstractSupportStrategy.DISABLED_INTERVAL);
        assertFalse(community.isAdvertisementAutoReplyRequired("old@x.example"));
        // The premium strategy gives no advertisement reply, even for a sender with no log row.
        assertFalse(fStrategy.isAdvertisementAutoReplyRequired("first@x.example"));
    }
}
