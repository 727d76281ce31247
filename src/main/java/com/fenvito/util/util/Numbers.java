/*
 * Numeric helpers: lenient digit-string parsing, copying of boxed values and arrays, conversion of
 * numbers, arrays and strings to doubles, little-endian unsigned and signed integer reads from
 * byte arrays, and bit extraction. inRange and greaterThan pass their value through
 * getDoubleValues, which copies or widens double and float arrays and otherwise wraps the result
 * of getDoubleValue. getDoubleValue in turn averages arrays, parses strings and reads boxed
 * numbers. getSInt16 and getUInt24 are built on the unsigned readers.
 */
package com.fenvito.util.util;

public  class Numbers {

    public static int parseInt(String s) {
        int nr = 0;
        // Every character is taken as a decimal digit, so "42" gives 4*10+2 = 42.
        for (char c : s.toCharArray()) {
            nr *= 10;
            nr += c - '0';
        }
        return nr;
    }


    public static double parseDouble(String s) {
        boolean after_comma = false;
        double mult = 1;
        double nr = 0;
        for (char c : s.toCharArray()) {
            // Either '.' or ',' marks the start of the fraction, and each later digit multiplies
            // the divisor by 10. "3,25" builds 325 and divides by 100, giving 3.25.
            if (c == '.' || c == ',') {
                after_comma = true;
                continue;
            }
            if (after_comma) {
                mult *= 10;
            }
            nr *= 10;
            nr += c - '0';
        }
        return nr / mult;
    }

    public static int pow(int nr, int n) {
        if (n == 0) {
            return 1;
        }
        // Recursion depth equals n; pow(2, 3) computes 2*2*2*1 = 8.
        return nr * pow(nr, n - 1);
    }


    public static Object cloneObject(Object val) {
        if (val == null) {
            return null;

        } else if (val instanceof double[]) {
            double[] res = new double[((double[]) val).length];
            // Array branches copy into a new array of the same length. For String[] the element
            // references themselves are shared.
            System.arraycopy(val, 0, res, 0, res.length);
            return res;

        } else if (val instanceof long[]) {
            long[] res = new long[((long[]) val).length];
            System.arraycopy(val, 0, res, 0, res.length);
            return res;

        } else if (val instanceof float[]) {
            float[] res = new float[((float[]) val).length];
            System.arraycopy(val, 0, res, 0, res.length);
            return res;

        } else if (val instanceof int[]) {
            int[] res = new int[((int[]) val).length];
            System.arraycopy(val, 0, res, 0, res.length);
            return res;

        } else if (val instanceof String[]) {
            String[] res = new String[((String[]) val).length];
            System.arraycopy(val, 0, res, 0, res.length);
            return res;

        } else if (val instanceof Double) {
            return Double.valueOf((Double) val);

        } else if (val instanceof Long) {
            return Long.valueOf((Long) val);

        } else if (val instanceof Float) {
            return Float.valueOf((Float) val);

        } else if (val instanceof Integer) {
            return Integer.valueOf((Integer) val);

        } else if (val instanceof String) {
            return new String((String) val);

        } else {
            // Any type not listed here is returned as null.
            return null;
        }
    }


