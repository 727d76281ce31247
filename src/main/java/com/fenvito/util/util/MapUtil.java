/*
 * Builds a string map from array rows, taking each row's first entry as key and its second as
 * value.
 */
package com.fenvito.util.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {
    // only copies first 2 elts
    public static Map<String, String> fromStringArray(String[][] arr) {
        final Map<String, String> res = new HashMap<>();
        for (String[] a : arr) {
            if (a.length >= 2) {
                // A later row with the same key overwrites the earlier value.
                res.put(a[0], a[1]);
            }
        }
        return res;
    }
}
