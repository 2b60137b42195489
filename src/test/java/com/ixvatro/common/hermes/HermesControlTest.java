/*
 * Checks that HERMES route guidance, started on a three-point eastward track, tells its listener
 * about the nearest route point, leaving the route and reaching the destination. setUp gives
 * AppConfig and the GlobalDataManager singleton their configuration and context before turnOn
 * builds a HermesControl on that manager and the MainLoop singleton. Each moveTo feeds one GPS fix
 * through the shadowed LocationManager and advances the main looper by one loop period, so the
 * control handles fixes one at a time, in call order. Every listener call lands in two parallel
 * lists that the assertions read.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HermesControlTest {

	/**
	 * Parallel to data: entry i is the header of the i-th listener call, in the order the calls
	 * arrived.
	 */
	private final List<HermesListener.MessageHeaders> messages = new ArrayList<HermesListener.MessageHeaders>();
	/**
	 * The varargs of each listener call, at the same index as its header in messages.
	 */
	private final List<Object[]> data = new ArrayList<Object[]>();
	private HermesControl control;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		AppConfig.init(new BfRAppConfig());
		Context app = RuntimeEnvironment.getApplication();
		GlobalDataManager.getInstance().setContext(app);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		if (control != null) {
			// The control is null when a test stopped before turnOn assigned it.
			control.turnOff();
		}
		GlobalDataManager.getInstance().stopLocationListeners();
	}

	/** a 1.5 km trip eastwards along latitude 48, made the way imported GPX tracks become trips */
	private static Trip eastwardTrip() throws Exception {
		String gpx = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>t</name><trkseg>"
				+ "<trkpt lat=\"48.0\" lon=\"11.0\"/><trkpt lat=\"48.0\" lon=\"11.01\"/><trkpt lat=\"48.0\" lon=\"11.02\"/>"
				+ "</trkseg></trk></gpx>";
		// The document holds one track with one segment, and the first trip made from it is used.
		return GPXFileParser.parse(new ByteArrayInputStream(gpx.getBytes("UTF-8"))).toTrips().get(0);
	}

	/** starts HERMES as CycleCommonApp.turnHermesOn does */
	private void turnOn(Trip trip, long maxDeviation) {
		control = new HermesControl(GlobalDataManager.getInstance(), MainLoop.getInstance());
		control.setRouteDeviationDistance(maxDeviation);
		control.addListener(new HermesListener() {
			@Override
			public void onSomethingHappened(MessageHeaders msg, Object... d) {
				messages.add(msg);
				data.add(d);
			}
		});
		HermesSettings settings = new HermesSettings();
		settings.maxDeviationFromRoute = maxDeviation;
		List<HermesTripEvent> events = HermesTripEvent.generateFromTripEvents(TripEvent.generateFromTrip(trip, true));
		control.turnOn(false, trip, events, settings);
		// Runs what turnOn posted to the main looper, so TURNED_ON is already in messages when the
		// test checks index 0.
		ShadowLooper.idleMainLooper();
	}

	/** a GPS fix at the position, followed by one heartbeat of the main loop */
	private void moveTo(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(l);
		// Advancing the looper by one loop period lets the main loop act on the new fix before the
		// test looks at messages.
		ShadowLooper.idleMainLooper(MainLoop.getInstance().getPeriod(), TimeUnit.MILLISECONDS);
	}

	private Object dataOf(HermesListener.MessageHeaders msg) {
		// Returns the first argument of the latest call with that header. If the header never
		// arrived, lastIndexOf gives -1 and ArrayList.get(-1) throws.
		return data.get(messages.lastIndexOf(msg))[0];
	}

	@Test
	public void followsTripReportsLeavingItAndReachingTheDestination() throws Exception {
		turnOn(eastwardTrip(), 100);
		assertEquals(HermesListener.MessageHeaders.TURNED_ON, messages.get(0));

		// 0.0001 degrees north is about 11 m from the route, well inside the 100 m allowed.
		moveTo(48.0001, 11.005);
		assertTrue(messages.contains(HermesListener.MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED));
		assertFalse(messages.contains(HermesListener.MessageHeaders.STATUS_OFF_TRACK));

		moveTo(48.003, 11.01);
		assertTrue(messages.contains(HermesListener.MessageHeaders.STATUS_OFF_TRACK));
		// 0.003 degrees of latitude is about 0.003 × 111 km ≈ 333 m north of the route. That is
		// the distance expected as the off-track data, checked to within 10 m.
		assertEquals(333, (Double) dataOf(HermesListener.MessageHeaders.STATUS_OFF_TRACK), 10);
		assertFalse(messages.contains(HermesListener.MessageHeaders.DESTINATION_REACHED));

		// The track ends at 11.02. At 48° N, 0.0002 degrees of longitude is about 15 m short of
		// that end.
		moveTo(48.0, 11.0198);
		assertEquals(HermesListener.MessageHeaders.DESTINATION_REACHED, messages.get(messages.size() - 1));
	}

	@Test
	public void reportsLeavingTheRouteOnceUntilBackOnIt() throws Exception {
		turnOn(eastwardTrip(), 100);
		// The fixes lie about 333 m off, then 344 m off, then back on the route, then off again.
		// Only the first fix of each departure is reported, which gives two reports.
		moveTo(48.003, 11.005);
		moveTo(48.0031, 11.006);
		moveTo(48.0, 11.007);
		moveTo(48.003, 11.008);
		int offTrack = 0;
		for (HermesListener.MessageHeaders m : messages) {
			if (m == HermesListener.MessageHeaders.STATUS_OFF_TRACK) {
				offTrack++;
			}
		}
		assertEquals(2, offTrack);
	}
}
