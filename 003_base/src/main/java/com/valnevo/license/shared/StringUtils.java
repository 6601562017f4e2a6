package com.valnevo.license.shared;

public class StringUtils {

    private StringUtils() {

    }

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String string) {

        return string == null || string.trim().length() == 0;
    }

    /**
     * Appends the value as a column of exactly the given width: padded with spaces on the right,
     * or cut when longer. A null value prints as "null".
     */
    public static StringBuffer append(StringBuffer buffer, Object value, int width) {

        return buffer.append(format(String.valueOf(value), width));
    }

    public static String format(String value, int width) {

        StringBuilder result = new StringBuilder(String.valueOf(value));
        if (result.length() > width) {
            result.setLength(width);
        }
        while (result.length() < width) {
            result.append(' ');
        }
        return result.toString();
    }

    public static String join(String[] strings, String separator) {

        return String.join(separator, strings);
    }
}
