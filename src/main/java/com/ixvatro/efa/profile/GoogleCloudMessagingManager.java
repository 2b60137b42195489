package com.ixvatro.efa.profile;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixvatro.common.util.AppConfig;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Registers the device with the push service (sender id from AppConfig.GCM_SenderId) and hands
 * the registration id to the EFA profile; the id is stored once the backend has taken it.
 */
public class GoogleCloudMessagingManager {

	private static final String TAG = "GoogleCloudMessagingManager";
	private static final String PROPERTY_REG_ID = "GCM.RegistrationId";

	/**
	 * Created lazily by either getInstance; whichever runs first decides whether registration
	 * starts.
	 */
	private static GoogleCloudMessagingManager instance = null;

	/**
	 * This variant never starts registration.
	 */
	public static GoogleCloudMessagingManager getInstance() {
		if (instance == null) {
			instance = new GoogleCloudMessagingManager();
		}
		return instance;
	}

	/**
	 * The first call registers with the push service unless a registration id is stored already.
	 */
	public static GoogleCloudMessagingManager getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessagingManager();
			String regId = ProfileManager.getInstance(context).getAppPreference(PROPERTY_REG_ID, "");
			// The default "" means no id is stored, so registration runs. It runs only when this
			// call creates the instance.
			if (regId.length() == 0) {
				instance.registerInBackground(context);
			}
		}
		return instance;
	}

	public void storeRegistrationId(Context context, String regId) {
		ProfileManager.getInstance(context).setAppPreference(PROPERTY_REG_ID, regId);
	}

	private void registerInBackground(final Context context) {
		// register() blocks on network I/O, so it runs on its own thread and never on the
		// caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(AppConfig.getInstance().GCM_SenderId);
					// The outcome of the backend call is only logged. Storing the id is left to
					// storeRegistrationId.
					EFAProfileManager.getInstance(context, new EFAProfileManager.EFAProfileListener() {
						@Override
						public void onResponse(JSONObject response, String requestType) {
							Log.i(TAG, requestType + " done");
						}

						@Override
						public void onError(VolleyError error, String requestType) {
							Log.e(TAG, requestType + " failed: " + error.getMessage());
						}
					}).register(regId);
				} catch (IOException e) {
					// Nothing is stored on failure, so the next fresh instance built through
					// getInstance(Context) registers again.
					Log.e(TAG, "Registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
