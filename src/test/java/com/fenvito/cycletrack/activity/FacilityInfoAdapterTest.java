/*
 * Builds facility rows through FacilityInfoAdapter under Robolectric and checks what each row
 * shows: the upper state or count line with its colour and "free" label, the lower count line, the
 * hoog and laag markers, and the capacity, opening-time and distance lines. The lumi and veilig
 * helpers build facilities from either feed's JSON. rows turns them into views, and the assertions
 * read those views by id. The current hub and the last GPS location are shared static state. setUp
 * saves them, makes the first configured hub current and clears the location. tearDown puts both
 * back so later tests see what they had before.
 */
package com.fenvito.cycletrack.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvito.cycletrack.CycleTrackMain;
import com.fenvito.cycletrack.R;
import com.fenvito.cycletrack.model.FacilityInfo;
import com.fenvito.cycletrack.model.Hub;
import com.fenvito.cycletrack.model.Model;
import com.fenvito.cycletrack.sensors.GpsDevice;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facility rows as the list shows them, one row per state. */
@RunWith(RobolectricTestRunner.class)
public class FacilityInfoAdapterTest {
    /**
     * Expected text colour of a LUMI row whose message is DRUK, compared as a raw int against
     * getCurrentTextColor.
     */
    private static final int ORANGE = -22016;

    /**
     * First hub of the Model singleton: it owns every facility built here, its colorFree is the
     * expected colour for counts and open states, and setUp makes it the current hub.
     */
    private final Hub hub = Model.INSTANCE.getHubs()[0];
    /**
     * Values of the two statics before the test, kept only so tearDown can restore them.
     */
    private Hub oldHub;
    private Location oldLocation;
    private Context ctx;

