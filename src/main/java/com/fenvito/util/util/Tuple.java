/*
 * Stores two values in final fields set by the constructor; t1() and t2() return them as stored.
 */
package com.fenvito.util.util;

/**
 * An immutable pair of values.
 */
public class Tuple<T1, T2> {
    private final T1 t1;
    private final T2 t2;

    public Tuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public T1 t1() {
        return t1;
    }

    public T2 t2() {
        return t2;
    }
}
