/*
 * Routes every log call through one println that drops messages below the filter level and
 * prefixes the tag with the application tag. Both settings are static, shared by all callers, and
 * apply from the next call on.
 */
package com.tortanor.music.util;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

/**
 * Logging facade over android.util.Log with one application tag and a level filter.
 */
public class Log {

	private static String sApplicationTag = "";
	private static int sFilterLevel = -1;

	public static void setApplicationTag(String tag) {
		sApplicationTag = tag;
	}

	/**
	 * Messages below this android.util.Log level are dropped; -1 lets all through.
	 */
	public static void setFilterLevel(int level) {
		sFilterLevel = level;
	}

	private static void println(int level, String tag, String msg) {
		// Levels compare as android.util.Log constants, VERBOSE lowest and ERROR highest, so the
		// default -1 lets every message through.
		if (level >= sFilterLevel) {
			// A null or empty tag logs under the application tag alone; tag "net" with application
			// tag "App" logs as "App:net". String.valueOf turns a null message into "null".
			android.util.Log.println(level, tag == null || tag.length() == 0 ? sApplicationTag
					: sApplicationTag + ":" + tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		println(VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		println(DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		println(INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		println(WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		println(ERROR, tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		println(ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
	}
}
