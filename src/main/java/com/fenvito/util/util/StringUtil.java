package com.fenvito.util.util;

import java.util.Collection;

/**
 * Joins arrays and collections into text and shows bytes as text. A null array gives null.
 */
public class StringUtil {

    public static String toString(String[] values, String delim) {
        if (values == null) return null;
        return new Stringer(delim).append(values).toString();
    }

    public static String toString(Collection<String> values, String delim) {
        if (values == null) return null;
        // Converted to an array so both share the same joining.
        return toString(values.toArray(new String[0]), delim);
    }

    public static String toString(int[] values, String delim) {
        if (values == null) return null;
        Stringer s = new Stringer(delim);
        for (int v : values) s.append(v);
        return s.toString();
    }

    public static String toString(float[] values, String delim, int decimals) {
        if (values == null) return null;
        Stringer s = new Stringer(delim);
        for (float v : values) s.append(Format.format(v, decimals));
        return s.toString();
    }

    public static String toString(double[] values, String delim, int decimals) {
        if (values == null) return null;
        Stringer s = new Stringer(delim);
        for (double v : values) s.append(Format.format(v, decimals));
        return s.toString();
    }

    /**
     * Two hex digits per byte, e.g. {0x0a, 0x1f} gives "0a1f".
     */
    public static String toHex(byte[] values) {
        if (values == null) return null;
        StringBuilder sb = new StringBuilder();
        // & 0xFF turns the signed byte into 0..255, so -1 prints as "ff".
        for (byte b : values) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * Printable ASCII bytes as characters, the others as their hex value in brackets, e.g.
     * "ab[00]".
     */
    public static String toReadableString(byte[] values) {
        if (values == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : values) {
            // Printable ASCII is 0x20 (space) up to 0x7e; bytes from 0x80 are negative in Java and
            // so also go to hex.
            if (b >= 0x20 && b < 0x7f) sb.append((char) b);
            else sb.append(String.format("[%02x]", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Every run of white space, line breaks included, becomes one space; the ends are trimmed.
     */
    public static String trimAll(String s) {
        if (s == null) return null;
        // \s matches ASCII white space only: space, tab, line breaks, vertical tab and form feed.
        return s.replaceAll("\\s+", " ").trim();
    }
}
