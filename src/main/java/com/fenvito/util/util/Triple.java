/*
 * Generic holder whose three final fields are set once by the constructor; t1() and t2() return
 * the first two.
 */
package com.fenvito.util.util;

/**
 * An immutable group of three values.
 */
public class Triple<T1, T2, T3> {
    private final T1 t1;
    private final T2 t2;
    private final T3 t3;

    public Triple(T1 t1, T2 t2, T3 t3) {
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
    }

    public T1 t1() {
        return t1;
    }

    public T2 t2() {
        return t2;
    }
}
