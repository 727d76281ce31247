/*
 * Drives CycleTrackMain through AppRun against the local feed server and checks the screen's jobs.
 * These cover the facility list's names, states, capacity and distance, the availability refresh,
 * the per-facility menu and the intents it starts, map markers and centring, and tracking of the
 * own position. They also cover the back key, the testing flag that a long press flips, and
 * merging the two feed formats. Rows are found by the text of their name view among the list's
 * laid-out children, which the tall screen qualifier lets hold all four rows. Tests that rewrite
 * the feed data restore it in finally and wait for the restored rows.
 */
package com.fenvito.cycletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvito.cycletrack.model.FacilitiesModel;
import com.fenvito.cycletrack.model.FacilityInfo;
import com.fenvito.cycletrack.model.Hub;
import com.fenvito.cycletrack.model.Model;
import com.fenvito.cycletrack.preferences.PreferenceKey;
import com.fenvito.cycletrack.sensors.Device;
import com.fenvito.cycletrack.sensors.GpsDevice;
import com.fenvito.cycletrack.widget.MyMapView;
import com.fenvito.cycletrack.widget.PolylinePath;
import com.fenvito.util.data.DataType;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7, each through CycleTrackMain as it starts against the feeds stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class JobsTest {
    /**
     * These are the names as the rows' facilityName views show them; the order asserts compare
     * against them.
     */
    private static final String STATION = "Stationsstalling Apeldoorn";
    private static final String SAFES = "Fietskluizen Station Zuid";
    private static final String MARKT = "Fietsenstalling Marktplein";
    private static final String CATER = "Fietsenstalling Caterplein";
    /** A point nearest the Marktplein, over 500 m from the start fix. */
    private static final double FAR_LAT = 52.2135, FAR_LON = 5.9600;

    @Test
    public void facilityListShowsNamesStatesCapacityAndDistance() {
        CycleTrackMain main = AppRun.launch().get();
        ListView list = main.findViewById(R.id.stallingList);
        // A new position is given after launch, and the wait needs both the distance order and a
        // visible distance on the first row.
        AppRun.fix(AppRun.LATITUDE, AppRun.LONGITUDE);
        AppRun.waitUntil("rows by distance", () -> names(list).equals(Arrays.asList(STATION, SAFES, MARKT, CATER))
                && shown(list.getChildAt(0), R.id.facilityDistance) != null);

        View station = row(list, STATION);
        assertEquals("Stationsplein 20, Apeldoorn", shown(station, R.id.facilityAddress));
        assertEquals("Capaciteit: 1400 plaatsen", shown(station, R.id.facilityCapacity));
        assertEquals("24 uur open", shown(station, R.id.facilityOpeningTime));
        // The expected text uses the same distanceBetween call and truncation as metres(), from
        // the station's coordinates to the start point.
        assertEquals("Afstand: " + metres(52.2093, 5.9693, AppRun.LATITUDE, AppRun.LONGITUDE) + " m",
                shown(station, R.id.facilityDistance));
        // hoog 800 - 700 = 100 free, laag 600 - 598 = 2 free: under 5 shows full
        assertEquals("hoog", shown(station, R.id.high));
        assertEquals("100", shown(station, R.id.facilityAvailabilityUp));
        assertEquals("laag", shown(station, R.id.low));
        assertEquals("VOL", shown(station, R.id.facilityAvailabilityDown));

        // The safes facility shows the label KLUIZEN in place of a free count.
        assertEquals("KLUIZEN", shown(row(list, SAFES), R.id.facilityAvailabilityUp));
        assertEquals("Vosselmanstraat 2, Apeldoorn", shown(row(list, SAFES), R.id.facilityAddress));
        assertEquals("VOL", shown(row(list, MARKT), R.id.facilityAvailabilityUp));
        // When a facility is full, its free label is hidden, so shown() returns null.
        assertNull(shown(row(list, MARKT), R.id.facilityLabelFree));
        // The closed facility shows the feed's message GESLOTEN, while its capacity still shows.
        assertEquals("GESLOTEN", shown(row(list, CATER), R.id.facilityAvailabilityUp));
        assertEquals("Capaciteit: 150 plaatsen", shown(row(list, CATER), R.id.facilityCapacity));
    }

    @Test
    public void availabilityRefreshShowsChangedData() throws Exception {
        ActivityController<CycleTrackMain> controller = AppRun.launch();
        CycleTrackMain old = controller.get();
        ListView oldList = old.findViewById(R.id.stallingList);
        AppRun.waitUntil("rows", () -> row(oldList, MARKT) != null);
        View oldMarkt = row(oldList, MARKT);
        // a rotation makes a new screen, and only that one follows the app from then on
        ListView list = controller.recreate().get().findViewById(R.id.stallingList);
        AppRun.waitUntil("rows", () -> row(list, MARKT) != null && row(list, CATER) != null);
        // The old screen's waiter is hidden before the start event fires; it must stay GONE, which
        // shows the discarded screen no longer reacts.
        old.findViewById(R.id.waiter).setVisibility(View.GONE);
        CycleTrackApp.Companion.fireOnStartInternetActivity();
        AppRun.idle(20);
        assertEquals(View.GONE, old.findViewById(R.id.waiter).getVisibility());
        // This ends the internet activity started above, so the indicator state is paired again.
        CycleTrackApp.Companion.fireOnEndInternetActivity();
        String data = new String(Files.readAllBytes(AppRun.FEEDS.toPath()), "UTF-8");
        try {
            // Marktplein goes from 320 of 320 taken to 200 taken, so 320 - 200 = 120 free, and
            // Caterplein's message goes from GESLOTEN to OPEN.
            AppRun.feeds(data.replace("\"capacity\": 320, \"occupied\": 320", "\"capacity\": 320, \"occupied\": 200")
                    .replace("\"message\": \"GESLOTEN\"", "\"message\": \"OPEN\""));
            // the step the hub's runner takes every 30 s
            CycleTrackMain.Companion.getCurrentHub().getFacilities().getLumiAvailabilityInfo$cycletrack(false);
            AppRun.waitUntil("refreshed rows", () -> "120".equals(shown(row(list, MARKT), R.id.facilityAvailabilityUp))
                    && "OPEN".equals(shown(row(list, CATER), R.id.facilityAvailabilityUp)));
            // With 120 places free, the "vrij" label shows again.
            assertEquals("vrij", shown(row(list, MARKT), R.id.facilityLabelFree));
            // The old screen's row keeps VOL, so the refresh reached only the recreated screen.
            assertEquals("VOL", shown(oldMarkt, R.id.facilityAvailabilityUp));
        } finally {
            // The original data is written back and refreshed, and the wait for VOL and GESLOTEN
            // keeps later tests on the original rows.
            AppRun.feeds(null);
            CycleTrackMain.Companion.getCurrentHub().getFacilities().getLumiAvailabilityInfo$cycletrack(false);
            AppRun.waitUntil("restored rows", () -> "VOL".equals(shown(row(list, MARKT), R.id.facilityAvailabilityUp))
                    && "GESLOTEN".equals(shown(row(list, CATER), R.id.facilityAvailabilityUp)));
        }
    }

    @Test
    public void facilityMenuOpensMapPageLocationRouteAndWebsite() {
        ActivityController<CycleTrackMain> controller = AppRun.launch();
        CycleTrackMain main = controller.get();
        ListView list = main.findViewById(R.id.stallingList);
        ViewPager pager = main.findViewById(R.id.container);
        AppRun.waitUntil("rows", () -> row(list, STATION) != null && row(list, CATER) != null);

        // Items are read from the menu list's laid-out children, and the dialog title must be the
        // facility name.
        ListView menu = menu(list, STATION);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            items.add(((TextView) menu.getChildAt(i).findViewById(com.fenvito.util.R.id.menuItem)).getText().toString());
        }
        assertEquals(Arrays.asList("Alle locaties op de kaart", "Toon locatie", "Route", "Website"), items);
        assertEquals(STATION, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Item 0 moves the pager to page 1, the map.
        pick(menu, 0);
        assertEquals(1, pager.getCurrentItem());

        pick(menu(list, STATION), 1);
        // getNextStartedActivity removes the intent it returns, so each pick is checked against
        // its own intent.
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The geo URI carries the coordinates twice, and the URL-encoded facility name is the
        // label, with its space written as %20.
        assertEquals("geo:52.2093,5.9693?q=52.2093,5.9693(Stationsstalling%20Apeldoorn)", geo.getDataString());

        pick(menu(list, STATION), 2);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals("google.navigation:q=52.2093,5.9693&mode=b", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
        // With checkActivities on, an intent that no installed app resolves is not started, and
        // the app must answer with the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            pick(menu(list, STATION), 2);
            assertEquals("Geen kaartapplicatie gevonden", ShadowToast.getTextOfLatestToast());
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }

        // The website item opens the facility's URL from the feed data.
        pick(menu(list, STATION), 3);
        assertEquals("https://bikeparking.example/apeldoorn/stationsstalling",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Caterplein has no URL, so nothing is started and a toast says so.
        pick(menu(list, CATER), 3);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Geen website bekend voor deze stalling", ShadowToast.getTextOfLatestToast());

        // after a rotation the new list's menu still opens the map page
        ListView again = controller.recreate().get().findViewById(R.id.stallingList);
        AppRun.waitUntil("rows again", () -> row(again, STATION) != null);
        ViewPager newPager = controller.get().findViewById(R.id.container);
        // The pager is set back to page 0 first, so reaching page 1 proves that the new list's
        // menu acted.
        newPager.setCurrentItem(0);
        pick(menu(again, STATION), 0);
        assertEquals(1, newPager.getCurrentItem());
    }

    @Test
    public void mapShowsMarkersCentresAndKeepsZoom() {
        CycleTrackMain main = AppRun.launch().get();
        MyMapView map = main.findViewById(R.id.map);
        // Only markers whose related object is a FacilityInfo are counted, which leaves out the
        // own-position marker.
        AppRun.waitUntil("markers", () -> markers(map).size() == 4);
        assertEquals(new TreeSet<>(Arrays.asList(STATION, SAFES, MARKT, CATER)), new TreeSet<>(markers(map)));
        double hubLat = 52.2096, hubLon = 5.9700;
        // On start the map is only checked loosely against the hub's centre, within 0.002 degrees.
        assertCentre(map, hubLat, hubLon, 0.002);

        // The stored zoom is kept and restored in finally, because zooming the map writes through
        // to the preference, as the wait confirms.
        double zoom = PreferenceKey.ZOOM.getDouble();
        try {
            map.getController().setZoom(16.0);
            AppRun.waitUntil("zoom kept", () -> PreferenceKey.ZOOM.getDouble() == 16.0);
            // centerMap centres on the last position given and centerHub on the hub, both within
            // 0.0001 degrees.
            main.findViewById(R.id.centerMap).performClick();
            assertCentre(map, AppRun.LATITUDE, AppRun.LONGITUDE, 0.0001);
            main.findViewById(R.id.centerHub).performClick();
            assertCentre(map, hubLat, hubLon, 0.0001);
        } finally {
            PreferenceKey.ZOOM.set(zoom);
        }

        // showInfoWindow builds the marker's bubble, so its more-info button exists to be clicked.
        Marker station = null;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && STATION.equals(((Marker) o).getTitle())) station = (Marker) o;
        }
        station.showInfoWindow();
        // The bubble's more-info button opens the same facility menu as a row tap, titled with the
        // facility name.
        station.getInfoWindow().getView().findViewById(R.id.bubble_moreinfo).performClick();
        AppRun.idle(20);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        assertEquals(STATION, shadowOf((AlertDialog) menu).getTitle().toString());
    }

    @Test
    public void ownPositionMovesMarkerTraceDistancesOrderAndTotal() {
        ActivityController<CycleTrackMain> controller = AppRun.launch();
        CycleTrackMain main = controller.get();
        ListView list = main.findViewById(R.id.stallingList);
        MyMapView map = main.findViewById(R.id.map);
        // The baseline total is read after a pause and resume, the same point at which the end
        // value is read, so their difference covers only the moves below.
        controller.pause().resume();
        AppRun.idle(20);
        double total = PreferenceKey.GPS_DISTANCE.getDouble();
        // with travel distances for some facilities only, all are ordered by straight-line distance
        List<FacilityInfo> facilities = FacilitiesModel.Companion.getFacilityList(CycleTrackMain.Companion.getCurrentHub());
        List<Double> slopes = new ArrayList<>();
        // The listener collects every slope that the GPS device reports; it is added through
        // getInstance and removed in finally.
        Device.Listener slope = (device, data) -> {
            if (data.hasDataType(DataType.SLOPE)) slopes.add(data.getDouble(device.getName(), DataType.SLOPE));
        };
        GpsDevice.Companion.getInstance(slope);
        try {
            for (FacilityInfo f : facilities) {
                // Station and Safes get travel distances of 100 and 50 m, far below their
                // straight-line distances from the far point, yet the expected order is Markt,
                // Cater, Station, Safes.
                if (f.getName().equals(STATION)) f.setTravelDistance$cycletrack(100);
                if (f.getName().equals(SAFES)) f.setTravelDistance$cycletrack(50);
            }
            // Altitude 10 gives these positions a height, from which a slope can come.
            AppRun.fix(FAR_LAT, FAR_LON, 10);
            AppRun.waitUntil("rows by distance", () -> names(list).equals(Arrays.asList(MARKT, CATER, STATION, SAFES)));
            // standing still gives no slope
            AppRun.fix(FAR_LAT, FAR_LON, 10);
            // The repeated position moves zero metres, and every slope recorded so far must still
            // be finite.
            assertTrue(slopes.toString(), slopes.stream().allMatch(Double::isFinite));
        } finally {
            // Every facility gets -1 back, the value restored in finally for each facility after
            // the travel-distance change.
            for (FacilityInfo f : facilities) f.setTravelDistance$cycletrack(-1);
            GpsDevice.Companion.removeListener(slope);
        }
        // Marktplein's distance is now measured from the far point.
        assertEquals("Afstand: " + metres(52.2121, 5.9628, FAR_LAT, FAR_LON) + " m",
                shown(row(list, MARKT), R.id.facilityDistance));
        Marker me = null;
        PolylinePath trace = null;
        for (Overlay o : map.getOverlays()) {
            // The own-position marker is titled "Ik"; the trace is the PolylinePath overlay, and
            // its last point must be the far position.
            if (o instanceof Marker && "Ik".equals(((Marker) o).getTitle())) me = (Marker) o;
            if (o instanceof PolylinePath) trace = (PolylinePath) o;
        }
        assertNotNull(me);
        assertEquals(FAR_LAT, me.getPosition().getLatitude(), 1e-9);
        assertEquals(FAR_LON, trace.getLastPoint().getLongitude(), 1e-9);
        // The trace width is checked after a draw pass onto a 360 x 600 bitmap.
        map.draw(new Canvas(Bitmap.createBitmap(360, 600, Bitmap.Config.ARGB_8888)));
        assertEquals(10f, trace.getWidth(), 0f);

        controller.pause();
        double moved = PreferenceKey.GPS_DISTANCE.getDouble() - total;
        controller.resume();
        AppRun.idle(20);
        float[] d = new float[1];
        Location.distanceBetween(AppRun.LATITUDE, AppRun.LONGITUDE, FAR_LAT, FAR_LON, d);
        // The stored total must have grown by the straight-line distance from the start point to
        // the far point, within 1 m; the repeated far position adds nothing.
        assertEquals(d[0], moved, 1.0);
    }

    @Test
    public void backMovesOnePageLeftThenLeavesAndANewStartLoadsCurrentData() throws Exception {
        ActivityController<CycleTrackMain> controller = AppRun.launch();
        CycleTrackMain main = controller.get();
        ViewPager pager = main.findViewById(R.id.container);
        pager.setCurrentItem(1);
        // Back on page 1 only moves to page 0 and keeps the activity; a second back on page 0
        // finishes it.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();

        String data = new String(Files.readAllBytes(AppRun.FEEDS.toPath()), "UTF-8");
        // Marktplein is set to 310 of 320 taken, so 10 are free.
        AppRun.feeds(data.replace("\"capacity\": 320, \"occupied\": 320", "\"capacity\": 320, \"occupied\": 310"));
        // started again in the same process, as the launcher does while the process is still cached
        ListView list = AppRun.launch().get().findViewById(R.id.stallingList);
        try {
            // The relaunched screen must show 10, so it loaded the current data rather than what
            // the destroyed screen showed.
            AppRun.waitUntil("current data", () -> row(list, MARKT) != null
                    && "10".equals(shown(row(list, MARKT), R.id.facilityAvailabilityUp)));
            AppRun.fix(FAR_LAT, FAR_LON);
            // Giving the far position reorders the new list, so the relaunch also follows position
            // updates.
            AppRun.waitUntil("rows by the new position", () -> names(list).equals(Arrays.asList(MARKT, CATER, STATION, SAFES)));
        } finally {
            AppRun.feeds(null);
            // The data is restored and refreshed, and the wait for VOL keeps later tests on the
            // original rows.
            CycleTrackMain.Companion.getCurrentHub().getFacilities().getLumiAvailabilityInfo$cycletrack(false);
            AppRun.waitUntil("restored rows", () -> "VOL".equals(shown(row(list, MARKT), R.id.facilityAvailabilityUp)));
        }
    }

    @Test
    public void longPressFlipsTestingFlag() {
        CycleTrackMain main = AppRun.launch().get();
        ListView list = main.findViewById(R.id.stallingList);
        AppRun.waitUntil("rows", () -> row(list, STATION) != null);
        // Each long press flips the flag and toasts its new value; the starting value is not
        // fixed, so only the flip between the two toasts is asserted.
        row(list, STATION).performLongClick();
        String first = ShadowToast.getTextOfLatestToast();
        row(list, STATION).performLongClick();
        String second = ShadowToast.getTextOfLatestToast();
        assertTrue(first, first.equals("Testen: true") || first.equals("Testen: false"));
        assertEquals(first.endsWith("true") ? "Testen: false" : "Testen: true", second);
    }

    @Test
    public void mergingBothFeedsKeepsLumiCountsAndAddsVeiligStallenDetails() throws Exception {
        Hub hub = Model.INSTANCE.getHubs()[0];
        // The merge is run in both directions, and each direction must give the same result.
        for (boolean intoLumi : new boolean[] {true, false}) {
            // Both feeds describe the same facility: one has a Lumi id and 1400 places, the other
            // a locationid, a prefixed name, capacity 1500 and a service.
            FacilityInfo lumi = FacilityInfo.Companion.fromLumiJSON(hub, new JSONObject("{\"id\": \"7-101\","
                    + "\"name\": \"Stationsstalling Apeldoorn\", \"totalPlaces\": 1400}"));
            FacilityInfo veilig = FacilityInfo.Companion.fromVeiligstallenJSON$cycletrack(hub, new JSONObject(
                    "{\"locationid\": \"0200_001\", \"name\": \"Fietsenstalling Stationsstalling Apeldoorn\","
                    + "\"city\": \"Apeldoorn\", \"capacity\": 1500, \"services\": [\"Reparatie\"]}"));
            FacilityInfo merged = intoLumi ? lumi : veilig;
            merged.merge(intoLumi ? veilig : lumi);
            // Whichever side receives the merge, the result keeps the Lumi name and its 1400
            // places, both ids, and the other feed's URL and services.
            assertEquals(STATION, merged.getName());
            assertEquals("Capaciteit: 1400 plaatsen", merged.getTotalPlacesString(RuntimeEnvironment.getApplication()));
            assertEquals("7-101", merged.getLumiId());
            assertEquals("0200_001", merged.getVeiligId());
            assertEquals("https://bikeparking.example/apeldoorn/stationsstalling", merged.getFacilityUrl());
            // Services are listed under "Diensten:", each on its own line indented by three
            // spaces.
            assertEquals("Diensten:\n   Reparatie", merged.getDescription());
        }
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, in screen order; a row whose name view is hidden adds
        // null.
        for (int i = 0; i < list.getChildCount(); i++) names.add(shown(list.getChildAt(i), R.id.facilityName));
        return names;
    }

    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(shown(list.getChildAt(i), R.id.facilityName))) return list.getChildAt(i);
        }
        // Null means that no laid-out row has the name, which the waits poll until rows appear.
        return null;
    }

    /** The text of a view in the row, or null when it is not shown. */
    static String shown(View row, int id) {
        TextView view = row.findViewById(id);
        // Trimming removes the padding around the row texts, so the asserts can compare exact
        // strings.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().trim() : null;
    }

    static int metres(double lat1, double lon1, double lat2, double lon2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, d);
        // The cast truncates toward zero, so 466.9 m becomes 466, the whole-metre form the row
        // texts are compared in.
        return (int) d[0];
    }

    /** Taps the facility's row and returns the menu's list. */
    static ListView menu(ListView list, String name) {
        View row = row(list, name);
        // performItemClick runs the list's item-click listener as a tap would, and the idle lets
        // the dialog show.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppRun.idle(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(com.fenvito.util.R.id.listView);
    }

    static void pick(ListView menu, int position) {
        // The idle lets the chosen action run, such as a pager move, a started intent or a toast.
        menu.performItemClick(menu.getChildAt(position), position, position);
        AppRun.idle(20);
    }

    static List<String> markers(MyMapView map) {
        List<String> names = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getRelatedObject() instanceof FacilityInfo) {
                // Each facility marker's title must equal the name of the FacilityInfo it carries.
                assertEquals(((FacilityInfo) ((Marker) o).getRelatedObject()).getName(), ((Marker) o).getTitle());
                names.add(((Marker) o).getTitle());
            }
        }
        return names;
    }

    static void assertCentre(MyMapView map, double lat, double lon, double delta) {
        // Idling first lets any centring that was posted to the main looper run before the centre
        // is read.
        AppRun.idle(20);
        IGeoPoint centre = map.getMapCenter();
        assertEquals(lat, centre.getLatitude(), delta);
        assertEquals(lon, centre.getLongitude(), delta);
    }
}
