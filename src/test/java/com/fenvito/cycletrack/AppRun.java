package com.fenvito.cycletrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import feeds.FeedServer;

/**
 * Starts the app as Android would, with the feeds stand-in serving src/test/resources/feeds.json on
 * the port that hubs.json names, and drives the main looper while the app's own threads work.
 * The server reads a copy of the data (target/feeds-run.json) that tests may rewrite with feeds().
 */
final class AppRun {
    static final double LATITUDE = 52.2100;
    static final double LONGITUDE = 5.9690;
    static final File FEEDS = new File("src/test/resources/feeds.json");
    private static final File RUN_FEEDS = new File("target/feeds-run.json");
    private static FeedServer feeds;
    /**
     * Stamp of the last simulated fix in ms. It only grows, so fixes stay 2 s apart even when the
     * wall clock has hardly moved between calls.
     */
    private static long lastFix;

    private AppRun() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The server is started on the first call and reused by every later call in this JVM.
        if (feeds == null) feeds = startFeeds();
        // Granted on every call, because Robolectric gives each test a fresh application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** Starts CycleTrackMain, gives one GPS fix near the hub and waits for the facility list. */
    static ActivityController<CycleTrackMain> launch() {
        app();
        ActivityController<CycleTrackMain> controller = Robolectric.buildActivity(CycleTrackMain.class).setup();
        // Gives the app's own threads 200 ms to work before the first fix, with the main looper
        // drained before and after.
        idle(200);
        fix(LATITUDE, LONGITUDE);
        return controller;
    }

    /** Gives the shadow location manager a GPS fix, each one stamped at least 2 s after the last
     *  (it drops fixes closer together than the app's 1 s interval). */
    static void fix(double latitude, double longitude) {
        fix(latitude, longitude, Double.NaN);
    }

    /** A fix with an altitude, unless that is NaN. */
    static void fix(double latitude, double longitude, double altitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        if (!Double.isNaN(altitude)) fix.setAltitude(altitude);
        // Example: last fix 10 000 and clock 10 500 gives 12 000. A stamp is never earlier than
        // the wall clock.
        lastFix = Math.max(System.currentTimeMillis(), lastFix + 2000);
        fix.setTime(lastFix);
        // Elapsed realtime comes from the same stamp in ns, so both clocks move in the same 2 s
        // steps.
        fix.setElapsedRealtimeNanos(lastFix * 1000000L);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(50);
    }

    /** Serves this data from now on (the server reads it on every request); null restores feeds.json. */
    static void feeds(String json) {
        try {
            if (json == null) Files.copy(FEEDS.toPath(), RUN_FEEDS.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else Files.write(RUN_FEEDS.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static FeedServer startFeeds() {
        feeds(null);
        // The port must be the one hubs.json names. The server only ever reads the copy, so
        // feeds.json itself is never changed.
        return FeedServer.start(18080, RUN_FEEDS);
    }

    /** Runs the main looper, frames included, until the condition holds, failing after 20 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idleFor advances the looper clock, so delayed posts and frames run as well as due
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that turns true on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            idle(20);
        }
    }

    /**
     * Drains the main looper, sleeps in real time so background threads can post results, then
     * drains again to run what they posted.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
