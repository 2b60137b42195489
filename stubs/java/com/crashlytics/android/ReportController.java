// Stand-in for the crash reporter's report controller (Crashlytics), which cannot be had here.
// An uncaught exception is only written to the log; no report is stored or sent.
package com.crashlytics.android;

import android.util.Log;

import java.util.Date;

public class ReportController {

	static void handleUncaughtException(ReportController controller, Date date, Thread thread, Throwable throwable) {
		Log.e("ReportController", "Uncaught exception in thread " + (thread == null ? "?" : thread.getName()) + " at " + date, throwable);
	}
}
