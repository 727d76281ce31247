/*
 * Hosts parts that the main screen never opens inside plain activities and checks each one. The
 * settings fragment fills its summary templates from stored preference values and rewrites them
 * when a value is edited. The live map page loads its URL into a WebView and reloads when given a
 * new one. The overview page places one tappable button per hub over a country picture, and
 * RealmManager inserts, queries, copies and deletes records of a test RealmObject.
 */
package com.fenvito.cycletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvito.cycletrack.db.RealmManager;
import com.fenvito.cycletrack.db.RealmManagerKt;
import com.fenvito.cycletrack.fragments.LiveMapFragment;
import com.fenvito.cycletrack.fragments.OverviewFragment;
import com.fenvito.cycletrack.model.Country;
import com.fenvito.cycletrack.model.Hub;
import com.fenvito.cycletrack.model.Model;
import com.fenvito.cycletrack.preferences.ApplicationPreferenceFragment;
import com.fenvito.cycletrack.preferences.PreferenceKey;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 to 11: the parts nothing in the app opens, each hosted as the app would host it. */
@RunWith(RobolectricTestRunner.class)
public class HostedPartsTest {

    @Test
    public void settingsScreenFillsSummaryTemplatesFromStoredAndChangedValues() {
        // The values are stored before the fragment exists, so the first summaries can only come
        // from storage and not from an edit.
        PreferenceKey.URL_PATH.set("http://stalling.test");
        PreferenceKey.ZOOM.set(12.5);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationPreferenceFragment settings = new ApplicationPreferenceFragment();
        // getFragmentManager on a plain Activity is the framework manager that
        // ApplicationPreferenceFragment needs; commitNow creates the preferences before
        // findPreference runs.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        EditTextPreference url = (EditTextPreference) settings.findPreference("url_path");
        assertEquals("Adres: http://stalling.test", url.getSummary().toString());
        // The zoom is stored as a double and keeps its fraction, so 12.5 shows as "Niveau 12.5".
        assertEquals("Niveau 12.5", settings.findPreference("zoomDouble").getSummary().toString());

        // setText stores the value and notifies listeners; idling the main looper lets any posted
        // summary update run before both are read back.
        url.setText("http://ander.test");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Adres: http://ander.test", url.getSummary().toString());
        assertEquals("http://ander.test", PreferenceKey.URL_PATH.getString());
    }

