package com.fenvito.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fenvito.util.activity.LumiMainActivity;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.Watchdog;

/**
 * Base of the application class. It fills Globals, starts the run mode and the watchdog, keeps
 * track of the visible activity and terminates the app when the main activity is destroyed while
 * finishing.
 */
public abstract class LumiApp extends Application {

	/**
	 * Set and cleared only from lifecycle callbacks, which run on the main thread.
	 */
	private static Activity visibleActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		// Globals is filled before start() so its log line already uses the new TAG.
		Globals.app        = this;
		Globals.appContext = getApplicationContext();
		Globals.TAG        = getClass().getSimpleName();
		start();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// a new main activity after termination (same process) runs the app again
				if (activity instanceof LumiMainActivity && Globals.runMode == Globals.RunMode.STOP) {
					// start() runs first so doRestart finds the run mode RUN and a watchdog
					// running.
					start();
					doRestart();
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Set on resume and cleared only by the activity that set it, so a late pause of
				// the previous activity does not clear the new one.
				visibleActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (visibleActivity == activity) visibleActivity = null;
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (visibleActivity == activity) visibleActivity = null;
				// only the main activity going away for good ends the app, not a configuration change
				if (activity instanceof LumiMainActivity && activity.isFinishing()) terminate();
			}
		});
	}

	/**
	 * The resumed activity, or null while none is in the foreground.
	 */
	public static Activity getVisibleActivity() {
		return visibleActivity;
	}

	private void start() {
		LLog.d("Starting " + Globals.TAG);
		Globals.runMode = Globals.RunMode.RUN;
		// Creates the watchdog thread if none runs; a second call keeps the running one.
		Watchdog.getInstance();
	}

	private void terminate() {
		// Runs at most once per start: a later destroy while stopped does nothing.
		if (!Globals.runMode.isRun()) return;
		LLog.d("Terminating " + Globals.TAG);
		// STOP is set before doTerminate so subclasses already see the app as stopped.
		Globals.runMode = Globals.RunMode.STOP;
		doTerminate();
	}

	/**
	 * Runs once when the app terminates, after the run mode has stopped. Subclasses release their
	 * own resources and then call super, which stops the watchdog.
	 */
	protected void doTerminate() {
		Watchdog.stopInstance();
	}

	/**
	 * Runs when a new main activity starts the app again after it terminated in the same process,
	 * after the run mode and the watchdog have started. Subclasses start again what their
	 * doTerminate stopped.
	 */
	protected void doRestart() {
	}
}
