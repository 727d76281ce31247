/*
 * Checks that PreferenceKey values round-trip through the default SharedPreferences in the form
 * the settings screen uses: doubles are stored as text and read back leniently, and unset keys
 * give defaults. The raw map from prefs shows the stored form. The long and boolean keys of the
 * util PreferenceKey are covered as well.
 */
package com.fenvito.cycletrack.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Typed preference keys over the default shared preferences that the settings screen also edits. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceKeyTest {

    @Test
    public void numbersAreKeptAsTheSettingsScreenKeepsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Unset keys give their defaults, and OWNER's default is a string.
        assertEquals(10.0, PreferenceKey.ZOOM.getDouble(), 0);
        assertEquals("29", PreferenceKey.OWNER.getString());

        PreferenceKey.ZOOM.set(12.5);
        // The raw map holds the text, so reading a double parses it back.
        assertEquals("12.5", prefs.getAll().get("zoomDouble"));
        assertEquals(12.5, PreferenceKey.ZOOM.getDouble(), 0);

        // text typed on the settings screen reads back as a number
        prefs.edit().putString("gps_distance", " 1234.5").commit();
        // A leading space is tolerated when parsing.
        assertEquals(1234.5, PreferenceKey.GPS_DISTANCE.getDouble(), 0);
        // Text that is not a number reads as 0 instead of throwing.
        prefs.edit().putString("gps_distance", "veel").commit();
        assertEquals(0.0, PreferenceKey.GPS_DISTANCE.getDouble(), 0);

        // set returns true only when the stored value changes, so setting 2 a second time returns
        // false.
        assertTrue(PreferenceKey.FAVORITE_PAGE.set(2));
        assertFalse(PreferenceKey.FAVORITE_PAGE.set(2));
        assertEquals(2, PreferenceKey.FAVORITE_PAGE.getInt());
        // getInt on ZOOM reads 0 although it holds 12.5.
        assertEquals(0, PreferenceKey.ZOOM.getInt());

        // A long beyond the int range survives the round trip.
        com.fenvito.util.preferences.PreferenceKey.SESSION_TIME.set(1234567890123L);
        assertEquals(1234567890123L, com.fenvito.util.preferences.PreferenceKey.SESSION_TIME.getLong());
        assertTrue(com.fenvito.util.preferences.PreferenceKey.STATS.isTrue());
    }
}
