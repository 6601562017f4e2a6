/*
 * Creates random tokens as uppercase hex. `length` is the number of random bytes, so 16 yields 32
 * characters.
 */
package com.valnevo.license.base.util;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Formatter;

public final class TokenGenerator implements Serializable {

    private static final long serialVersionUID = 1L;
    private final SecureRandom secureRandom = new SecureRandom();

    public String getNewToken(int length) {

        Formatter formatter = new Formatter();
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        hexify(formatter, bytes);
        return formatter.toString();
    }

    private static void hexify(Formatter formatter, byte[] bytes) {

        for (byte b : bytes) {
            // For a byte, %X adds 2^8 to negative values, so 0xAB prints as "AB". Each byte
            // therefore always gives exactly two characters.
            formatter.format("%02X", b);
        }
    }
}
