// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker) of Google
// Play services, which cannot be had here. Records and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void setSessionTimeout(long seconds) {
	}

	public void send(Map<String, String> hit) {
	}
}
