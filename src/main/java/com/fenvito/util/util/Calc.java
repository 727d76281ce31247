/*
 * Geometry helpers: the initial compass bearing between two locations, a relative change between
 * two values, and vector length and normalisation, where unitVector divides by the double-array
 * length.
 */
package com.fenvito.util.util;

import android.location.Location;

public class Calc {
    public static double bearing(Location loc1, Location loc2) {
        double lat1 = Math.PI * loc1.getLatitude() / 180.0;
        double lon1 = Math.PI * loc1.getLongitude() / 180.0;
        double lat2 = Math.PI * loc2.getLatitude() / 180.0;
        double lon2 = Math.PI * loc2.getLongitude() / 180.0;

        double dlon = lon2 - lon1;
        // These are the initial great-circle bearing terms. From (0,0) to (0,1), dlon is positive
        // and x is 0, so atan2 gives pi/2, which becomes 90 degrees (east).
        double y = Math.sin(dlon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon);
        double angle = Math.atan2(y, x);
        if (Double.isNaN(angle)) {
            return Double.NaN;
        }
        // The result lies between -180 and 180 degrees, with 0 meaning north.
        return 180.0 * angle / Math.PI;
    }

    public static double absChange(double d1, double d2) {
        double delta = Math.abs(d2 - d1);
        // Change is measured against the mean magnitude: 10 to 15 gives delta 5 and mean 12.5, so
        // the result is 0.4.
        double mean = (Math.abs(d2) + Math.abs(d1)) / 2;
        if (mean == 0 && delta > 0) {
            return 1;
        } else if (mean == 0 && delta == 0) {
            return 0;
        }
        return delta / mean;
    }

    public static double length(double[] vector) {
        double res = 0;
        for (int i = 0; i < vector.length; i++) {
            res += vector[i] * vector[i];
        }
        return Math.sqrt(res);
    }

    public static float length(float[] vector) {
        float res = 0;
        for (int i = 0; i < vector.length; i++) {
            res += vector[i] * vector[i];
        }
        return (float) Math.sqrt(res);
    }

    public static double[] unitVector(double[] vector) {
        double[] res = new double[vector.length];
        // A zero vector has length 0, so every component becomes NaN.
        double mag = length(vector);
        for (int i = 0; i < vector.length; i++) {
            res[i] = vector[i] / mag;
        }
        return res;
    }
}
