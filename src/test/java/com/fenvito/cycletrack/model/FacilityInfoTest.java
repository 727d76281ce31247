/*
 * Exercises FacilityInfo directly: building facilities from LUMI and VeiligStallen JSON, and
 * applying each feed's availability updates with the change events they return. It also covers
 * merging two facilities, hoog and laag children, and the texts for capacity, address, website,
 * coming opening time and distance. Small static helpers build facilities for the first hub of the
 * Model singleton and turn strings into JSONObject, Calendar or LUMI timestamps, so the test
 * bodies read as data. Opening times are set relative to the current day. The texts test waits out
 * the last minutes before midnight so that today and tomorrow stay fixed while it runs. Its
 * distance part changes the shared last GPS location and restores it in a finally block.
 */
package com.fenvito.cycletrack.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.fenvito.cycletrack.model.FacilityInfo.InfoEvent;
import com.fenvito.cycletrack.model.FacilityInfo.LocationType;
import com.fenvito.cycletrack.model.FacilityInfo.OpeningState;
import com.fenvito.cycletrack.model.FacilityInfo.OpeningTime;
import com.fenvito.cycletrack.sensors.GpsDevice;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of FacilityInfo: the two feeds' parsers, availability updates, merging and the row texts. */
@RunWith(RobolectricTestRunner.class)
public class FacilityInfoTest {

    /**
     * Every helper builds facilities for this hub.
     */
    static Hub hub() {
        return Model.INSTANCE.getHubs()[0];
    }

    /**
     * Wraps the checked JSONException so the helpers can be used inside expressions; the message
     * carries the text that failed to parse.
     */
    static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /**
     * Returns null when the JSON has no name, as lumiParsingAndAvailability checks.
     */
    static FacilityInfo lumi(String s) {
        return FacilityInfo.Companion.fromLumiJSON(hub(), json(s));
    }

    static FacilityInfo veilig(String s) {
        return FacilityInfo.Companion.fromVeiligstallenJSON$cycletrack(hub(), json(s));
    }

    /**
     * Returns the InfoEvent values for what the update changed; the set is empty when nothing did.
     */
    static EnumSet<InfoEvent> lumiAvail(FacilityInfo f, String s) {
        return f.parseLumiAvailibilityInfo$cycletrack(json(s));
    }

    static EnumSet<InfoEvent> veiligAvail(FacilityInfo f, String s) {
        return f.parseVeiligStallenAvailibilityInfo$cycletrack(json(s));
    }

    /** The given day (0 = today) at hh:mm, as a Calendar. */
    static Calendar at(int days, int h, int m) {
        Calendar c = Calendar.getInstance();
        // add rolls over month and year ends, so days past the end of a month still give a valid
        // date.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        // Milliseconds are left as they are; assertAt compares only day, hour and minute.
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /**
     * Same pattern as the LUMI openingTimes entries; Locale.US keeps the digits ASCII whatever the
     * default locale.
     */
    static String lumiTime(int days, int h, int m) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(at(days, h, m).getTime());
    }

