package com.fenvito.cycletrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import feeds.FeedServer;

/**
 * Starts the app in its host, Robolectric, as Android would: the feeds stand-in serves the
 * facilities file (-Dfacilities), CycleTrackApp and CycleTrackMain start with their permissions
 * granted, the shadow location manager gives one GPS fix (-Dgps=lat,lon), and the app's own threads
 * and main looper run until the feeds have loaded. Then it prints the facility list as the screen
 * shows it and saves the list page and the map page as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        File facilities = new File(System.getProperty("facilities", "stubs/feeds/facilities.json"));
        // Both can be overridden with -D. A gps value without a comma fails at gps[1].
        String[] gps = System.getProperty("gps", "52.2110,5.9685").split(",");
        // 18080 equals FeedServer.DEFAULT_PORT. start throws UncheckedIOException when the port is
        // taken.
        FeedServer feeds = FeedServer.start(18080, facilities);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted before the activity is built, so its permission checks pass from the start.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET);
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(gps[0]));
            fix.setLongitude(Double.parseDouble(gps[1]));
            fix.setTime(System.currentTimeMillis());
            // the fix is the last known location when GpsDevice starts, and reaches its listener after
            shadowOf(locationManager).simulateLocation(fix);
            // setup() takes the activity through create, start, resume and becoming visible.
            CycleTrackMain main = Robolectric.buildActivity(CycleTrackMain.class).setup().get();
            shadowOf(locationManager).simulateLocation(fix);
            // the splash dialog stays for two seconds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            ListView list = main.findViewById(R.id.stallingList);
            waitForFeeds(list);

            System.out.println("Facilities of " + CycleTrackMain.Companion.getCurrentHub().getName() + ":");
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows scrolled out of view have no child view, so the adapter builds a throwaway
                // view for them. getChildAt(i) is row i only while the list is not scrolled.
                View row = i < list.getChildCount() ? list.getChildAt(i) : adapter.getView(i, null, list);
                System.out.println("  " + String.join(" | ", texts(row, new ArrayList<>())));
            }

            ViewPager pager = main.findViewById(R.id.container);
            // The map page is saved after one more second of looper time, so the page switch has
            // been laid out and drawn.
            save(main.getWindow().getDecorView(), "target/start-list.png");
            pager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(main.getWindow().getDecorView(), "target/start-map.png");
        } finally {
            // Stopping in finally frees the port for the next run, even when the test fails.
            feeds.stop();
        }
    }

    /** Runs the main looper, frames included, until the list has rows and has not changed for two seconds. */
    private static void waitForFeeds(ListView list) throws InterruptedException {
        // After 30 seconds of wall time it gives up without failing, and the test goes on with
        // whatever the list holds.
        long end = System.currentTimeMillis() + 30000;
        // -1 makes the first reading, even an empty list, count as a change.
        int count = -1;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // idleFor advances only the looper's clock. The sleep below gives the app's own
            // threads 50 ms of real time to fetch the feeds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int now = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            if (now != count) {
                count = now;
                stableSince = System.currentTimeMillis();
            } else if (count > 0 && System.currentTimeMillis() - stableSince > 2000) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The texts of the visible TextViews of a row, in layout order. */
    private static List<String> texts(View view, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    private static void save(View view, String path) throws Exception {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must exist.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(path).getAbsolutePath());
    }
}
