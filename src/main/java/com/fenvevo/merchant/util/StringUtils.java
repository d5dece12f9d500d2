package com.fenvevo.merchant.util;

import java.util.Locale;

public class StringUtils {

    /**
     * False when either string is null.
     */
    public static boolean containsIgnoreCase(String text, String part) {
        if (text == null || part == null) {
            return false;
        }
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * Null becomes the empty string.
     */
    public static String getSafeString(String text) {
        return text == null ? "" : text;
    }

    public static String removeWhiteSpaces(String text) {
        return text == null ? null : text.replaceAll("\\s", "");
    }
}
