/*
 * Checks how JSoNField maps between enum constants and key strings, also under a Turkish default
 * locale. It also checks JSoNHelper's typed get and set for float arrays, its flattening of arrays
 * into indexed keys, and the different outcomes of its two string parsers on the same input.
 */
package com.fenvito.util.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Field keys, typed arrays and the flattening of documents. */
@RunWith(RobolectricTestRunner.class)
public class JSoNTest {

    @Test
    public void keysMatchTheirFieldsWhateverTheLocale() {
        // The key strings are not the constant names: CAPACITY maps to totalPlaces.
        assertEquals(JSoNField.CAPACITY, JSoNField.fromString("totalPlaces"));
        assertEquals(JSoNField.OPENINGTIMES, JSoNField.fromString("openingTimes"));
        Locale locale = Locale.getDefault();
        // In the Turkish locale the case mapping of the letter i differs from English, so keys
        // containing an i are checked while that locale is the default. The finally block restores
        // the old default for other tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("city", JSoNField.CITY.toString());
            assertEquals(JSoNField.ID, JSoNField.fromString("id"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void arraysAndDocumentsKeepEveryValue() throws Exception {
        JSONObject obj = new JSONObject();
        JSoNHelper.set(obj, JSoNField.FREE_PLACES, new float[] {3, 4});
        assertArrayEquals(new float[] {3, 4}, JSoNHelper.get(obj, JSoNField.FREE_PLACES, new float[0]), 0);

        // Array members become keys of the form name_index, counted from zero, so a of [1,2] gives
        // a_0 and a_1.
        Map<String, String> flat = JSoNHelper.fromJSONString("{\"a\":[1,2]}");
        assertEquals("1", flat.get("a_0"));
        assertEquals("2", flat.get("a_1"));

        // For the same body the two parsers differ: fromString gives an empty result, while
        // fromJSONString throws JSoNException.
        assertEquals(0, JSoNHelper.fromString("{\"free\":\"50%\"}").length());
        assertThrows(JSoNHelper.JSoNException.class, () -> JSoNHelper.fromJSONString("{\"free\":\"50%\"}"));
    }
}
