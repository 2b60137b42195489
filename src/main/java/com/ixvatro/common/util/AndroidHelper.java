package com.ixvatro.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidHelper {

	/**
	 * True when the active network connection is not a WiFi connection (e.g. mobile data).
	 * False without any connection.
	 */
	public static boolean nonWIFIConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI;
	}
}
