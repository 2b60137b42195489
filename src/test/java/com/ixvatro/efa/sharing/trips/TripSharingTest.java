/*
 * Requests trips between two stops with TripRequest and stores the result as global value "Trips"
 * before a TripChoiceDialog is shown. The test clicks the dialog's first row and submit, and
 * requires the chosen list to equal the request's trips. The chosen trips then go to four
 * ShareableTripProvider implementations, and the test checks the type, subject and text of the
 * intent each one starts. All providers are driven the same way by share.
 */
package com.ixvatro.efa.sharing.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripSharingTest extends StandInRun {

	/** The user picks the trip in the choice dialog; each provider hands it on by e-mail, SMS, calendar and Threema. */
	@Test
	public void chosenTripIsSharedByEachProvider() throws Exception {
		Calls.setUp();
		Calls calls = new Calls();
		TripRequest request = new TripRequest(Calls.stop("1000101", "Hauptbahnhof", "München"), Calls.stop("1000104", "Hauptbahnhof", "Ingolstadt"), calls);
		request.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
		request.setCalcTime(System.currentTimeMillis(), false);
		request.start();
		calls.await();
		GlobalDataManager.getInstance().saveGlobalValue("Trips", request.getTrips());

		// A real activity built by Robolectric gives the dialog a window, and through shadowOf it
		// records the activities the providers start.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Trip> chosen = new ArrayList<Trip>();
		TripChoiceDialog dialog = new TripChoiceDialog(activity);
		dialog.setSelectionListener(new TripChoiceDialog.TripSelectionListener() {
			public void onTripsSelected(List<Trip> tripList) { chosen.addAll(tripList); }
			public void onTripSelectionCanceled() { }
		});
		dialog.show();
		// Lets the dialog build its trip rows before the first row is clicked.
		ShadowLooper.idleMainLooper();
		((LinearLayout) dialog.findViewById(com.ixvatro.common.R.id.trip_list)).getChildAt(0).performClick();
		dialog.findViewById(com.ixvatro.common.R.id.trip_choice_submit).performClick();
		// Passes only when the chosen list equals the whole result list in order.
		assertEquals(request.getTrips(), chosen);

		Trip trip = chosen.get(0);
		String dep = DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), "HH:mm"), arr = DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), "HH:mm");
		// ride holds the shared text of the leg: departure time, line and direction, an arrow,
		// arrival time and the arrival stop with its place; the SMS, calendar and last provider
		// checks reuse it.
		String ride = dep + " RE 1 Nürnberg Hauptbahnhof -> " + arr + " Hauptbahnhof, Ingolstadt\n\n";

		// For e-mail the started intent carries the real share intent under EXTRA_INTENT, which is
		// what is inspected here.
		Intent mail = share(new TripEmailProvider(), activity, chosen, true).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("Verbindung von Hauptbahnhof nach Hauptbahnhof", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(dep + " Einsteigen\nRE 1 Nürnberg Hauptbahnhof\n" + arr + " Aussteigen\nHauptbahnhof, Ingolstadt"));

		Intent sms = share(new TripSMSProvider(), activity, chosen, true);
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("Start Hauptbahnhof, München\n\n" + ride, sms.getStringExtra(Intent.EXTRA_TEXT));

		// The calendar provider's share returns false, yet it still starts an activity carrying
		// the event data.
		Intent calendar = share(new TripCalendarProvider(), activity, chosen, false);
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals("Verbindung von Hauptbahnhof nach Hauptbahnhof", calendar.getStringExtra("title"));
		// The calendar text leaves the place name out, both at the start stop and at the arrival
		// stop.
		assertEquals("Start Hauptbahnhof\n\n" + ride.replace(", Ingolstadt", ""), calendar.getStringExtra("description"));
		assertEquals(trip.getPlannedDepartureStamp(), calendar.getLongExtra("beginTime", 0));
		assertEquals(trip.getPlannedArrivalStamp(), calendar.getLongExtra("endTime", 0));

		Intent threema = share(new TripThreemaProvider(), activity, chosen, true).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ch.threema.app", threema.getPackage());
		assertTrue(threema.getStringExtra(Intent.EXTRA_TEXT).endsWith("Start Hauptbahnhof, München\n\n" + ride));
	}

	/** Shares through the provider and returns the activity intent it started. */
	private static Intent share(ShareableTripProvider p, Activity activity, List<Trip> trips, boolean reportsShared) {
		p.setContext(activity);
		p.setTrips(trips);
		assertEquals(reportsShared, p.share());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(p.getClass().getSimpleName(), started != null);
		return started;
	}
}
