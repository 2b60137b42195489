/*
 * Plans a cycle trip with one via point through TripRequestPoolBfR against the server started by
 * StandInServer.startAsProxy. It checks the leg durations that follow from the profile speed and
 * the stop time at the via. It also checks that writing the trip with TripResponseCreator and
 * parsing it back with TripResponseHandler gives the same trip. Two more tests run an
 * elevation-profile command, once for the planned trip's session and once for an unknown session
 * that ends in a 404. setUp sets up the profile manager, then the app config, then the speed
 * preference, so the pool's request carries cycleSpeed=20; tearDown stops the server after each
 * test.
 */
package com.ixvatro.efa.http.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.bayernnetz.TripRequestPoolBfR;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.controllers.routing.ITripRequestListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripRequestTest {

	/**
	 * Created anew in setUp for each test; its requests list records what the app sent, and the
	 * first test reads its first entry.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// as BayernnetzFuerRadlerApp / CycleCommonApp.onCreate
		ProfileManager.getInstance(RuntimeEnvironment.getApplication(), false);
		AppConfig.init(new BfRAppConfig());
		// commit writes the preference synchronously, so it is in place before planTrip builds its
		// request; the leg duration check below is derived from this 20 km/h.
		ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString("cycleSpeed", "20").commit();
		server = StandInServer.startAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Neuburg -> (map point at Ingolstadt, 5 min stop) -> Regensburg, through the app's request pool. */
	private Trip planTrip() throws InterruptedException {
		// The latch is released by whichever of onNewTripsCalculated or onError comes first; the
		// list and the one-slot array are holders that the anonymous listener can write to,
		// because captured locals must be final.
		final CountDownLatch done = new CountDownLatch(1);
		final List<Trip> result = new ArrayList<Trip>();
		final String[] error = new String[1];
		TripRequestPoolBfR pool = new TripRequestPoolBfR(new ITripRequestListener() {
			public void onError(String message) { error[0] = "error: " + message; done.countDown(); }
			public void onTripCalculationStarted() { }
			public void onNewTripsCalculated(List<Trip> trips) { result.addAll(trips); done.countDown(); }
			public void onRequestStarted(long id, Odv from, Odv to) { }
		});
		// The last argument is the stay in milliseconds: 0 at origin and destination, 5 * 60000 =
		// 300000 at the via.
		pool.addStop(stop("1000105", "Bahnhof", "Neuburg a.d.Donau"), 107, 0);
		// The via is given by coordinates, and the first test expects it back as the first partial
		// trip's destination.
		pool.addStop(new Odv(4458723, 759153), 107, 5 * 60000);
		pool.addStop(stop("1000108", "Hauptbahnhof", "Regensburg"), 107, 0);
		pool.request(new HashMap<String, String>());
		// Fails instead of hanging if no callback comes within 20 s; after that, no error and
		// exactly one trip are required.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNull(error[0]);
		assertEquals(1, result.size());
		return result.get(0);
	}

	private static Odv stop(String id, String name, String place) {
		Odv o = new Odv();
		o.setType(Odv.TYPE_ODV_STOP);
		o.setID(id);
		o.setName(name);
		o.setPlaceName(place);
		return o;
	}

	@Test
	public void tripIsWrittenAndReadBackUnchanged() throws Exception {
		Trip trip = planTrip();
		// The via splits the trip into origin-to-via and via-to-destination, and getViaIndices
		// reports the via at index 1.
		assertEquals(2, trip.getPartialTripCount());
		PartialTrip first = trip.getPartialTrip(0), second = trip.getPartialTrip(1);
		assertTrue(trip.isCycleTrip());
		assertEquals("Neuburg a.d.Donau", trip.getOrigin().getPlaceName());
		assertEquals("Regensburg", trip.getDestination().getPlaceName());
		assertEquals(4458723, first.getDestination().getCoordX(), 0.5);
		assertEquals(Integer.valueOf(1), trip.getViaIndices().get(0));
		// 20 km/h from the profile, 5 minutes at the via
		float metres = 0;
		for (TurnInstruction ti : first.getTurnInstructions())
			metres += ti.getDistance();
		// The summed turn-instruction distances must agree with the route's estimated length to
		// within 5 m.
		assertEquals(metres, first.getRoute().estimateLength(), 5);
		// 20 km/h is 20000 / 60 ≈ 333.3 m per minute, so for example 5000 m rounds to 15 minutes;
		// this must equal the first leg's arrival minus departure, cut to whole minutes by integer
		// division.
		assertEquals(Math.round(metres / (20000 / 60f)), (first.getPlannedArrivalStamp() - first.getPlannedDepartureStamp()) / 60000);
		// The gap between the two legs is exactly the 5-minute stay passed to addStop for the via.
		assertEquals(5, (second.getPlannedDepartureStamp() - first.getPlannedArrivalStamp()) / 60000);
		assertTrue(server.requests.get(0).contains("cycleSpeed=20"));

		// The XML is parsed back from ISO-8859-1 bytes into a fresh list; describe compares leg by
		// leg, so any field lost or altered shows up as a string difference.
		String xml = new TripResponseCreator(trip).toXml().toString();
		ArrayList<Trip> again = new ArrayList<Trip>();
		HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(again));
		assertEquals(1, again.size());
		assertEquals(describe(trip), describe(again.get(0)));
	}

	@Test
	public void elevationProfileComesFromTheTripsSession() throws Exception {
		Trip trip = planTrip();
		// The command is keyed by the planned trip's session id, request id and result index, so
		// it needs a trip from planTrip first.
		TripRequestCommandElevationProfile command = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(), trip.getResultIndex());
		command.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
		Recorder recorder = new Recorder();
		command.setListener(recorder);
		command.start();
		assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
		assertNotNull(recorder.received);
		float metres = 0;
		for (PartialTrip pt : trip.getPartialTrips())
			metres += pt.getRoute().estimateLength();
		// The elevation profile covers the whole trip, so its length must match the summed route
		// lengths of both legs to within 10 m.
		assertEquals(metres, command.getElevationData().getLength(), 10);
		assertTrue(command.getElevationData().getMaxHeightMeters() >= command.getElevationData().getMinHeightMeters());
		assertTrue(command.getElevationData().getElevationUrl().startsWith("/ultra/elevation/" + trip.getSessionId() + "_"));
	}

	@Test
	public void elevationCommandOfUnknownSessionIsAbortedWith404() throws Exception {
		// Session "1" is unknown to the server, so the command is expected to end in onAborted
		// with return code 404 rather than in onResponseReceived.
		TripRequestCommandElevationProfile command = new TripRequestCommandElevationProfile("1", "1", 0);
		command.setBaseUrl(AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl);
		Recorder recorder = new Recorder();
		command.setListener(recorder);
		command.start();
		assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
		assertNotNull(recorder.aborted);
		assertEquals(404, recorder.aborted.getReturnCode());
	}

	/**
	 * Keeps the request from whichever final callback fires, onResponseReceived or onAborted, and
	 * releases the latch; onContentUpdate does not touch the latch.
	 */
	private static class Recorder implements IHttpListener {
		final CountDownLatch done = new CountDownLatch(1);
		HttpRequest received, aborted;
		public void onResponseReceived(HttpRequest r) { received = r; done.countDown(); }
		public void onContentUpdate(HttpRequest r) { }
		public void onAborted(HttpRequest r) { aborted = r; done.countDown(); }
	}

	/**
	 * Writes one line per partial trip and one indented line per turn instruction, so two trips
	 * give equal strings only when all the listed fields match in the same order.
	 */
	private static String describe(Trip trip) {
		StringBuilder sb = new StringBuilder();
		for (PartialTrip pt : trip.getPartialTrips()) {
			sb.append(pt.getMot()).append('|').append(pt.getLineName()).append('|').append(pt.getTowardsText()).append('|')
					.append(describe(pt.getOrigin())).append('|').append(describe(pt.getDestination())).append('|')
					.append(pt.getRoute().getNumRoutePoints()).append('|').append(pt.getCoordString()).append('\n');
			for (TurnInstruction ti : pt.getTurnInstructions())
				sb.append("  ").append(ti.getAction()).append(' ').append(ti.getDistance()).append(' ').append(ti.getLocationName())
						.append(' ').append(ti.getX()).append(',').append(ti.getY()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Includes planned and real times, so times dropped in the XML round trip fail the comparison.
	 */
	private static String describe(Odv o) {
		return o.getName() + ", " + o.getPlaceName() + " [" + o.getID() + " " + o.getType() + "] " + o.getCoordX() + "," + o.getCoordY()
				+ " " + o.getPlannedTime() + "/" + o.getRealTime();
	}
}
