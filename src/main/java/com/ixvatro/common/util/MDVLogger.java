package com.ixvatro.common.util;

import android.util.Log;

/**
 * Logging front end for the app. Only messages whose level is at least LOG_LEVEL are written
 * (0 verbose, 1 debug, 2 info, 3 warning, 4 error).
 */
public class MDVLogger {

	public static int LOG_LEVEL = 4;

	public static void v(String tag, String msg) {
		if (LOG_LEVEL <= 0)
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (LOG_LEVEL <= 1)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (LOG_LEVEL <= 2)
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (LOG_LEVEL <= 3)
			Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= 3)
			Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		if (LOG_LEVEL <= 4)
			Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= 4)
			Log.e(tag, String.valueOf(msg), tr);
	}
}