    @Test
    public void liveMapPageLoadsItsUrlAndReloadsOnChange() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LiveMapFragment page = LiveMapFragment.newInstance("http://localhost/livemap?group=7,101");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // The shadow WebView records the last loadUrl call, so these asserts check what was
        // requested, not what was rendered.
        WebView web = page.getView().findViewById(R.id.webView);
        assertEquals("http://localhost/livemap?group=7,101", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // On an attached page, setUrl starts the new load at once; no looper idle is needed before
        // the check.
        page.setUrl("http://localhost/livemap?group=7,104");
        assertEquals("http://localhost/livemap?group=7,104", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void overviewPlacesOneButtonPerHubOverItsSpotOnTheMap() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A fixed 1000 x 600 host gives the button sizes and positions known values to compare
        // with.
        FrameLayout box = new FrameLayout(activity);
        box.setId(android.view.View.generateViewId());
        activity.setContentView(box, new ViewGroup.LayoutParams(1000, 600));
        List<Hub> clicked = new ArrayList<>();
        // The Kotlin callback must return Unit.INSTANCE when written in Java; each click appends
        // its hub so the order can be checked.
        Fragment page = OverviewFragment.Companion.newInstance(hub -> {
            clicked.add(hub);
            return Unit.INSTANCE;
        });
        activity.getSupportFragmentManager().beginTransaction().add(box.getId(), page).commitNow();
        // Two seconds of looper time let layout and any posted button creation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        RelativeLayout layout = page.getView().findViewById(R.id.overviewLayout);
        ImageView country = layout.findViewById(R.id.country);
        Hub[] hubs = Model.INSTANCE.getHubs();
        // Child 0 is the country picture, and one button per hub follows it in Model order.
        assertEquals(1 + hubs.length, layout.getChildCount());
        // fitCenter: the picture is scaled to fit and centred in the view
        Drawable map = country.getDrawable();
        // For example, a 500 x 600 picture gives scale min(2.0, 1.0) = 1.0, drawn width 500, and a
        // blank band of 250 px on each side.
        double scale = Math.min(1000.0 / map.getIntrinsicWidth(), 600.0 / map.getIntrinsicHeight());
        double drawnWidth = map.getIntrinsicWidth() * scale;
        double drawnHeight = map.getIntrinsicHeight() * scale;
        Country bounds = Model.INSTANCE.getCountries()[0];
        for (int i = 0; i < hubs.length; i++) {
            Hub hub = hubs[i];
            ImageView button = (ImageView) layout.getChildAt(i + 1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            // Integer division gives buttons of 333 x 60 px: a third of the width and a tenth of
            // the height.
            assertEquals(1000 / 3, params.width);
            assertEquals(600 / 10, params.height);
            // Longitude maps linearly from the first country's min..max range onto the drawn
            // width, offset by the left band; latitude is inverted because screen y grows
            // downward, so maxLatitude lands at the top.
            double x = (1000 - drawnWidth) / 2 + drawnWidth * (hub.getLongitude() - bounds.getMinLongitude())
                    / (bounds.getMaxLongitude() - bounds.getMinLongitude());
            double y = (600 - drawnHeight) / 2 + drawnHeight * (bounds.getMaxLatitude() - hub.getLatitude())
                    / (bounds.getMaxLatitude() - bounds.getMinLatitude());
            // The button's centre, not its corner, sits on the hub's point; 2 px of tolerance
            // absorbs the rounding of the integer margins.
            assertEquals(x, params.leftMargin + params.width / 2.0, 2.0);
            assertEquals(y, params.topMargin + params.height / 2.0, 2.0);
            assertNotNull(button.getDrawable());
            button.performClick();
            // Button i must pass the very same Hub instance to the callback, so the callbacks
            // arrive in hub order.
            assertSame(hub, clicked.get(i));
        }
        // without a picture no buttons are placed
        country.setImageDrawable(null);
        ((OverviewFragment) page).createButtons(0);
        // createButtons is called directly with the picture removed, and the child count must stay
        // as it was.
        assertEquals(1 + hubs.length, layout.getChildCount());
    }

    /** A stored class, as the app would declare one. */
    public static class Stalling extends RealmObject {
        /**
         * The primary key makes id unique in the store and lets queries such as equalTo("id", 1L)
         * find a single record.
         */
        @PrimaryKey
        long id;
        String name;
        int places;

        /**
         * Realm builds instances of stored classes through a public no-argument constructor.
         */
        public Stalling() {
        }

        Stalling(long id, String name, int places) {
            this.id = id;
            this.name = name;
            this.places = places;
        }
    }

    @Test
    public void localStorageInsertsQueriesCopiesAndDeletes() {
        RealmManager db = RealmManager.INSTANCE;
        // Clearing the table inside execute gives a write transaction, so the counts below start
        // from zero.
        db.execute(() -> {
            db.getRealm().delete(Stalling.class);
            return Unit.INSTANCE;
        });
        db.insert(Arrays.<RealmObject>asList(new Stalling(1, "Station", 400), new Stalling(2, "Markt", 120)));
        // insertAndCopy returns the managed object, which is the form that deleteFromRealm later
        // needs.
        Stalling managed = db.insertAndCopy(new Stalling(3, "Kerk", 60));
        assertEquals(3, db.getRealm().where(Stalling.class).findAll().size());

        Stalling markt = db.getRealm().where(Stalling.class).equalTo("name", "Markt").findFirst();
        assertEquals(2L, markt.id);
        RealmResults<Stalling> big = db.getRealm().where(Stalling.class).equalTo("places", 400).findAll();
        // getUnmanagedList gives detached copies, so setting places to 0 on one must leave stored
        // record 1 at 400.
        List<Stalling> copies = RealmManagerKt.getUnmanagedList(big);
        copies.get(0).places = 0;
        assertEquals(400, db.getRealm().where(Stalling.class).equalTo("id", 1L).findFirst().places);

        // Deleting a managed object has to happen in a write, which the execute call supplies
        // here.
        db.execute(() -> {
            managed.deleteFromRealm();
            return Unit.INSTANCE;
        });
        // Records 1 and 2 remain, which is the count the reopened realm must show below.
        assertNull(db.getRealm().where(Stalling.class).equalTo("id", 3L).findFirst());
        db.close();
        // a closed realm is dropped from the cache, so the next call opens a usable one
        assertEquals(2, db.getRealm().where(Stalling.class).findAll().size());
    }
}
