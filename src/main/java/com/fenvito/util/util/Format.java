/*
 * Formatting helpers that build printf patterns at run time, mostly fixed to Locale.US so the
 * decimal separator stays a dot.
 */
package com.fenvito.util.util;

import java.util.Locale;

public class Format {


    public static String format(double d, int nrDecimals, Locale locale) {
        // A negative decimal count falls back to the magnitude-based precision of format(double).
        if (nrDecimals < 0) {
            return format(d);
        }
        return String.format(locale, "%1." + nrDecimals + "f", d).trim();
    }
    public static String format(double d, int nrDecimals) {
        return format(d, nrDecimals, Locale.US);
    }


    public static String format(double d, int nrIntegerDigits, int nrDecimals) {
        if (nrDecimals < 0) {
            return format(d);
        }
        // The width covers the integer digits, the point and the decimals. (3.14159, 3, 2) uses
        // %6.2f and gives "  3.14", left-padded and not trimmed.
        String format = "%" + (nrIntegerDigits + 1 + nrDecimals) + "." + nrDecimals + "f";
        return String.format(Locale.US, format, d);
    }


    public static String format(int i, int nrDigits) {
        String format = "%" + nrDigits + "d";
        return String.format(Locale.US, format, i);
    }


    public static String format(double d) {
        int nDigits;
        // Larger magnitudes get fewer decimals. For 5, log10 is about 0.7, which rounds to 1, so
        // one decimal gives "5.0". For 0.05 there are three decimals, giving "0.050". Above about
        // 31.6 there are none.
        double order = Math.log10(Math.abs(d));
        if (order > 1.5) {
            nDigits = 0;
        } else {
            nDigits = 2 - (int) Math.round(order);
        }
        String format = "%1." + nDigits + "f";
        return String.format(Locale.US, format, d);
    }

    public static String format4(double d) {
        return String.format(Locale.US, "%1.4f", d);
    }


    public static String format2(double d) {
        return String.format(Locale.US, "%1.2f", d);
    }


    public static String format(String s, int stringSize) {
        // Padding with stringSize spaces and then cutting makes the result exactly stringSize
        // characters, truncated or right-padded.
        String long_s = s + String.format("%" + stringSize + "s", " ");
        return long_s.substring(0, stringSize);
    }
}
