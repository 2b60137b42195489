/*
 * Plans a trip with realtime turned off, then hands it to a PseudoRealtimeNotifier. The test waits
 * on a latch until the notifier reports either a changed trip or one that is no longer feasible.
 * The new trip must carry RE 1's two-minute delay and the works note. The changed trip is then
 * shown in the trip, event, graphical, ODV and offline results views, and their texts are checked
 * for the times, delay, note and saved count. Calls.setUp must run first.
 */
package com.ixvatro.efa.http.request.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.ui.views.trip.TripEventView;
import com.ixvatro.efa.ui.views.trip.TripGraphicalView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.trip.OfflineTripResultsView;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PseudoRealtimeNotifierTest extends StandInRun {

	/** The caller planned München Hbf -> Ingolstadt Hbf by the timetable; the check finds RE 1's delay and the works note. */
	@Test
	public void notifierReportsTheDelayAndTheViewsShowIt() throws Exception {
		Calls.setUp();
		Context ctx = RuntimeEnvironment.getApplication();
		Calls calls = new Calls();
		TripRequest planned = new TripRequest(Calls.stop("1000101", "Hauptbahnhof", "München"), Calls.stop("1000104", "Hauptbahnhof", "Ingolstadt"), calls);
		// The base URL comes from the "Efa1" entry of the configuration that Calls.setUp
		// installed.
		planned.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
		// With realtime off, the planned trip's departure equals its planned departure, as checked
		// below; this is what lets the notifier find a difference.
		planned.setUseRealtime(false);
		planned.setCalcTime(System.currentTimeMillis(), false);
		planned.start();
		calls.await();
		assertEquals(1, planned.getTrips().size());
		final Trip mine = planned.getTrips().get(0);
		assertEquals(mine.getPartialTrip(0).getPlannedDepartureStamp(), mine.getPartialTrip(0).getDepartureStamp());

		final CountDownLatch done = new CountDownLatch(1);
		// Index 0 holds the new trip and index 1 the old one. onTripNotFeasibleAnymore releases
		// the latch but leaves both null, so the check below fails in that case.
		final Trip[] changed = new Trip[2];
		PseudoRealtimeNotifier notifier = new PseudoRealtimeNotifier(ctx, mine.getOrigin(), mine.getDestination(),
				mine.getPlannedDepartureStamp(), false, mine, new PseudoRealtimeNotifier.IRealtimeNotifierListener() {
					public void onRealtimeChanged(Trip newTrip, Trip oldTrip) { changed[0] = newTrip; changed[1] = oldTrip; done.countDown(); }
					public void onTripNotFeasibleAnymore(Trip trip) { done.countDown(); }
				});
		notifier.startChecking(0, false);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Stopped as soon as the first report arrives, so no further check runs during the
		// assertions.
		notifier.stopChecking();
		assertTrue(changed[0] != null && changed[1] == mine);
		PartialTrip leg = changed[0].getPartialTrip(0);
		assertEquals("RE 1", leg.getLineName());
		// 2 * 60000 = 120000 ms: RE 1 leaves two minutes late.
		assertEquals(2 * 60000, leg.getDepartureStamp() - leg.getPlannedDepartureStamp());
		assertEquals("Bauarbeiten zwischen Ingolstadt und Kelheim", leg.getNotes().get(0).getHeader());

		// the trip views show the new times, the delay and the note
		TripView tv = new TripView(ctx);
		tv.setTrip(changed[0]);
		String dep = DateTimeHelper.getTimeString(leg.getDepartureStamp(), "HH:mm"), arr = DateTimeHelper.getTimeString(leg.getArrivalStamp(), "HH:mm");
		String shown = AppRun.texts(tv);
		// Departure and arrival each appear with "+2" for the delay, followed by the 50-minute
		// duration.
		assertTrue(shown, shown.contains(dep + "\n+2\n" + arr + "\n+2\n(50 min)\n"));
		assertTrue(shown, shown.contains("Es liegen Hinweise vor"));
		StringBuilder events = new StringBuilder();
		for (TripEventView ev : TripEventView.generateFromTrip(ctx, changed[0]))
			events.append(AppRun.texts(ev)).append("|");
		// The event views also show the timetable time after "Planmäßig", next to the realtime
		// departure.
		String sched = DateTimeHelper.getTimeString(leg.getPlannedDepartureStamp(), "HH:mm");
		assertTrue(events.toString(), events.toString().contains(dep + "\n") && events.toString().contains("Planmäßig " + sched)
				&& events.toString().contains("Bauarbeiten zwischen Ingolstadt und Kelheim") && events.toString().contains("Einsteigen"));
		TripGraphicalView gv = new TripGraphicalView(ctx);
		// The scale is set before the trip and before refreshView, which draws the view.
		gv.setPixelsPerMinute(4);
		gv.setTrip(changed[0]);
		gv.refreshView();
		assertEquals("RE \nNürnberg Hauptbahnhof\n", AppRun.texts(gv));
		OdvView ov = new OdvView(ctx);
		ov.setOdv(changed[0].getOrigin());
		assertEquals("Hauptbahnhof\nHauptbahnhof, München\nMünchen\n", AppRun.texts(ov));
		ArrayList<Trip> saved = new ArrayList<Trip>();
		saved.add(changed[0]);
		OfflineTripResultsView otv = new OfflineTripResultsView(ctx);
		// The saved list holds one trip, so the header reads "1 Verbindungen".
		otv.setOfflineTrip(new OfflineTripResultsManager.OfflineTripResults(mine.getOrigin(), mine.getDestination(), saved, System.currentTimeMillis()));
		assertTrue(AppRun.texts(otv), AppRun.texts(otv).startsWith("Hauptbahnhof\nMünchen\nHauptbahnhof\nIngolstadt\n1 Verbindungen, gespeichert am "));
	}
}
