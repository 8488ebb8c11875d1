/*
 * Turns the numeric text of issue.xml into ints: blank or null text gives 0, and decimals are
 * rounded through float.
 */
package com.alvavex.svenbenny.mibkit.parser;

/**
 * Reads the numbers of issue.xml.
 */
public final class NumberParser {

    private NumberParser() {
    }

    /**
     * A whole number; a decimal is rounded ("7.5" gives 8), and null or blank gives 0. Anything
     * else throws NumberFormatException.
     */
    public static int parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        // Math.round on a float rounds half up, so "2.4" gives 2 and "-7.5" gives -7.
        return Math.round(Float.parseFloat(value.trim()));
    }
}
