/*
 * Shows a splash dialog with the app's package info once per process. The run mode decides whether
 * it is dismissed on the main thread two seconds later.
 */
package com.fenvito.cycletrack.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenvito.cycletrack.dialog.SplashDialog;
import com.fenvito.util.Globals;
import com.fenvito.util.activity.LumiMainActivity;
import com.fenvito.util.logging.LLog;
import com.fenvito.util.util.SleepAndWake;

/**
 * This is basically a main activity, but does not contain the onCreate
 * or onBackPressed.
 */
public abstract class CycleMainActivity extends LumiMainActivity {

	/**
	 * Static, so after the first call it stays false for every later instance in the same process,
	 * and the splash is shown only once.
	 */
	private static boolean startApp = true;

	protected void showSplash() {
		if (startApp) {
			startApp = false;
			// Stays null when the lookup fails, and the dialog is still built and shown with that
			// null.
			PackageInfo pi = null;
			try {
				pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				LLog.e("Could not get package info");
			}

			final SplashDialog dialog = new SplashDialog(this, pi);
			dialog.show();
			// Posted with a 2000 ms delay; when the run mode no longer reports running, the dialog
			// is left open.
			SleepAndWake.runInMain(() -> {
                    if (Globals.runMode.isRun()) {
                        try {
                            dialog.dismiss();
                        } catch (java.lang.IllegalArgumentException e) {
                            LLog.e(".removeSplashScreen: Can not dismiss dialog", e);
                        }
                    }
                }, 2000L, "CycleTrackMain.showSplash");
		}
	}
}
