// Stand-in for Google Play services' GoogleCloudMessaging (push service registration), which
// cannot be had here. register() hands out a locally made registration id instead of asking the
// push servers; no messages are ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * @return a registration id for the given sender ids (blocking, not on the UI thread)
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER_ID");
		return "local-" + UUID.randomUUID().toString();
	}
}