    /**
     * Checks the state, then day of year, hour and minute in the default time zone; year and
     * seconds are not compared.
     */
    static void assertAt(Calendar expected, OpeningTime t, OpeningState state) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t.getTime());
        assertEquals(state, t.getState());
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), c.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), c.get(Calendar.MINUTE));
    }

    @Test
    public void lumiParsingAndAvailability() {
        FacilityInfo f = lumi("{id:'7-101', name:'Stalling Koestrt (Hoog)', address:'Koestraat 1, Apeldoorn',"
                + " totalPlaces:300, latitude:52.21, longitude:5.97, openingTimes:["
                + "['2030-01-01 07:00:00','open'], ['2030-01-01 08:00:00','maybe'], ['2030-01-01 19:00:00','CLOSED']]}");
        // The test expects Koestrt spelled out and the (Hoog) suffix turned into a comma part,
        // which also marks the facility as hoog.
        assertEquals("Stalling Koestraat, Hoog", f.getName());
        assertTrue(f.isHoog$cycletrack());
        assertEquals("7-101", f.getLumiId());
        assertNull(f.getVeiligId());
        assertEquals(52.21, f.getLatitude(), 1e-9);
        assertFalse("unknown until availability", f.isOpen());
        List<OpeningTime> times = f.getOpeningTimes();
        // Three entries go in and two come out: the maybe entry is dropped, and CLOSED is read in
        // upper case as open is in lower.
        assertEquals("the entry with an unknown state is dropped", 2, times.size());
        assertEquals(OpeningState.OPEN, times.get(0).getState());
        assertEquals(OpeningState.CLOSED, times.get(1).getState());
        assertNull("no name, no facility", lumi("{id:'7-1', totalPlaces:50}"));

        // availability: every change is reported, a repeat reports none
        assertEquals(EnumSet.of(InfoEvent.OCCUPIED_PLACES_CHANGED, InfoEvent.FREE_PLACES_CHANGED,
                InfoEvent.MESSAGE_CHANGED, InfoEvent.OPEN_CHANGED),
                lumiAvail(f, "{id:'7-101', occupiedPlaces:250, freePlaces:50, message:'DRUK', time:'2030-01-01 08:30:00'}"));
        assertTrue(f.isOpen());
        assertEquals(250, f.getOccupiedPlaces());
        // Free places is an array: one value here, more once hoog or laag children are added.
        assertArrayEquals(new int[] {50}, f.getFreePlaces());
        // The same values without a time give no events, so leaving out the time is not a change.
        assertEquals(EnumSet.noneOf(InfoEvent.class),
                lumiAvail(f, "{id:'7-101', occupiedPlaces:250, freePlaces:50, message:'DRUK'}"));
        // GESLOTEN closes the facility, so the message change brings OPEN_CHANGED with it.
        assertEquals(EnumSet.of(InfoEvent.MESSAGE_CHANGED, InfoEvent.OPEN_CHANGED),
                lumiAvail(f, "{id:'7-101', occupiedPlaces:250, freePlaces:50, message:'GESLOTEN'}"));
        assertFalse(f.isOpen());
        lumiAvail(f, "{id:'7-101', occupiedPlaces:250, freePlaces:50, message:'OPEN'}");
        assertTrue("any other message opens", f.isOpen());

        // open by default; a capacity below 2 stays closed
        FacilityInfo two = lumi("{id:'7-2', name:'Twee', totalPlaces:2}");
        lumiAvail(two, "{id:'7-2', freePlaces:1}");
        assertTrue(two.isOpen());
        // Both get one free place, so capacity is the only difference between them.
        FacilityInfo one = lumi("{id:'7-3', name:'Een', totalPlaces:1}");
        lumiAvail(one, "{id:'7-3', freePlaces:1}");
        assertFalse(one.isOpen());
    }

    @Test
    public void veiligStallenParsingAndAvailability() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Calendar days run from 1 for Sunday to 7; minus 1 gives the 0-based day the
        // VeiligStallen periods use.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Two and three days ahead, wrapped into 0 to 6; on a Friday, today is 5, d2 is 0 and d3
        // is 1.
        int d2 = (today + 2) % 7;
        int d3 = (today + 3) % 7;
        // The periods are listed out of order and the last has an unreadable time and no close, so
        // sorting and skipping are both checked.
        FacilityInfo v = veilig("{locationid:'0200_001', name:' Fietsenstalling Plein 44 / Centrum (Oost) ',"
                + " address:'Hoofdstraat 1', city:'Apeldoorn', locationtype:'FietsKluizen', capacity:100,"
                + " occupied:90, free:15, services:['Pomp','Reparatie'], lat:52.2, long:5.96,"
                + " openinghours:{opennow:true, periods:["
                + "{open:{day:" + d3 + ", time:'0900'}, close:{day:" + d3 + ", time:'1700'}},"
                + "{open:{day:" + d2 + ", time:'0800'}, close:{day:" + d2 + ", time:'1830'}},"
                + "{open:{day:" + d2 + ", time:'xx'}}]}}");
        // The test expects the name trimmed, the Fietsenstalling prefix dropped, 44 read as 1944,
        // and the slash and brackets turned into comma parts.
        assertEquals("Plein 1944, Centrum, Oost", v.getName());
        assertEquals("0200_001", v.getVeiligId());
        assertNull(v.getLumiId());
        // The location type is matched without regard to case.
        assertEquals(LocationType.fietskluizen, v.getLocationType());
        assertEquals(90, v.getOccupiedPlaces());
        // Capacity 100 minus 90 occupied leaves 10, below the feed's 15, so 10 is kept.
        assertArrayEquals("free capped at capacity - occupied", new int[] {10}, v.getFreePlaces());
        assertArrayEquals(new String[] {"Pomp", "Reparatie"}, v.getServices());
        assertEquals(5.96, v.getLongitude(), 1e-9);
        assertTrue(v.isOpen());
        List<OpeningTime> times = v.getOpeningTimes();
        // Three periods give four times: the one with an unreadable time and no close adds
        // nothing, and the rest come sorted by time although the d3 period was listed first.
        assertEquals(4, times.size());
        assertAt(at(2, 8, 0), times.get(0), OpeningState.OPEN);
        assertAt(at(2, 18, 30), times.get(1), OpeningState.CLOSED);
        assertAt(at(3, 9, 0), times.get(2), OpeningState.OPEN);
        assertAt(at(3, 17, 0), times.get(3), OpeningState.CLOSED);
        // The coming time is the next opening, two days out, with a full month name in the default
        // locale.
        assertEquals("Opent " + new SimpleDateFormat("d MMMM HH:mm", Locale.getDefault()).format(at(2, 8, 0).getTime()),
                v.getComingOpeningTimeString(ctx));

        FacilityInfo plain = veilig("{locationid:'0200_003', name:'Noe\u009dl', locationtype:'xyz', capacity:40, free:7}");
        assertEquals("Noël", plain.getName());
        // An unknown location type falls back to bewaakt, as a missing one does below.
        assertEquals(LocationType.bewaakt, plain.getLocationType());
        assertFalse("no opening hours, not open", plain.isOpen());
        assertEquals(LocationType.bewaakt, veilig("{locationid:'0200_004', name:'Zonder'}").getLocationType());
        assertNull("no name, no facility", veilig("{locationid:'0200_005', capacity:40}"));

        // availability of a VeiligStallen facility replaces its values, free again capped
        assertEquals(EnumSet.of(InfoEvent.OCCUPIED_PLACES_CHANGED, InfoEvent.CAPACITY_CHANGED,
                InfoEvent.FREE_PLACES_CHANGED, InfoEvent.OPEN_CHANGED),
                veiligAvail(v, "{locationid:'0200_001', capacity:120, occupied:100, free:30, openinghours:{opennow:false}}"));
        assertEquals(100, v.getOccupiedPlaces());
        assertArrayEquals(new int[] {20}, v.getFreePlaces());
        assertFalse(v.isOpen());

        // on a LUMI facility the LUMI values win ...
        FacilityInfo l = lumi("{id:'7-5', name:'Markt', totalPlaces:300}");
        lumiAvail(l, "{id:'7-5', occupiedPlaces:250, freePlaces:50}");
        // Once LUMI has given occupied and free, a VeiligStallen update changes nothing and
        // reports no events, not even its closed state.
        assertEquals(EnumSet.noneOf(InfoEvent.class),
                veiligAvail(l, "{locationid:'0200_006', capacity:40, occupied:10, free:5, openinghours:{opennow:false}}"));
        assertEquals(250, l.getOccupiedPlaces());
        assertArrayEquals(new int[] {50}, l.getFreePlaces());
        assertEquals(300, l.getCapacity$cycletrack());
        assertTrue(l.isOpen());
        // ... and VeiligStallen only fills what LUMI has not told yet
        FacilityInfo l2 = lumi("{id:'7-6', name:'Markt 2', totalPlaces:300}");
        // Without a LUMI update yet, VeiligStallen fills occupied, free and the open state, while
        // capacity stays at LUMI's 300.
        veiligAvail(l2, "{locationid:'0200_007', capacity:40, occupied:10, free:5, openinghours:{opennow:false}}");
        assertEquals(10, l2.getOccupiedPlaces());
        assertArrayEquals(new int[] {5}, l2.getFreePlaces());
        assertEquals(300, l2.getCapacity$cycletrack());
        assertFalse(l2.isOpen());
    }

    @Test
    public void mergeRulesAndHoogLaagChildren() {
        FacilityInfo l = lumi("{id:'7-104', name:'Marktplein', address:'Marktplein 1', totalPlaces:320}");
        FacilityInfo v = veilig("{locationid:'0200_002', name:'Marktplein', address:'Marktstraat 9', city:'Apeldoorn',"
                + " description:'Bewaakt', locationtype:'bewaakt', capacity:50, occupied:5, free:45, services:['Pomp'],"
                + " lat:52.21, long:5.96, openinghours:{opennow:false, periods:[{open:{day:1, time:'0800'}}]}}");
        // merge copies into l only what l lacks, so l keeps its capacity, address and LUMI id and
        // takes v's position, description, services, type, times and VeiligStallen id.
        l.merge(v);
        assertEquals("LUMI capacity wins", 320, l.getCapacity$cycletrack());
        assertArrayEquals("unknown free places filled", new int[] {45}, l.getFreePlaces());
        assertEquals("own address kept", "Marktplein 1, Apeldoorn", l.getShortAddress());
        assertEquals(52.21, l.getLatitude(), 1e-9);
        assertTrue(l.getDescription().startsWith("Bewaakt"));
        assertArrayEquals(new String[] {"Pomp"}, l.getServices());
        assertEquals(LocationType.bewaakt, l.getLocationType());
        assertEquals(1, l.getOpeningTimes().size());
        assertFalse("unknown open state filled", l.isOpen());
        assertEquals("7-104", l.getLumiId());
        assertEquals("0200_002", l.getVeiligId());
        // A website known for LUMI id 7-104 is kept over the VeiligStallen page.
        assertEquals("https://bikeparking.example/apeldoorn/marktplein", l.getFacilityUrl());

        // a known LUMI open state is never overruled, but overrules
        FacilityInfo open = lumi("{id:'7-7', name:'Open', totalPlaces:40}");
        lumiAvail(open, "{id:'7-7', freePlaces:4}");
        // open already has LUMI availability, so v's closed state does not overrule it.
        open.merge(v);
        assertTrue(open.isOpen());
        // Merging the other way, the LUMI open state replaces v's closed one, and v also takes the
        // LUMI id.
        v.merge(open);
        assertTrue(v.isOpen());
        assertEquals("7-7", v.getLumiId());

        // between VeiligStallen facilities values are taken, but empty ones never
        FacilityInfo v1 = veilig("{locationid:'0200_010', name:'Station', address:'Stationsplein 1', city:'Apeldoorn',"
                + " description:'Overdekt', capacity:50}");
        // The second has no address or description, so v1 keeps its own while taking the new
        // capacity of 80.
        v1.merge(veilig("{locationid:'0200_010', name:'Station', capacity:80}"));
        assertEquals(80, v1.getCapacity$cycletrack());
        assertEquals("Stationsplein 1, Apeldoorn", v1.getShortAddress());
        assertEquals("Overdekt", v1.getDescription());

        // hoog and laag children follow the facility's own count, hoog first, also after a merge
        FacilityInfo p = lumi("{id:'7-20', name:'Station', address:'Stationsplein 20', totalPlaces:1400}");
        FacilityInfo hoog = lumi("{id:'7-21', name:'Station (Hoog)', address:'Stationsplein 20', totalPlaces:800}");
        FacilityInfo laag = lumi("{id:'7-22', name:'Station (Laag)', address:'Stationsplein 20', totalPlaces:600}");
        // Parent, hoog and laag each get their own free count before they are linked.
        lumiAvail(p, "{id:'7-20', freePlaces:100}");
        lumiAvail(hoog, "{id:'7-21', freePlaces:30}");
        lumiAvail(laag, "{id:'7-22', freePlaces:2}");
        // With laag added first the array is [100, 2], the parent's own count first.
        p.addChild$cycletrack("laag", laag);
        assertArrayEquals(new int[] {100, 2}, p.getFreePlaces());
        // hoog goes before laag whatever order they are added in, giving [100, 30, 2].
        p.addChild$cycletrack("hoog", hoog);
        assertArrayEquals(new int[] {100, 30, 2}, p.getFreePlaces());
        FacilityInfo p2 = lumi("{id:'7-20', name:'Station', totalPlaces:1400}");
        // A fresh parent merged from p ends up with the same three counts.
        p2.merge(p);
        assertArrayEquals(new int[] {100, 30, 2}, p2.getFreePlaces());
    }

    @Test
    public void texts() throws InterruptedException {
        while (at(0, 23, 58).getTimeInMillis() < System.currentTimeMillis()) Thread.sleep(1000); // keep "today" today
        Context ctx = RuntimeEnvironment.getApplication();
        // Opened yesterday at 08:00 and closes today at 23:59, so it is open now with a close
        // still to come.
        FacilityInfo station = lumi("{id:'7-101', name:'Station', address:'Stationsplein 20, Apeldoorn',"
                + " totalPlaces:1400, latitude:52.2093, longitude:5.9693, openingTimes:["
                + "['" + lumiTime(-1, 8, 0) + "','open'], ['" + lumiTime(0, 23, 59) + "','closed']]}");
        // The literal text null as its address counts as no address, so its short address is the
        // city alone.
        FacilityInfo klein = lumi("{id:'7-999', name:'Klein', address:'null', totalPlaces:1,"
                + " openingTimes:[['" + lumiTime(1, 8, 0) + "','open']]}");
        FacilityInfo kluis = veilig("{locationid:'0200_007', name:'Kluizen', address:'Vosselmanstraat 2',"
                + " city:'Apeldoorn', locationtype:'fietskluizen', capacity:1}");
        // No capacity at all, so no capacity line and, without opening hours, no coming time.
        FacilityInfo stalling = veilig("{locationid:'0200_008', name:'Stalling', address:'Deventerstraat 3', city:'Apeldoorn'}");

        assertEquals("Capaciteit: 1400 plaatsen", station.getTotalPlacesString(ctx));
        // A LUMI facility of capacity 1 reads Niet beschikbaar, while the VeiligStallen one of
        // capacity 1 below gets the count.
        assertEquals("Niet beschikbaar", klein.getTotalPlacesString(ctx));
        assertEquals("Capaciteit: 1 plaatsen", kluis.getTotalPlacesString(ctx));
        assertNull(stalling.getTotalPlacesString(ctx));

        assertEquals("Stationsplein 20, Apeldoorn", station.getShortAddress());
        assertEquals("Apeldoorn", klein.getShortAddress());
        assertEquals("Vosselmanstraat 2, Apeldoorn", kluis.getShortAddress());

        assertEquals("https://bikeparking.example/apeldoorn/stationsstalling", station.getFacilityUrl());
        // No website is known for 7-999 and there is no VeiligStallen id, so there is no URL.
        assertNull(klein.getFacilityUrl());
        // The VeiligStallen page is built from the city in lower case, a path part chosen by
        // location type, and the location id.
        assertEquals("https://www.veiligstallen.nl/apeldoorn/fietskluizen/0200_007", kluis.getFacilityUrl());
        assertEquals("https://www.veiligstallen.nl/apeldoorn/stallingen/0200_008", stalling.getFacilityUrl());
        // After merging, klein, which has no website of its own, takes the VeiligStallen page.
        klein.merge(stalling);
        assertEquals("https://www.veiligstallen.nl/apeldoorn/stallingen/0200_008", klein.getFacilityUrl());

        // coming opening time: today, tomorrow, none
        assertEquals("Sluit om 23:59", station.getComingOpeningTimeString(ctx));
        // klein opens tomorrow at 08:00, so the day is named morgen instead of a date.
        assertEquals("Opent morgen 08:00", klein.getComingOpeningTimeString(ctx));
        FacilityInfo allDay = lumi("{id:'7-30', name:'Centrum', totalPlaces:40}");
        FacilityInfo popUp = lumi("{id:'7-31', name:'Pop Up Markt', totalPlaces:40}");
        lumiAvail(allDay, "{id:'7-30', freePlaces:4}");
        lumiAvail(popUp, "{id:'7-31', freePlaces:4}");
        // No opening times and open from availability gives 24 uur open, but a Pop Up gets no line
        // at all.
        assertEquals("24 uur open", allDay.getComingOpeningTimeString(ctx));
        assertNull(popUp.getComingOpeningTimeString(ctx));
        assertNull("closed without a coming time", stalling.getComingOpeningTimeString(ctx));

        // distance: none without a fix; straight line without, travel distance with a trailing period
        Location old = GpsDevice.Companion.getLastLocation();
        try {
            GpsDevice.Companion.setLastLocation(null);
            assertNull(station.getDistanceString(ctx));
            Location me = new Location("gps");
            me.setLatitude(52.2133);
            me.setLongitude(5.9693);
            GpsDevice.Companion.setLastLocation(me);
            // The expected straight-line distance comes from the same Android call, truncated to
            // whole metres by the cast.
            float[] d = new float[1];
            Location.distanceBetween(52.2093, 5.9693, 52.2133, 5.9693, d);
            assertEquals("Afstand: " + (int) d[0] + " m", station.getDistanceString(ctx));
            // A set travel distance replaces the straight line and adds a trailing period; 2000
            // stays in metres.
            station.setTravelDistance$cycletrack(2000);
            assertEquals("Afstand: 2000 m.", station.getDistanceString(ctx));
            // 2345 m reads 2.3 km with one decimal, while 2000 above stays in metres.
            station.setTravelDistance$cycletrack(2345);
            assertEquals("Afstand: 2.3 km.", station.getDistanceString(ctx));
        } finally {
            // Restored in finally so that a failing assertion does not leave a fix for other
            // tests.
            GpsDevice.Companion.setLastLocation(old);
        }
    }
}
