/*
 * Checks how DefaultNotificationDeliveryService wraps mail bodies and logs in to SMTP with the
 * user and password from BaseConfig, against the test mail server of TestDatabase.
 */
package com.valnevo.license.base.notification.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.util.BaseConfig;

import java.util.Arrays;

import org.junit.Test;

public class DefaultNotificationDeliveryServiceTest {

    @Test
    public void bodyIsWrappedAtWordsBelowTheLineLength() throws Exception {
        // At length 7, the double space collapses and the line breaks after bb, because aaa bb cc
        // would be 9 characters; blank lines are kept. A word longer than the limit, such as
        // longword at 4, gets a line of its own instead of being cut, and empty input stays empty.
        assertEquals("aaa bb\ncc\n\nd", DefaultNotificationDeliveryService.formatBody("aaa  bb cc\n\nd", 7));
        assertEquals("aaa\nlongword\nb", DefaultNotificationDeliveryService.formatBody("aaa longword b", 4));
        assertEquals("", DefaultNotificationDeliveryService.formatBody("", 72));
    }

    @Test
    public void configuredSmtpUserLogsIn() throws Exception {
        TestDatabase.mailServer().purgeEmailFromAllMailboxes();
        // The server accepts this login. The static BaseConfig values are set to it, then to a
        // wrong password, and restored in finally because they are shared with every later test.
        TestDatabase.mailServer().setUser("mailer@example.com", "mailer", "secret");
        Notification notification = new Notification("sales@example.com", new String[] {"ann@example.com"}, null, null, "Hello", "Hi");
        String userName = BaseConfig.SMTP_USER_NAME;
        String password = BaseConfig.SMTP_PASSWORD;
        BaseConfig.SMTP_USER_NAME = "mailer";
        try {
            BaseConfig.SMTP_PASSWORD = "secret";
            new DefaultNotificationDeliveryService().deliverNotification(notification);
            assertEquals(Arrays.asList("Hello | [ann@example.com] | "), TestDatabase.mailSummaries());
            BaseConfig.SMTP_PASSWORD = "wrong";
            try {
                new DefaultNotificationDeliveryService().deliverNotification(notification);
                fail("sent without a valid login");
            } catch (Exception expected) {
                // The refused login sends nothing, so the mailbox still holds only the first mail.
                assertEquals(1, TestDatabase.mails().length);
            }
        } finally {
            BaseConfig.SMTP_USER_NAME = userName;
            BaseConfig.SMTP_PASSWORD = password;
        }
    }
}
