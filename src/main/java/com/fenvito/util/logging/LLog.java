/*
 * Sends app log messages to Android's Log and, when DEBUG is on and external-storage write
 * permission has been both requested and granted, also appends them to a SimpleLog file. The short
 * overloads put a caller prefix from getMethod in front of the text, and the shared static mode
 * sets its format. Each level goes through save, which drops a message already seen when the
 * caller asks for unique logging, using the shared history list. A dropped message reaches neither
 * output, except with w, which always reaches Log.
 */
package com.fenvito.util.logging;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.fenvito.util.Globals;
import com.fenvito.util.activity.LumiMainActivity;
import com.fenvito.util.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class LLog {
	private static final String 	SPEC = "applog";
	/**
	 * When false, save skips the file write and only does the duplicate check.
	 */
	public static final boolean 	DEBUG = true;

	/**
	 * Holds the messages logged with the unique flag, oldest first; save guards it by
	 * synchronizing on the list itself.
	 */
	public static List<String> history = new ArrayList<>();

	public enum Mode {
		NORMAL,
		VERBOSE,
		SHORT
	}

	/**
	 * VERBOSE names a frame by its full class name, NORMAL by its source file name without
	 * ".java", and SHORT leaves the prefix out.
	 */
	public static Mode mode = Mode.NORMAL;


	public static String getMethod(int level) {
		if (mode == Mode.SHORT) return "";
		String file = "";
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();

		StringBuilder out = new StringBuilder();
		// One frame is described only if index level exists and is not native; otherwise every
		// non-native frame is described.
		if (stack.length >= (level + 1) && !stack[level].isNativeMethod()) {
			switch (mode) {
				case VERBOSE:
					file = stack[level].getClassName();
					break;
				case NORMAL:
					// getFileName returns null when no debug info is present
					file = String.valueOf(stack[level].getFileName()).replace(".java", "");
					break;
			}
			int    line = stack[level].getLineNumber();
			String meth = stack[level].getMethodName();

			if (out.length() > 0) out.append('/');
			out.append(file + "." + meth + "(" + line + "):");
		}
		else {
			// te weinig niveaus of native methode: alle niet-native frames loggen
			for (int i = 0; i < stack.length; i++) {
				StackTraceElement element = stack[i];
				if (element.isNativeMethod()) continue;

				switch (mode) {
					case VERBOSE:
						file = element.getClassName();
						break;
					case NORMAL:
						file = String.valueOf(element.getFileName()).replace(".java", "");
						break;
				}
				int line = element.getLineNumber();
				String meth = element.getMethodName();
				if (out.length() > 0) out.append('/');
				// Frames are joined with '/', as in "A.x(10):/B.y(20):".
				out.append(file + "." + meth + "(" + line + "):");
			}
		}

		return out.toString();
	}

	public static String getMethod() {
		return getMethod(4);
	}

	/**
	 * Returns false only when unique is set and msg is already in history, and callers then skip
	 * Log; every other path returns true, including a missing permission, context or log file.
	 */
	private static boolean save(char soort, String tag, String msg, Throwable tr, boolean unique) {
		if (unique) {
			synchronized (history) {
				if (history.contains(msg)) return false;
				history.add(msg);
				// Keeps at most 1000 entries by dropping the oldest, so a message can pass again
				// after 1000 newer unique ones.
				if (history.size() > 1000) history.remove(0);
			}
		}

		if (DEBUG) {
			// The file is written only once LumiMainActivity has requested the permission and it
			// is actually granted.
			if (!LumiMainActivity.isRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) return true;   // nog geen permissie, dus klaar
			Context context = Globals.getAppContext();
			if (context == null) return true;   // we hebben geen context, dus klaar
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return true;

			SimpleLog sl = SimpleLog.getInstance(SimpleLogType.LOG, SPEC);
			if (sl == null) return true;   // geen logbestand, dus klaar

			// Each line is "timestamp;level letter;tag;message".
			if (tr != null) sl.log(TimeUtil.formatMilli() + ";" + soort + ";" + tag + ";" + msg, tr);
			else sl.log(TimeUtil.formatMilli() + ";" + soort + ";" + tag + ";" + msg);
		}
		return true;
	}

	public static void v(String msg, Throwable tr)   {                   v(Globals.TAG,    getMethod(4) + " " + msg, tr, false); }
	public static void v(String msg)                 {                   v(Globals.TAG,    getMethod(4) + " " + msg, null, false); }
	/**
	 * With historical set, a repeated message is not sent to Log either.
	 */
	public static void v(String tag, String msg, Throwable tr, boolean historical) {
		if (save('v', tag, msg, tr, historical)) Log.v(tag, msg, tr);
	}
	public static void v(String tag, String msg)     {                   v(tag,            msg, null, false); }

	public static void w(String tag, String msg, Throwable tr, boolean historical) {
		// The result of save is ignored, so a repeated warning still reaches Log and only the file
		// write is skipped.
		save('w', tag, msg, tr, historical);
		Log.w(tag, msg, tr);
	}
	public static void w(String tag, String msg)     {                   w(tag,            msg, null, false); }
	public static void w(String msg)                 {                   w(Globals.TAG,    getMethod(4) + " " + msg, null, false);	}

	public static String d(String tag, String msg, Throwable tr, boolean historical) {
		if (save('d', tag, msg, tr, historical)) Log.d(tag, msg, tr);
		return msg;
	}
	/**
	 * Returns the bare msg, without the logged caller prefix.
	 */
	public static String d(String msg)               { d(Globals.TAG,    getMethod(4) + " " + msg, null, false); return msg; }
	public static String d(String msg, boolean historical) { d(Globals.TAG,    getMethod(4) + " " + msg, null, historical); return msg; }

	/**
	 * Returns the prefixed text that was logged, or "" without logging when there is no app
	 * context.
	 */
	public static String d(@StringRes int id) {
		Context context = Globals.getAppContext();
		if (context == null) return "";

		return d(Globals.TAG, getMethod(4) + " " + context.getText(id), null, false);
	}

	public static String d(String msg, Throwable tr) { d(Globals.TAG, getMethod(4) + " " + msg, tr, false); return msg; }
	public static String d(String tag, String msg)    {                   return d(tag, msg, null, false); }
	public static String d(String tag, String msg, boolean historical)     {                   return d(tag, msg, null, historical); }

	public static void i(String tag, String msg, Throwable tr, boolean historical) {
		if (save('i', tag, msg, tr, historical)) Log.i(tag, msg, tr);
	}
	public static void i(String tag, String msg)     {                   i(tag, msg, null, false); }
	public static void i(String msg)                 {                   i(Globals.TAG,    getMethod(4) + " " + msg, null, false); }

	public static void e(String tag, String msg, Throwable tr, boolean historical) {
		if (save('e', tag, msg, tr, historical)) Log.e(tag, msg, tr);
	}

	public static void e(String msg, Throwable tr)   {      e(Globals.TAG,    getMethod(4) + " " + msg, tr, false); }
	public static void e(String msg)                 { e(Globals.TAG,    getMethod(4) + " " + msg, null, false); }
	public static void e(String msg, boolean historical){ e(Globals.TAG,    getMethod(4) + " " + msg, null, historical); }
	public static void e(String tag, String msg)     {                         e(tag, msg, null, false);  }

}
