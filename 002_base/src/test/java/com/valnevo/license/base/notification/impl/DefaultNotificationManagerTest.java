/*
 * Checks how DefaultNotificationManager fills placeholders, splits address lists and builds a
 * Notification from a NotificationTemplate, using one context that holds a user address and a
 * price.
 */
package com.valnevo.license.base.notification.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valnevo.license.base.data.NotificationTemplate;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;

import org.junit.Test;

public class DefaultNotificationManagerTest {

    private final DefaultNotificationManager fManager = new DefaultNotificationManager();

    private static NotificationContext context() {
        NotificationContext context = new NotificationContext();
        context.setParameter("user.address", "ann@example.com");
        // The price contains a dollar sign and a backslash, which Java's regular-expression
        // replacement treats specially; the expected text shows that both come through unchanged.
        context.setParameter("price", "$5 \\ net");
        return context;
    }

    @Test
    public void placeholdersAreReplacedLiterallyAndMissingOnesMarked() {
        // Every occurrence of a placeholder is replaced, not only the first.
        assertEquals("to ann@example.com, ann@example.com for $5 \\ net",
                fManager.addContext("to ${user.address}, ${user.address} for ${price}", context()));
        // A well-formed but unknown name such as app-limit becomes 'no limit specified' in quotes,
        // while ${not a name}, which contains spaces, is left as it is.
        assertEquals("limit 'no limit specified', ${not a name}", fManager.addContext("limit ${app-limit}, ${not a name}", context()));
    }

    @Test
    public void onlyTheFirstToEntryIsSplit() {
        // The first entry is split at commas and spaces into three addresses, while the second
        // entry is kept whole.
        assertArrayEquals(new String[] {"a@x", "b@x", "c@x", "d@x, e@x"},
                DefaultNotificationManager.parseMultipleAddresses(new String[] {"a@x, b@x c@x", "d@x, e@x"}));
    }

    @Test
    public void notificationFromTemplate() {
        // The to and cc entries hold placeholders that are filled before splitting, so the to
        // entry yields two addresses, and the null bcc stays null.
        NotificationTemplate template = new NotificationTemplate(1, "userRegistered", null, null, "sales@example.com",
                new String[] {"${user.address}, sales@example.com"}, new String[] {"${user.address}"}, null,
                "Welcome ${user.address}", "Hello");
        Notification notification = fManager.createNotification(template, context());
        assertArrayEquals(new String[] {"ann@example.com", "sales@example.com"}, notification.getToRecipients());
        assertArrayEquals(new String[] {"ann@example.com"}, notification.getCcRecipients());
        assertEquals(null, notification.getBccRecipients());
        assertEquals("Welcome ann@example.com", notification.getSubject());
    }
}
