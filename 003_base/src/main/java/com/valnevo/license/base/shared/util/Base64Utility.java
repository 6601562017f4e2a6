package com.valnevo.license.base.shared.util;

import java.util.Base64;

/**
 * Base64 without line breaks, done by java.util.Base64. Strings are turned into bytes and back in
 * the platform's default charset, as the license serializer signs them.
 */
public class Base64Utility {

    private Base64Utility() {

    }

    public static String encode(String clearText) {

        return new String(encode(clearText.getBytes()));
    }

    public static byte[] encode(byte[] data) {

        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] encodedData) {

        return Base64.getDecoder().decode(encodedData);
    }

    public static String decode(String encodedText) {

        return new String(decode(encodedText.getBytes()));
    }
}
