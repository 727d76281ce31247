/*
 * Checks how Hub and Source are read from JSON with the app's global Gson, and how Model looks up
 * live-map URLs, websites and the favourite hub. The hub and source helpers are thin Gson calls,
 * and hub also closes the new hub's facilities straight away. The later tests use the hubs
 * configured in the Model singleton and the shared FAVORITE_HUB preference, so they depend on that
 * configuration.
 */
package com.fenvito.cycletrack.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvito.cycletrack.extensions.GsonExtensionsKt;
import com.fenvito.cycletrack.preferences.PreferenceKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of hubs.json, sources.json and websites.json as Model and Hub read and look them up. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static Hub hub(String json) {
        Hub hub = GsonExtensionsKt.getGlobalGson().fromJson(json, Hub.class);
        hub.getFacilities().close(); // stops the runner thread every Hub starts
        return hub;
    }

    private static Source source(String json) {
        return GsonExtensionsKt.getGlobalGson().fromJson(json, Source.class);
    }

    @Test
    public void hubDeserializerDefaultsColoursAndSourceTypes() {
        // An id alone is enough: everything else takes a default, including -1 for the LUMI id,
        // unknown for the name and empty source and blacklist arrays.
        Hub bare = hub("{\"id\":\"x\"}");
        assertEquals(-1, bare.getLumiId());
        assertEquals("unknown", bare.getName());
        assertNull(bare.getImageUrl());
        assertFalse(bare.getLogoBicycle());
        assertEquals(0xfffc4f52, bare.getColorBackgroundDisplay());
        assertEquals(0xffc0c0c1, bare.getColorBackgroundList());
        assertEquals(0xff862223, bare.getColorProgressDark());
        assertEquals(0, bare.getSources().length);
        assertEquals(0, bare.getBlacklist().length);

        // Colour text is read with or without a 0x prefix, and eight digits keep their own alpha;
        // the non-hex text still yields a colour instead of failing.
        Hub coloured = hub("{\"id\":\"y\",\"colorFree\":\"0xff102030\",\"colorProgress\":\"80ff0000\","
                + "\"colorProgressLight\":\"groen\",\"sources\":[{\"type\":\"veilig\",\"facilityUrl\":\"f\","
                + "\"dataUrl\":\"d\"},{\"type\":\"parkeer\",\"facilityUrl\":\"f2\",\"dataUrl\":\"d2\"}]}");
        assertEquals(0xff102030, coloured.getColorFree());
        assertEquals(0x80ff0000, coloured.getColorProgress());
        assertEquals(0xffff7e80, coloured.getColorProgressLight());
        // Source type text is matched without case, and an unknown type such as parkeer becomes
        // LUMI.
        assertEquals(SourceType.VEILIG, coloured.getSources()[0].getType());
        assertEquals(SourceType.LUMI, coloured.getSources()[1].getType());

        // A missing id, or a LUMI source without facilityUrl, makes parsing throw.
        assertThrows(RuntimeException.class, () -> hub("{\"name\":\"no id\"}"));
        assertThrows(RuntimeException.class, () -> hub("{\"id\":\"z\",\"sources\":[{\"type\":\"LUMI\",\"dataUrl\":\"d\"}]}"));
    }

    @Test
    public void sourceDeserializerTypesAndRequiredFields() {
        Source veilig = source("{\"type\":\"Veilig\",\"name\":\"VS\",\"url\":\"http://v\"}");
        // Source compares by value, so equality covers type, name and url together.
        assertEquals(new Source(SourceType.VEILIG, "VS", "http://v"), veilig);
        assertEquals(SourceType.LUMI, source("{\"type\":\"other\",\"name\":\"n\",\"url\":\"u\"}").getType());
        // Each of type, name and url is required; leaving out any one of them throws.
        assertThrows(RuntimeException.class, () -> source("{\"name\":\"n\",\"url\":\"u\"}"));
        assertThrows(RuntimeException.class, () -> source("{\"type\":\"LUMI\",\"url\":\"u\"}"));
        assertThrows(RuntimeException.class, () -> source("{\"type\":\"LUMI\",\"name\":\"n\"}"));
    }

    @Test
    public void hubSourceUrlsAndBlacklist() {
        Hub hub = hub("{\"id\":\"h\",\"blacklist\":[\"Kerstmarkt\"],\"sources\":["
                + "{\"type\":\"LUMI\",\"facilityUrl\":\"http://l/f\",\"dataUrl\":\"http://l/d\",\"apiKey\":\"k1\"},"
                + "{\"type\":\"VEILIG\",\"facilityUrl\":\"http://v/f\",\"dataUrl\":\"http://v/d\"}]}");
        // LUMI URLs get the source's apiKey as a query parameter; the VEILIG source has no key and
        // its URLs come back unchanged.
        assertEquals("http://l/d?apiKey=k1", hub.getDataUrlByType(SourceType.LUMI));
        assertEquals("http://l/f?apiKey=k1", hub.getFacilityUrlByType(SourceType.LUMI));
        assertEquals("http://v/d", hub.getDataUrlByType(SourceType.VEILIG));
        assertEquals("http://v/f", hub.getFacilityUrlByType(SourceType.VEILIG));
        // A hub with no source of the type gives an empty string rather than null.
        assertEquals("", hub("{\"id\":\"e\"}").getDataUrlByType(SourceType.LUMI));
        assertTrue(hub.isBlacklisted("Kerstmarkt"));
        assertFalse(hub.isBlacklisted("Station"));
        // A null name is not blacklisted.
        assertFalse(hub.isBlacklisted(null));
    }

    @Test
    public void liveMapAndWebSiteLookupsByGroup() {
        Model model = Model.INSTANCE;
        Hub apeldoorn = model.getHubs()[0];
        // Websites are looked up by LUMI id in its dash form; the comma form, an unknown id and
        // null all give null.
        assertEquals("https://bikeparking.example/apeldoorn/marktplein", model.getWebSite("7-104"));
        assertNull(model.getWebSite("7,104"));
        assertNull(model.getWebSite("7-999"));
        assertNull(model.getWebSite(null));

        // The group parameter is the LUMI id with its dash turned into a comma, and the LUMI
        // apiKey is appended.
        assertEquals("http://localhost:18080/livemap?owner=apeldoorn&facility=stationsstalling&group=7,101&apiKey=local",
                model.getLiveMapUrl(apeldoorn, "7-101"));
        assertNull(model.getLiveMapUrl(apeldoorn, "7-999"));
        assertNull(model.getLiveMapUrl(apeldoorn, null));
        Hub keyless = hub("{\"id\":\"k\",\"sources\":[{\"type\":\"LUMI\",\"facilityUrl\":\"f\",\"dataUrl\":\"d\"}]}");
        // A hub whose LUMI source has no apiKey gets no live-map URL.
        assertNull(model.getLiveMapUrl(keyless, "7-101"));
    }

    @Test
    public void favoriteHubPicksTheModel() {
        Model model = Model.INSTANCE;
        // Before FAVORITE_HUB is set here, the first configured hub is the favourite.
        assertSame(model.getHubs()[0], model.getFavoriteHub());
        PreferenceKey.FAVORITE_HUB.set("utrecht");
        // An id with no configured hub gives null rather than a fallback.
        assertNull(model.getFavoriteHub());
        PreferenceKey.FAVORITE_HUB.set("apeldoorn");
        assertEquals("apeldoorn", model.getFavoriteHub().getId());
    }
}