    @Before
    public void setUp() {
        oldHub = CycleTrackMain.Companion.getCurrentHub();
        oldLocation = GpsDevice.Companion.getLastLocation();
        // Rows read the current hub and the last location; a null location means no fix, so
        // distance lines stay hidden until a test sets one.
        CycleTrackMain.Companion.setCurrentHub(hub);
        GpsDevice.Companion.setLastLocation(null);
        // Wraps the application in AppTheme so the inflated rows take the app's theme.
        ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @After
    public void tearDown() {
        // Runs after a failing test too, so a broken assertion never leaves the hub or the fix
        // changed for other tests.
        CycleTrackMain.Companion.setCurrentHub(oldHub);
        GpsDevice.Companion.setLastLocation(oldLocation);
    }

    /**
     * Builds a LUMI facility from its static JSON and, when availability JSON is given, applies
     * it; with null the facility stays as it is before any availability, which FacilityInfoTest
     * shows is not open.
     */
    private FacilityInfo lumi(String facility, String availability) throws Exception {
        FacilityInfo f = FacilityInfo.Companion.fromLumiJSON(hub, new JSONObject(facility));
        if (availability != null)
            f.parseLumiAvailibilityInfo$cycletrack(new JSONObject(availability));
        return f;
    }

    /**
     * A VeiligStallen facility takes its counts and open state from the same JSON, so no second
     * update is needed.
     */
    private FacilityInfo veilig(String facility) throws Exception {
        return FacilityInfo.Companion.fromVeiligstallenJSON$cycletrack(hub, new JSONObject(facility));
    }

    /**
     * Inflates one row per item with convertView null, so every row is a fresh view and none
     * carries state from a previous position.
     */
    private View[] rows(FacilityInfo... items) {
        FacilityInfoAdapter adapter = new FacilityInfoAdapter(ctx, R.layout.adapter_facility_info,
                new ArrayList<>(Arrays.asList(items)));
        FrameLayout parent = new FrameLayout(ctx);
        View[] rows = new View[items.length];
        for (int i = 0; i < items.length; i++)
            rows[i] = adapter.getView(i, null, parent);
        return rows;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    /** The upper count (or state) line: text, colour and whether the "free" label shows. */
    private static void assertState(View row, String text, int color, int labelVisibility) {
        TextView up = text(row, R.id.facilityAvailabilityUp);
        assertEquals(text, up.getText().toString());
        // The state line must be shown, not only hold the right text.
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(color, up.getCurrentTextColor());
        // The free label sits only beside a plain count; for a word such as VOL or OPEN it is
        // INVISIBLE, which keeps its space in the layout.
        assertEquals(labelVisibility, text(row, R.id.facilityLabelFree).getVisibility());
    }

    @Test
    public void rowStates() throws Exception {
        int free = hub.getColorFree();
        // Nine facilities, one per row state, in the order the assertions index them.
        View[] r = rows(
                veilig("{locationid:'1', name:'Kluizen', locationtype:'fietskluizen', capacity:24, occupied:9, free:15,"
                        + " openinghours:{opennow:true}}"),
                lumi("{id:'7-1', name:'Druk', totalPlaces:300}", "{id:'7-1', freePlaces:42, message:'DRUK'}"),
                lumi("{id:'7-3', name:'Dicht', totalPlaces:300}", "{id:'7-3', freePlaces:80, message:'GESLOTEN'}"),
                veilig("{locationid:'2', name:'Onbekend', openinghours:{opennow:true}}"),
                lumi("{id:'7-4', name:'Bord open', totalPlaces:300}", "{id:'7-4', freePlaces:12, message:'OPEN'}"),
                lumi("{id:'7-5', name:'Nul', totalPlaces:300}", "{id:'7-5', freePlaces:0}"),
                lumi("{id:'7-6', name:'Bord vol', totalPlaces:300}", "{id:'7-6', freePlaces:12, message:'VOL'}"),
                lumi("{id:'7-7', name:'Ruim', address:'Marktplein 1', totalPlaces:300}", "{id:'7-7', freePlaces:57}"),
                lumi("{id:'7-8', name:'Pop Up Plein', totalPlaces:60}", "{id:'7-8', freePlaces:20}"));
        // The fietskluizen type shows KLUIZEN instead of its 15 free places, in the free colour
        // and without the label.
        assertState(r[0], "KLUIZEN", free, View.INVISIBLE);
        // DRUK keeps the count 42 but turns it ORANGE, and the label still shows.
        assertState(r[1], "42", ORANGE, View.VISIBLE);
        // GESLOTEN shows the message itself in red, overriding 80 free places.
        assertState(r[2], "GESLOTEN", Color.RED, View.INVISIBLE);
        // No counts at all but open now gives the word OPEN.
        assertState(r[3], "OPEN", free, View.INVISIBLE);
        // Message OPEN with 12 free places still shows OPEN rather than the count.
        assertState(r[4], "OPEN", free, View.INVISIBLE);
        // Zero free places reads VOL in red.
        assertState(r[5], "VOL", Color.RED, View.INVISIBLE);
        // Message VOL wins over 12 free places.
        assertState(r[6], "VOL", Color.RED, View.INVISIBLE);
        assertState(r[7], "57", free, View.VISIBLE);
        assertEquals("Ruim", text(r[7], R.id.facilityName).getText().toString());
        // The test expects the hub's city after an address that lacks it.
        assertEquals("Marktplein 1, Apeldoorn", text(r[7], R.id.facilityAddress).getText().toString());
        // Rows 0 to 7 have no hoog or laag children, so the lower line and both markers are GONE;
        // the Pop Up row is checked on its own below.
        for (int i = 0; i < 8; i++) {
            assertEquals(View.GONE, text(r[i], R.id.facilityAvailabilityDown).getVisibility());
            assertEquals(View.GONE, r[i].findViewById(R.id.high).getVisibility());
            assertEquals(View.GONE, r[i].findViewById(R.id.low).getVisibility());
        }
        // a Pop Up shows its single count on the lower line
        TextView down = text(r[8], R.id.facilityAvailabilityDown);
        assertEquals("20", down.getText().toString());
        assertEquals(View.VISIBLE, down.getVisibility());
        // The upper line is GONE, not merely empty, so the single count stands alone.
        assertEquals(View.GONE, text(r[8], R.id.facilityAvailabilityUp).getVisibility());
    }

    @Test
    public void hoogLaagCountsAndInfoLines() throws Exception {
        int free = hub.getColorFree();
        // Station's own 900 free shows on neither line once hoog and laag children with 5 and 1234
        // free are added.
        FacilityInfo station = lumi("{id:'7-20', name:'Station', totalPlaces:1400, latitude:52.2093, longitude:5.9693}",
                "{id:'7-20', freePlaces:900}");
        // The key given to addChild decides the line: hoog lands on the upper line, laag on the
        // lower.
        station.addChild$cycletrack("hoog", lumi("{id:'7-21', name:'Station (Hoog)', totalPlaces:800}", "{id:'7-21', freePlaces:5}"));
        station.addChild$cycletrack("laag", lumi("{id:'7-22', name:'Station (Laag)', totalPlaces:600}", "{id:'7-22', freePlaces:1234}"));
        // The test expects Plein's hoog child with 4 free to show VOL in red on the upper line,
        // while laag's 12 shows below.
        FacilityInfo plein = lumi("{id:'7-23', name:'Plein', totalPlaces:1400}", "{id:'7-23', freePlaces:15}");
        plein.addChild$cycletrack("hoog", lumi("{id:'7-24', name:'Plein (Hoog)', totalPlaces:80}", "{id:'7-24', freePlaces:4}"));
        plein.addChild$cycletrack("laag", lumi("{id:'7-25', name:'Plein (Laag)', totalPlaces:60}", "{id:'7-25', freePlaces:12}"));
        // Closed now, with no counts, capacity or periods; used to check that empty info lines are
        // hidden.
        FacilityInfo dicht = veilig("{locationid:'3', name:'Dicht', openinghours:{opennow:false}}");

        View[] r = rows(station, plein, dicht);
        TextView up = text(r[0], R.id.facilityAvailabilityUp), down = text(r[0], R.id.facilityAvailabilityDown);
        // The shorter line is padded with leading spaces to the length of the longer: 5 beside
        // 1234 becomes three spaces and 5, and below 12 beside VOL becomes one space and 12.
        assertEquals("   5", up.getText().toString());
        assertEquals("1234", down.getText().toString());
        assertEquals(free, up.getCurrentTextColor());
        assertEquals(View.VISIBLE, down.getVisibility());
        // Both hoog and laag markers show for a facility with children.
        assertEquals(View.VISIBLE, r[0].findViewById(R.id.high).getVisibility());
        assertEquals(View.VISIBLE, r[0].findViewById(R.id.low).getVisibility());
        assertEquals(View.VISIBLE, text(r[0], R.id.facilityLabelFree).getVisibility());
        up = text(r[1], R.id.facilityAvailabilityUp);
        down = text(r[1], R.id.facilityAvailabilityDown);
        assertEquals("VOL", up.getText().toString());
        // VOL colours only the upper line; the lower count keeps the free colour.
        assertEquals(Color.RED, up.getCurrentTextColor());
        assertEquals(" 12", down.getText().toString());
        assertEquals(free, down.getCurrentTextColor());

        // capacity and opening time lines only when there is something to show; no distance without a fix
        assertEquals("Capaciteit: 1400 plaatsen", text(r[0], R.id.facilityCapacity).getText().toString());
        assertEquals(View.VISIBLE, text(r[0], R.id.facilityCapacity).getVisibility());
        // Station has no opening times, so it reads 24 uur open.
        assertEquals("24 uur open", text(r[0], R.id.facilityOpeningTime).getText().toString());
        assertEquals(View.VISIBLE, text(r[0], R.id.facilityOpeningTime).getVisibility());
        // The closed VeiligStallen row has neither capacity nor a coming time, so both lines are
        // GONE rather than empty.
        assertEquals(View.GONE, text(r[2], R.id.facilityCapacity).getVisibility());
        assertEquals(View.GONE, text(r[2], R.id.facilityOpeningTime).getVisibility());
        // setUp cleared the last location, so there is no distance line.
        assertEquals(View.GONE, text(r[0], R.id.facilityDistance).getVisibility());

        // A fix at the station's longitude, slightly north of it.
        Location me = new Location("gps");
        me.setLatitude(52.2133);
        me.setLongitude(5.9693);
        GpsDevice.Companion.setLastLocation(me);
        // A fresh row is built after the fix is set, so getView sees it.
        TextView distance = text(rows(station)[0], R.id.facilityDistance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        // The row shows exactly what the model formats; with no travel distance set, that is whole
        // metres without a trailing period.
        assertEquals(station.getDistanceString(ctx), distance.getText().toString());
        assertEquals(true, distance.getText().toString().matches("Afstand: \\d+ m"));
    }
}
