package com.fenvito.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Application wide values, filled by LumiApp.onCreate. Before that the getters return null.
 */
public class Globals {
	/**
	 * Replaced by the application class's simple name in LumiApp.onCreate.
	 */
	public static String TAG = "Lumi";

	/**
	 * INIT until LumiApp.onCreate, RUN while the app runs, STOP once the app has terminated.
	 */
	public enum RunMode {
		INIT,
		RUN,
		STOP;

		public boolean isRun() {
			return this == RUN;
		}
	}

	/**
	 * Volatile so a change made on one thread is seen at once by all others.
	 */
	public static volatile RunMode runMode = RunMode.INIT;

	static LumiApp app;
	static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	public static LumiApp getApp() {
		return app;
	}

	/**
	 * Display metrics of the application's resources, or null without an application context.
	 */
	public static DisplayMetrics getMetrics() {
		// Read once into a local so the null check and the use see the same value.
		Context context = appContext;
		if (context == null) return null;
		return context.getResources().getDisplayMetrics();
	}
}
