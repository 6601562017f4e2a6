/*
 * Builds random passwords from a fixed alphabet using SecureRandom. At class load, flatten expands
 * the inclusive character ranges into one array. newPassword then picks `length` independent,
 * uniformly random indices into that array.
 */
package com.valnevo.license.base.support.util;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    private static final Random RANDOM = new SecureRandom();
    /**
     * Each pair is an inclusive {first, last} range. '0', '1', 'O' and 'l' fall outside every
     * range, so they never appear. The sizes are 8 + 14 + 11 + 11 + 14 = 58 characters.
     */
    private static final char[] FLAT_CHAR_SET = flatten(new char[][]{
            {'2', '9'},
            {'A', 'N'},
            {'P', 'Z'},
            {'a', 'k'},
            {'m', 'z'}});

    private PasswordGenerator() {

    }

    /**
     * A length of 0 yields an empty string. A negative length makes the StringBuffer constructor
     * throw NegativeArraySizeException.
     */
    public static String newPassword(int length) {

        StringBuffer result = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            result.append(FLAT_CHAR_SET[RANDOM.nextInt(FLAT_CHAR_SET.length)]);
        }
        return result.toString();
    }

    private static char[] flatten(char[][] charset) {

        // The first pass only sizes the array; for example, {'2', '9'} adds '9' - '2' + 1 = 8. The
        // second pass then fills the array in range order.
        int length = 0;
        for (int i = 0 ; i < charset.length; i++) {
            char[] charRange = charset[i];
            length += charRange[1] - charRange[0] + 1;
        }
        int index = 0;
        char[] result = new char[length];
        for (int i = 0 ; i < charset.length; i++) {
            char[] charRange = charset[i];
            for (int j = charRange[0]; j <= charRange[1] ; j++) {
                result[index] = (char) j;
                index++;
            }
        }
        return result;
    }
}
