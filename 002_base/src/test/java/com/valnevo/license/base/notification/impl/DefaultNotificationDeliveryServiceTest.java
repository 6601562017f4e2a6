package com.valnevo.license.base.notification.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultNotificationDeliveryServiceTest {

    @Test
    public void bodyIsWrappedAtWordsBelowTheLineLength() throws Exception {
        assertEquals("aaa bb\ncc\n\nd", DefaultNotificationDeliveryService.formatBody("aaa  bb cc\n\nd", 7));
        assertEquals("aaa\nlongword\nb", DefaultNotificationDeliveryService.formatBody("aaa longword b", 4));
        assertEquals("", DefaultNotificationDeliveryService.formatBody("", 72));
    }
}
