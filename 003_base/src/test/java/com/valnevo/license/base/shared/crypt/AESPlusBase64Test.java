/*
 * Round-trips a text with a non-ASCII character through AESPlusBase64, checking that the coded
 * form differs from it and decodes back unchanged.
 */
package com.valnevo.license.base.shared.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AESPlusBase64Test {

    @Test
    public void roundTripShiftsBelow128Only() throws Exception {
        String coded = AESPlusBase64.encode("com.example.Main \u00e9");
        assertNotEquals("com.example.Main \u00e9", coded);
        assertEquals("com.example.Main \u00e9", AESPlusBase64.decode(coded));
    }
}
