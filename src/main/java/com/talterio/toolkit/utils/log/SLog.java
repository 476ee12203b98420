/*
 * Sends log lines to Android Log under tag "SLog".
 */
package com.talterio.toolkit.utils.log;

import android.util.Log;

/**
 * Plain logger behind L.LLog. The non-F methods print only when DEBUG is true; SHOW_LINE prefixes
 * each line with the caller's file and line.
 */
public final class SLog {
	public static boolean DEBUG = false;
	public static boolean SHOW_LINE = false;

	private static final String TAG = "SLog";

	private SLog() {
	}

	private static String format(String msg) {
		if (!SHOW_LINE) {
			return msg;
		}
		// Builds a Throwable per line just to read the stack, only when SHOW_LINE is on.
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			String cls = e.getClassName();
			if (!cls.equals(SLog.class.getName()) && !cls.startsWith(L.class.getName())) {
				return "(" + e.getFileName() + ":" + e.getLineNumber() + ") " + msg;
			}
		}
		// Falls back to the bare message when every frame belongs to the logger.
		return msg;
	}

	public static void logD(String msg) {
		if (DEBUG) {
			logDF(msg);
		}
	}

	public static void logDF(String msg) {
		// The F variants print whatever DEBUG is.
		Log.d(TAG, format(msg));
	}

	public static void logE(String msg) {
		if (DEBUG) {
			logEF(msg);
		}
	}

	public static void logEF(String msg) {
		Log.e(TAG, format(msg));
	}

	public static void logI(String msg) {
		if (DEBUG) {
			logIF(msg);
		}
	}

	public static void logIF(String msg) {
		Log.i(TAG, format(msg));
	}

	public static void logW(String msg) {
		if (DEBUG) {
			logWF(msg);
		}
	}

	public static void logWF(String msg) {
		Log.w(TAG, format(msg));
	}
}
