package com.fenvito.cycletrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feeds.FeedServer;

/**
 * Starts the app as Android would, with the feeds stand-in serving src/test/resources/feeds.json on
 * the port that hubs.json names, and drives the main looper while the app's own threads work.
 */
final class AppRun {
    static final double LATITUDE = 52.2100;
    static final double LONGITUDE = 5.9690;
    private static FeedServer feeds;

    private AppRun() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (feeds == null) feeds = FeedServer.start(18080, new File("src/test/resources/feeds.json"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** Starts CycleTrackMain, gives one GPS fix near the hub and waits for the facility list. */
    static ActivityController<CycleTrackMain> launch() {
        Application app = app();
        ActivityController<CycleTrackMain> controller = Robolectric.buildActivity(CycleTrackMain.class).setup();
        idle(200);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        return controller;
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            idle(20);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
