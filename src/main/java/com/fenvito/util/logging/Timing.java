/*
 * Collects per-name timing figures from log(name, action) calls and has the Watchdog call
 * onWatchdogTimer every LOG_INTERVAL, which builds a summary sorted by name while the run mode is
 * active. A BEGIN/END pair adds the elapsed nanoseconds to that name's total. A RESULT call
 * measures the time since a start value the caller passes in, such as the one BEGIN returned.
 * Entries are created under logLock and never removed, and the summary reads them under the same
 * lock.
 */
package com.fenvito.util.logging;

import com.fenvito.util.Globals;
import com.fenvito.util.util.Format;
import com.fenvito.util.util.SleepAndWake;
import com.fenvito.util.util.StringUtil;
import com.fenvito.util.util.Stringer;
import com.fenvito.util.util.Watchdog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Timing implements Watchdog.Watchable {
	public  static boolean DEBUG = false;

	public enum Action {
		BEGIN,
		END,
		RESULT
	}

	/**
	 * Read only when the singleton registers with Watchdog, so later changes do not alter the
	 * period.
	 */
	public static long LOG_INTERVAL = 2 * 60 * 1000;		// in milliseconds, 2 minuten

	private static Timing instance;
	/**
	 * Set when the singleton is built; running time and percentages in the summary are measured
	 * from it.
	 */
	private static long startTime;

	/**
	 * Plain HashMap; log(name, ...) and the summary both use it under logLock.
	 */
	private static Map<String, TimeData> data;
	private static Object                logLock;

	static {
		data    = new HashMap<>();
		logLock = new Object();
	}

	private Timing() {
		super();
		startTime = System.currentTimeMillis();

		Watchdog.getInstance();
		Watchdog.addWatchable(this, LOG_INTERVAL);
	}

	public static synchronized Timing getInstance() {
		if (instance == null) instance = new Timing();
		return instance;
	}

	@Override
	public void onWatchdogTimer(long now) {
		// No summary is built unless Globals.runMode reports a run.
		if (Globals.runMode.isRun()) log();
	}

	@Override
	public void onWatchdogClose() {

	}

	/**
	 * Times are nanoseconds from System.nanoTime, while toString relates them to milliseconds of
	 * running time.
	 */
	private static class TimeData {
		final String name;

		long       timeSpent   = 0;
		long       timeResult  = 0;
		int        timesCalled = 0;
		int        timesResult = 0;
		long       timeIn      = -1;
		Set<String> threads     = new HashSet<>();
		String remark          = null;

		private TimeData(String name) {
			this.name = name;
		}

		/**
		 * Returns timeIn, the BEGIN call's nanoTime or -1 after END; BEGIN at 1,000,000 ns returns
		 * 1,000,000, and a RESULT given that value at 4,000,000 ns adds 3,000,000 to timeResult
		 * and 1 to timesResult. The remark is overwritten on every call, null included.
		 */
		public long log(Action action, long startResult, String remark) {
			threads.add(Thread.currentThread().getName() + "_" + Thread.currentThread().getId());

			long time = System.nanoTime();
			this.remark = remark;

			switch (action) {
				case BEGIN:
					timeIn = time;
					timesCalled++;
					break;
				case END:
					// An END without a pending BEGIN adds nothing, and the reset keeps a second
					// END from counting twice.
					if (timeIn >= 0) timeSpent += time - timeIn;
					timeIn = -1;
					break;
				case RESULT:
					// A start of 0 or less is ignored, which covers the shorter overloads and the
					// -1 returned after END.
					if (startResult <= 0) break;
					timesResult++;
					timeResult += time - startResult;
					break;
			}

			return timeIn;
		}

		@Override
		public String toString() {
			long              timeRunning = System.currentTimeMillis() - startTime;
			String names       = StringUtil.toString(threads.toArray(new String[threads.size()]), ",");
			String fullname    = name + "(" + names + ")";
			String header      = Format.format(fullname, 80);
			// With timesCalled 0, for example after a lone END, the average is 0.
			double timeExecute = timesCalled > 0 ? timeSpent * 1e-6 / timesCalled : 0;
			// nanoseconden naar milliseconden, maal 100 voor procenten
			double timeSpentPercentage = timeSpent * 9.999999999999999e-05 / timeRunning;


			String result;
			// Example: 3 calls totalling 30,000,000 ns give a 10 ms average, and over 60,000 ms
			// running 30,000,000 × 1e-4 / 60,000 = 0.05%.
			result = header + " => duration: " + Format.format(timeExecute, 3, 2) + "ms avg, " + Format.format(timeSpentPercentage, 2, 2) + "%, "+ Format.format(timesCalled, 4) + "x";

			// The wait part appears only after a RESULT has added time.
			if (timeResult > 0) {
				double timeWaitExecute = timeResult * 1e-6 / timesResult;
				double timeWaitPercentage = timeResult * 9.999999999999999e-05 / timeRunning;

				result += ", wait: " + Format.format(timeWaitExecute, 3, 2) + "ms avg, " + Format.format(timeWaitPercentage, 2, 2) + "%";
			}

			if (remark != null) result += ", " + remark;

			return result;
		}
	}

	public static long log(String name, Action action) { return log(name, action, 0, null); }
	public static long log(String name, Action action, long startResult) { return log(name, action, startResult, null); }
	public static long log(String name, Action action, String remark) { return log(name, action, 0, remark); }
	/**
	 * Creates the singleton, and with it the Watchdog registration, if needed; only the lookup and
	 * creation of the entry hold logLock, and the update runs after the lock is released.
	 */
	public static long log(String name, Action action, long startResult, String remark) {
		if (instance == null) getInstance();

		TimeData td;
		synchronized (logLock) {
			td = data.get(name);
			if (td == null) {
				td = new TimeData(name);
				data.put(name, td);
			}
		}

		return td.log(action, startResult, remark);
	}

	/**
	 * Lists every entry on its own indented line; the text goes to LLog.d only when DEBUG is set,
	 * while SleepAndWake.logPoolSize runs on every call.
	 */
	private static void log() {
		synchronized (logLock) {
			try {
				Stringer s = new Stringer("\n");
				List<TimeData> l = new ArrayList<>();
				l.addAll(data.values());

				// sort op naam
				Collections.sort(l, new Comparator<TimeData>() {
					@Override
					public int compare(TimeData lhs, TimeData rhs) {
						return lhs.name.compareTo(rhs.name);
					}
				});

				// wegschrijven
				for (TimeData td : l) {
					s.append("   " + td.toString());
				}

				// naar de log als DEBUG aan staat
				if (DEBUG) LLog.d("Timing: " + (System.currentTimeMillis() - startTime) / 1000 + " s\n" + s.toString());
				SleepAndWake.logPoolSize();
			} catch (ConcurrentModificationException e) {
				LLog.e("Concurrency exception", e);
			}
		}
	}
}
