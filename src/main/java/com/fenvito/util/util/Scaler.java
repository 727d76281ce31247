/*
 * Declares a two-way numeric mapping through scale and its inverse, scaleBack.
 */
package com.fenvito.util.util;

public interface Scaler {
    Number scale(Number a);
    Number scaleBack(Number a);
}