    public static boolean inRange(Object val, double min, double max) {
        // Because averageIfMultiple is true, a scalar, string or other object becomes a
        // one-element array, and unknown or unparsable values count as 0.
        double[] vals = getDoubleValues(val, true);
        if (vals == null) {
            return false;
        }
        // Bounds are inclusive, and an empty array passes because no element fails.
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] > max || vals[i] < min) {
                return false;
            }
        }
        return true;
    }

    public static boolean greaterThan(Object val, double thresh) {
        double[] vals = getDoubleValues(val, true);
        if (vals == null) {
            return false;
        }
        boolean ok = false;
        for (int i = 0; i < vals.length; i++) {
            // One element above the threshold is enough; an empty array yields false.
            if (vals[i] > thresh) {
                ok = true;
                break;
            }
        }
        return ok;
    }


    public static double max(double[] d) {
        // The running maximum starts at 0, so null, empty or all-negative input returns 0.
        float a = 0;
        if (d != null) {
            for (int i = 0; i < d.length; i++) {
                a = (float) Math.max(a, d[i]);
            }
        }
        return a;
    }


    public static double average(double[] d) {
        double a = 0;
        if (d != null) {
            for (int i = 0; i < d.length; i++) {
                a += d[i];
            }
            // An empty, non-null array divides 0 by 0 and yields NaN.
            a /= d.length;
        }
        return a;
    }


    public static float average(float[] d) {
        float a = 0;
        if (d != null) {
            for (int i = 0; i < d.length; i++) {
                a += d[i];
            }
            a /= d.length;
        }
        return a;
    }


    public static double getDoubleValue(Object obj) {
        // Only double[] and float[] are averaged; any other array or unlisted type falls through
        // to 0.
        if (obj instanceof double[]) {
            return average((double[]) obj);
        } else if (obj instanceof float[]) {
            return average((float[]) obj);
        } else if (obj instanceof Double) {
            return ((Double) obj).doubleValue();
        } else if (obj instanceof Long) {
            return ((Long) obj).doubleValue();
        } else if (obj instanceof Float) {
            return ((Float) obj).doubleValue();
        } else if (obj instanceof Integer) {
            return ((Integer) obj).doubleValue();
        } else if (obj instanceof String) {
            try {
                // A string that does not parse gives 0 rather than an exception.
                return Double.valueOf((String) obj).doubleValue();
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0d;
    }


    public static double[] getDoubleValues(Object obj, boolean averageIfMultiple) {
        if (obj instanceof double[]) {
            double[] d = new double[((double[]) obj).length];
            System.arraycopy(obj, 0, d, 0, d.length);
            return d;
        } else if (obj instanceof float[]) {
            float[] pd = (float[]) obj;
            double[] d = new double[pd.length];
            int ctr = 0;
            for (float f : pd) {
                d[ctr++] = f;
            }
            return d;
        } else if (averageIfMultiple) {
            return new double[]{getDoubleValue(obj)};
        }
        return null;
    }


    public static int getUInt8(byte[] val, int pos) {
        if (pos >= val.length) {
            return 0;
        }
        int v = val[pos];
        // Masking removes sign extension, so byte -1 reads as 255.
        return 0xFF & v;
    }

    public static int getUInt16(byte[] val, int pos) {
        if (pos >= val.length) {
            return 0;
        }
        int v = val[pos];
        int r = 0xFF & v;
        v = val[pos + 1];
        // Little-endian: {0x34, 0x12} gives 0x34 + (0x12 << 8) = 0x1234 = 4660.
        r += (0xFF & v) << 8;
        return r;
    }


    public static long getUInt32(byte[] val, int pos) {
        if (pos >= val.length) {
            return 0;
        }
        int v = val[pos];
        long r = 0xFF & v;
        v = val[pos + 1];
        r += (0xFF & v) << 8;
        v = val[pos + 2];
        r += (0xFF & v) << 16;
        v = val[pos + 3];
        // The top byte is widened to long before shifting, so 0xFF << 24 stays positive and values
        // of 2^31 and up are not negative.
        r += (long) (0xFF & v) << 24;

        return r;
    }

    public static int getUInt24(byte[] val, int pos) {
        if (pos >= val.length) {
            return 0;
        }
        // Three little-endian bytes are combined. getUInt8 returns 0 for positions past the end,
        // so those bytes count as zero.
        return getUInt8(val, pos) + (getUInt8(val, pos + 1) << 8) + (getUInt8(val, pos + 2) << 16);
    }


    /**
     * Get a signed int from an unsigned int.
     */
    public static int getSInt16(byte[] val, int pos) {
        if (pos >= val.length) {
            return 0;
        }
        int u = getUInt16(val, pos);
        return unsigned2Signed(u, 16);
    }

    public static int getByte(byte[] val, int pos) {
        int v = val[pos];
        return 0xFF & v;
    }


    public static double diffRatio(double d) {
        // This is the distance of a ratio from 1; 1.25 gives 0.25.
        return Math.abs(1 - d);
    }

    public static boolean checkBit(int val, int bit) {
        // bit is a mask that passes only if all of its bits are set. Value 0b0110 passes mask
        // 0b0100 but fails mask 0b0101.
        return (val & bit) == bit;
    }


    /**
     * Convert unsigned int to a signed int, given the number of bits.
     */
    public static int unsigned2Signed(int val, int bits) {
        int signBit = 1 << (bits - 1);
        if ((val & signBit) != 0) {
            // For val 0xFFFE with 16 bits, signBit is 0x8000 and the low bits are 0x7FFE, so the
            // result is -(0x8000 - 0x7FFE) = -2.
            return -1 * (signBit - (val & (signBit - 1)));
        }
        return val;
    }

    public static int getBits(int val, int start, int nrBits) {
        // Only the low 16 bits are kept before shifting. A width outside 1..7 returns the shifted
        // value unmasked.
        val = (val & 0xFFFF) >> start;
        switch (nrBits) {
            case (1):
                return val & 0x1;
            case (2):
                return val & 0x3;
            case (3):
                return val & 0x7;
            case (4):
                // For example, val 0b10110100 with start 2 and nrBits 3 shifts to 0b101101 and
                // masks to 0b101 = 5.
                return val & 0xF;
            case (5):
                return val & 0x1F;
            case (6):
                return val & 0x3F;
            case (7):
                return val & 0x7F;
        }
        return val;
    }


}
