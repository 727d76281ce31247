/*
 * Runs one background thread that sleeps until the earliest registered entry is due, collects the
 * due entries under the entries lock and then calls them outside it. getInstance creates the
 * instance lazily. addWatchable registers an entry and wakes the thread so it recomputes its wait.
 * stopInstance detaches the instance, ends its loop and closes every entry, after which a later
 * getInstance or addWatchable starts a fresh thread with no entries.
 */
package com.fenvito.util.util;

import com.fenvito.util.logging.LLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Timer thread that calls every registered Watchable at its own interval, from getInstance() until
 * stopInstance(), which LumiApp calls when the app terminates.
 */
public class Watchdog {

    public interface Watchable {
        void onWatchdogTimer(long now);

        void onWatchdogClose();
    }

    /**
     * next is the absolute time in milliseconds of the next call, moved forward by the run loop.
     */
    private static class Entry {
        final Watchable watchable;
        final long interval;
        long next;

        Entry(Watchable watchable, long interval, long next) {
            this.watchable = watchable;
            this.interval = interval;
            this.next = next;
        }
    }

    private static Watchdog instance;
    /**
     * Guards instance, so concurrent getInstance and stopInstance calls agree on one Watchdog.
     */
    private static final Object lock = new Object();

    private final List<Entry> entries = new ArrayList<>();
    private final Thread thread;
    private volatile boolean running = true;

    private Watchdog() {
        thread = new Thread(this::run, "Watchdog");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public static Watchdog getInstance() {
        synchronized (lock) {
            if (instance == null) instance = new Watchdog();
            return instance;
        }
    }

    public static boolean isRunning() {
        synchronized (lock) {
            return instance != null && instance.running;
        }
    }

    /**
     * The first call comes one interval (in milliseconds) after registering.
     */
    public static void addWatchable(Watchable watchable, long interval) {
        final Watchdog watchdog = getInstance();
        synchronized (watchdog.entries) {
            watchdog.entries.add(new Entry(watchable, interval, System.currentTimeMillis() + interval));
            // Wakes a waiting run loop so its wait time takes the new entry into account.
            watchdog.entries.notifyAll();
        }
    }

    /**
     * Stops the timer thread and tells every watchable it is closed.
     */
    public static void stopInstance() {
        final Watchdog watchdog;
        synchronized (lock) {
            watchdog = instance;
            // Cleared first, so later calls create a new watchdog instead of using this stopping
            // one.
            instance = null;
        }
        if (watchdog == null) return;

        watchdog.running = false;
        watchdog.thread.interrupt();

        final List<Entry> closing;
        synchronized (watchdog.entries) {
            // Copied and cleared under the lock, then closed outside it, so onWatchdogClose runs
            // without holding the entries lock.
            closing = new ArrayList<>(watchdog.entries);
            watchdog.entries.clear();
        }
        for (Entry entry : closing) {
            entry.watchable.onWatchdogClose();
        }
    }

    private void run() {
        while (running) {
            final List<Entry> due = new ArrayList<>();
            try {
                synchronized (entries) {
                    long now = System.currentTimeMillis();
                    // Stays Long.MAX_VALUE only with no entries; the loop then waits until
                    // addWatchable notifies.
                    long wait = Long.MAX_VALUE;
                    for (Entry entry : entries) {
                        // Example: interval 1000, next 5000, now 5300: due, next becomes max(6000,
                        // 5301) = 6000, wait 700.
                        if (entry.next <= now) {
                            due.add(entry);
                            // a late timer is not called again to catch up
                            entry.next = Math.max(entry.next + entry.interval, now + 1);
                        }
                        // Every next is now past now, so wait is at least 1 and never the 0 that
                        // wait() treats as forever.
                        wait = Math.min(wait, entry.next - now);
                    }
                    if (due.isEmpty()) {
                        if (wait == Long.MAX_VALUE) entries.wait();
                        else entries.wait(wait);
                    }
                }
            } catch (InterruptedException e) {
                // stopInstance interrupts a waiting thread, which ends the loop here.
                break;
            }

            // All entries due in one pass get the same time.
            final long now = System.currentTimeMillis();
            for (Entry entry : due) {
                // Stops calling the remaining due entries once stopInstance has run.
                if (!running) break;
                try {
                    entry.watchable.onWatchdogTimer(now);
                } catch (RuntimeException e) {
                    LLog.e("Watchable failed", e);
                }
            }
        }
    }
}
