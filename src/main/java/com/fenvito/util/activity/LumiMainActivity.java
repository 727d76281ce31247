package com.fenvito.util.activity;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvito.util.logging.LLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's main activity. When it starts it asks for the permissions set with
 * setPermissions that are not yet granted. Once the required ones are granted, init is done:
 * startActivity() builds the screen and the InitListeners are called.
 */
public abstract class LumiMainActivity extends AppCompatActivity {

	public interface InitListener {
		void onInit();
	}

	/**
	 * Tells this class's permission result apart from other requests the activity makes.
	 */
	private static final int PERMISSION_REQUEST = 1;

	/**
	 * Static and empty by default: with no permissions set, nothing is asked and init is done on
	 * the first start.
	 */
	private static String[]  permissions = new String[0];
	private static boolean[] required    = new boolean[0];
	/**
	 * When set, init is done even if a required permission is refused.
	 */
	private static boolean   initWhenRefused;
	/**
	 * When set, the activity finishes when a required permission is refused.
	 */
	private static boolean   exitWhenRefused;

	/**
	 * Static so it outlives a recreated activity; volatile so isInitDone on other threads sees it.
	 */
	private static volatile boolean initDone = false;
	private static final List<InitListener> initListeners = new ArrayList<>();

	/**
	 * Per activity instance, so a recreated activity builds its screen again.
	 */
	private boolean permissionsChecked = false;

	/**
	 * required[i] tells whether init has to wait until permissions[i] is granted.
	 */
	public static void setPermissions(String[] permissions, boolean[] required, boolean initWhenRefused, boolean exitWhenRefused) {
		LumiMainActivity.permissions     = permissions;
		LumiMainActivity.required        = required;
		LumiMainActivity.initWhenRefused = initWhenRefused;
		LumiMainActivity.exitWhenRefused = exitWhenRefused;
	}

	/**
	 * Whether the app asks for this permission (it is among those set with setPermissions).
	 */
	public static boolean isRequestedPermission(String permission) {
		return Arrays.asList(permissions).contains(permission);
	}

	public static boolean isInitDone() {
		return initDone;
	}

	/**
	 * The listener is called once, when init is done; at once when it already is.
	 */
	public static void addInitListener(InitListener listener) {
		// initDone is checked under the same lock completeInit sets it under, so a listener is
		// either queued or called here, never both or neither.
		synchronized (initListeners) {
			if (!initDone) {
				initListeners.add(listener);
				return;
			}
		}
		// Called outside the lock so a slow listener cannot hold up completeInit or other callers.
		listener.onInit();
	}

	/**
	 * Runs when init is done, after the subclass's onCreate has set its content view.
	 */
	protected void startActivity() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart follows onCreate, so the subclass has set its content view by now
		if (permissionsChecked) return;
		// Set before checking so the check runs once per activity instance, not again after a stop
		// and restart.
		permissionsChecked = true;

		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
		}
		if (missing.isEmpty()) {
			completeInit();
		} else {
			LLog.d("Requesting permissions " + missing);
			// The answer arrives in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST) return;

		// Only required permissions are checked again; a refused optional one does not hold up
		// init.
		if (requiredGranted() || initWhenRefused) {
			completeInit();
		} else {
			LLog.w("Required permission refused");
			// Without exitWhenRefused the activity stays open, with no screen built and init not
			// done.
			if (exitWhenRefused) finish();
		}
	}

	@Override
	protected void onDestroy() {
		// the app ends with its main activity; a later start asks and inits again
		if (isFinishing()) initDone = false;
		super.onDestroy();
	}

	private boolean requiredGranted() {
		for (int i = 0; i < permissions.length; i++) {
			// A permission beyond the end of required counts as not required.
			if (i < required.length && required[i] && ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	private void completeInit() {
		LLog.d("Init done");
		final List<InitListener> listeners;
		synchronized (initListeners) {
			// On a recreated activity init runs again, but the list is empty by then, so each
			// listener is called only once.
			initDone = true;
			listeners = new ArrayList<>(initListeners);
			initListeners.clear();
		}
		// The screen is built before the listeners run, so they can rely on it.
		startActivity();
		for (InitListener listener : listeners) {
			listener.onInit();
		}
	}
}
