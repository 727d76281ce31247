/*
 * Schedules Runnables on the Android main thread, on the calling thread's own Looper, or on a
 * shared ThreadPoolExecutor, and counts each request by caller name and kind of thread. Every
 * public scheduling method first records the request through incCount under usageLock, then hands
 * the Runnable to a Handler or to the pool. logPoolSize reads the same map under the same lock to
 * build a table of counts per caller.
 */
package com.fenvito.util.util;

import android.os.Handler;
import android.os.Looper;

import com.fenvito.util.logging.LLog;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SleepAndWake
{
    static private final boolean DEBUG = false;

    // Work out the number of cores
    static private int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    // Idle threads above the core count are kept alive this long
    static private int KEEP_ALIVE_TIME = 10;
    static private int MAX_THREADS = 1000;
    static private final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * No capacity is given, so this queue never refuses a task; once the core threads are busy,
     * new tasks wait here in order.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final static Object usageLock = new Object();

    private enum ThreadType
    {
        MAIN, IN_THREAD, NEW_THREAD, POOL_THREAD
    }

    /**
     * Maps a caller name to its counts per ThreadType; a type appears only after its first
     * request, so a missing entry means zero.
     */
    static private Map<String, EnumMap<ThreadType, Integer>> usage = new HashMap<>();

    /**
     * The read and the write happen inside one lock so two threads can't both read the same n; for
     * example, a second POOL_THREAD request from "Foo" turns {POOL_THREAD=1} into 2.
     */
    static private void incCount(String caller, ThreadType type)
    {
        synchronized (usageLock)
        {
            EnumMap<ThreadType, Integer> t = usage.get(caller);

            if (t == null)
            {
                t = new EnumMap<>(ThreadType.class);
                usage.put(caller, t);
            }

            Integer n = t.get(type);

            if (n == null)
                t.put(type, 1);
            else
                t.put(type, n + 1);
        }
    }

    static private ThreadPoolExecutor threadPool =
            new ThreadPoolExecutor(
                    NUMBER_OF_CORES,
                    MAX_THREADS,
                    KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT,
                    SleepAndWake.workQueue);

    public static void runInMain(Runnable r, long milliseconds, String caller)
    {
        incCount(caller, ThreadType.MAIN);
        // A fresh Handler on the main Looper lets this be called from any thread; r runs on the UI
        // thread after at least the given delay.
        new Handler(Looper.getMainLooper()).postDelayed(r, milliseconds);
    }

    public static void runInMain(long milliseconds, Runnable r)
    {
        incCount("unknownCaller", ThreadType.MAIN);
        new Handler(Looper.getMainLooper()).postDelayed(r, milliseconds);
    }

    public static void runInMain(Runnable r, long milliseconds, Class<?> caller)
    {
        incCount(caller.getSimpleName(), ThreadType.MAIN);
        new Handler(Looper.getMainLooper()).postDelayed(r, milliseconds);
    }

    public static void runInMain(Runnable r, String caller)
    {
        incCount(caller, ThreadType.MAIN);
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runInMain(Runnable r)
    {
        incCount("SleepAndWake", ThreadType.MAIN);
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runInMain(Runnable r, Class<?> caller)
    {
        incCount(caller.getSimpleName(), ThreadType.MAIN);
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runInThread(Runnable r, long milliseconds, String caller)
    {
        incCount(caller, ThreadType.IN_THREAD);
        // With no Looper on this thread, one is prepared, r is posted, and Looper.loop() runs
        // messages here, so the call doesn't return while that loop runs; otherwise r is posted
        // and the call returns at once.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
            new Handler().postDelayed(r, milliseconds);
            Looper.loop();
        }
        else
        {
            new Handler().postDelayed(r, milliseconds);
        }
    }

    public static void runInNewThread(Runnable r, String caller)
    {
        // A new thread starts only while the pool has fewer than NUMBER_OF_CORES threads; after
        // that, r waits in workQueue.
        incCount(caller, ThreadType.POOL_THREAD);
        threadPool.execute(r);
    }

    public static void runInNewThread(Runnable r)
    {
        incCount("SleepAndWake", ThreadType.POOL_THREAD);
        threadPool.execute(r);
    }

    public static void runInNewThread(Runnable r, Class<?> caller)
    {
       // Delegates so the count key is the class's simple name.
       runInNewThread(r, caller.getSimpleName());
    }

    public static void logPoolSize()
    {
        LLog.d("Number of cores = " + NUMBER_OF_CORES + ", number of threads in pool = " + threadPool.getPoolSize());

        Stringer s = new Stringer("\n");
        Set<String> keySet;

        synchronized (usageLock)
        {
            // A copy, so another thread may add a caller while it is iterated below.
            keySet = new HashSet<>(usage.keySet());
        }

        if (keySet != null)
        {
            for (String caller : keySet)
            {
                synchronized (usageLock)
                {
                    // The map is read again under the lock because incCount may change it during
                    // this loop.
                    EnumMap<ThreadType, Integer> tt = usage.get(caller);

                    if (tt != null)
                    {
                        for (ThreadType type : tt.keySet())
                        {
                            Integer n = tt.get(type);
                            // Each line passes the caller and type to Format.format with widths 80
                            // and 15, then appends the count.
                            s.append("   " + Format.format(caller, 80) + Format.format(type.toString(), 15) + " " + n);
                        }
                    }
                }
            }
        }
    }
}
