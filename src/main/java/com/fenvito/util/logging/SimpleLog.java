package com.fenvito.util.logging;

import android.content.Context;
import android.util.Log;

import com.fenvito.util.Globals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Appends lines to a log file named spec plus the type's extension, e.g. "applog.log", in the
 * app's external files folder (its internal one when there is no external storage).
 * It reports its own failures to Logcat only, since LLog writes through it.
 */
public class SimpleLog {
	/**
	 * Keyed by file name, so callers with the same spec and type share one instance and so one
	 * lock on the file.
	 */
	private static final Map<String, SimpleLog> instances = new HashMap<>();

	private final File file;

	private SimpleLog(File file) {
		this.file = file;
	}

	/**
	 * One instance per file; null when there is no application context.
	 */
	public static synchronized SimpleLog getInstance(SimpleLogType type, String spec) {
		String name = spec + type.getExtension();
		SimpleLog sl = instances.get(name);
		if (sl != null) return sl;

		Context context = Globals.getAppContext();
		// Nothing is cached then, so a call after LumiApp.onCreate still gets an instance.
		if (context == null) return null;
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is not available.
		if (dir == null) dir = context.getFilesDir();

		sl = new SimpleLog(new File(dir, name));
		instances.put(name, sl);
		return sl;
	}

	public void log(String msg) {
		log(msg, null);
	}

	/**
	 * The stack trace of tr, when given, follows the message.
	 */
	public synchronized void log(String msg, Throwable tr) {
		// The file is opened in append mode for each message, so nothing stays open between calls.
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(msg);
			if (tr != null) tr.printStackTrace(out);
		} catch (IOException e) {
			// PrintWriter hides its own write errors, so only failing to open the file lands here.
			Log.w(Globals.TAG, "Could not write to " + file, e);
		}
	}
}
