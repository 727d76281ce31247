/*
 * Checks that Numbers.parseDouble reads a comma as the decimal separator and keeps all ten
 * decimals, within 1e-12.
 */
package com.fenvito.util.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsing numbers by hand. */
public class NumbersTest {

    @Test
    public void parseDoubleTakesTenDecimals() {
        assertEquals(0.1234567891, Numbers.parseDouble("0,1234567891"), 1e-12);
    }
}
