package com.renriza.util;

public class StringUtil {
    /**
     * Replaces line breaks, so that the value cannot start a forged line in a log.
     */
    public static String sanitizeLog(String value) {
        // Each line break becomes one underscore, so "a\r\nb" gives "a__b"; null stays null.
        return value == null ? null : value.replace('\n', '_').replace('\r', '_');
    }
}
