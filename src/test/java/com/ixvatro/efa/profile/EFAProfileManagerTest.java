/*
 * Registers a profile with EFAProfileManager over Volley against the local server, whose real port
 * is written into the config. It then refreshes the lines, starts monitoring one line, stops
 * monitoring it again, and checks the callbacks and the stored preferences after each step. Each
 * step waits with waitFor, which drives the main looper because Volley delivers its responses
 * there. Order matters: registration comes first, refreshLines fills the notification line map
 * before startMonitoringLine, and the line is monitored before stopMonitoringLine.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EFAProfileManagerTest extends StandInRun {

	/** Volley answers on the main looper. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Runs up to 400 rounds of idling the main looper and sleeping 50 ms, about 20 s in all;
		// the final assert fails the test if the condition is still false.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** Registration with a device token, then a line monitored for push notes and given up again. */
	@Test
	public void profileIsRegisteredAndMonitorsALine() throws Exception {
		Calls.setUp();
		// Points the profile service at the local server on the port it actually bound.
		AppConfig.getInstance().EfaConfigs.get("Efa1").EFAProfile_BaseUrl = "http://127.0.0.1:" + server.port() + "/efaprofile/";
		final List<String> events = new ArrayList<String>();
		EFAProfileManager manager = EFAProfileManager.getInstance(RuntimeEnvironment.getApplication(), new EFAProfileManager.EFAProfileListener() {
			// Records the request type and ProfileID; optInt gives 0 when the field is missing,
			// and the first event is expected to read the type followed by 101.
			public void onResponse(JSONObject response, String requestType) { events.add(requestType + " " + response.optInt("ProfileID")); }
			public void onError(VolleyError error, String requestType) { events.add("error " + requestType); }
		});
		manager.register("device-4711");
		waitFor(() -> !events.isEmpty());
		assertEquals(EFAProfileManager.REQUEST_TYPE_SEND_DEVICE_TOKEN + " 101", events.get(0));
		// REGISTRATION_COMPLETED serves as both the preference key and its expected value.
		assertEquals(EFAProfileManager.REGISTRATION_COMPLETED, ProfileManager.getInstance().getAppPreference(EFAProfileManager.REGISTRATION_COMPLETED));
		assertTrue(ProfileManager.getInstance().getAppPreference(EFAProfileManager.PROFILE_EFA_USER).contains("device-4711"));

		// the host learns the lines (line finder), which also sets up the lines open for notifications
		GlobalDataManager.getInstance().refreshLines();
		// The notification line map is null until the refreshed lines have arrived.
		waitFor(() -> ProfileManager.getInstance().getNotificationLines() != null);
		// Takes the second line, which must start out unmonitored (FALSE).
		final Line rb16 = GlobalDataManager.getInstance().getLines().get(1);
		assertEquals(Boolean.FALSE, ProfileManager.getInstance().getNotificationLines().get(rb16));
		final List<String> results = new ArrayList<String>();
		EFAProfileManager.PushNotificationLineSelectionListener listener = new EFAProfileManager.PushNotificationLineSelectionListener() {
			public void onResponse(boolean isSuccessfull, Line ln) { results.add("ok " + isSuccessfull); }
			public void onError(HttpResponse response, Line ln) { results.add("error"); }
		};
		manager.startMonitoringLine(rb16, listener);
		// Each listener callback appends one entry, so the list size counts finished monitoring
		// requests.
		waitFor(() -> results.size() == 1);
		assertEquals("ok true", results.get(0));
		// a successful change synchronises: the server's services mark the line as monitored
		waitFor(() -> Boolean.TRUE.equals(ProfileManager.getInstance().getNotificationLines().get(rb16)));
		assertEquals("bay:92016", manager.getMonitoredServices().get(0).serviceId);

		manager.stopMonitoringLine(rb16, listener);
		waitFor(() -> results.size() == 2);
		assertEquals("ok true", results.get(1));
		waitFor(() -> Boolean.FALSE.equals(ProfileManager.getInstance().getNotificationLines().get(rb16)));
		// After the stop, the stored monitored-services preference is gone (null).
		assertEquals(null, ProfileManager.getInstance().getAppPreference(EFAProfileManager.PROFILE_EFA_MONITORED_SERVICES));
	}
}
