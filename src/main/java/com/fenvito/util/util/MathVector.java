package com.fenvito.util.util;

/**
 * A vector of doubles, for its euclidean length.
 */
public class MathVector {
    private final double[] values;

    /**
     * Takes the first dimension elements of values (fewer when the array is shorter).
     */
    public MathVector(float[] values, int dimension) {
        // Floats widen to doubles exactly; e.g. four values with dimension 3 give a vector of
        // length 3.
        this.values = new double[Math.min(dimension, values.length)];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = values[i];
        }
    }

    public MathVector(double[] values) {
        // Cloned so later changes to the caller's array do not change the length.
        this.values = values.clone();
    }

    public double length() {
        return Calc.length(values);
    }
}
