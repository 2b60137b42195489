/*
 * Tests GPXManager's import of GPX text built by the gpx and track helpers. A file whose tracks
 * are all accepted is stored as one file per track, and each file converts to trips in NAV4
 * metres. A fresh manager reloads the stored files asynchronously. Files with a track outside the
 * given bounds, or with too many track points, are refused with their error codes and nothing is
 * stored.
 */
package com.ixvatro.common.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.RectF;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GPXManagerTest {

	/** the bounding box BayernnetzActivity.readGPXTrack hands in (Bavaria) */
	private static final RectF BAVARIA = new RectF(46.8f, 14.8f, 51.0f, 8.5f);

	private GPXManager manager;

	@Before
	public void setUp() {
		// Sets the global configuration to the BfR one before each test builds its manager.
		AppConfig.init(new BfRAppConfig());
		manager = new GPXManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Wraps track fragments, in order, in a GPX 1.1 document with metadata name "Tour" and one
	 * waypoint "Start".
	 */
	static String gpx(String... tracks) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<metadata><name>Tour</name></metadata><wpt lat=\"48.0\" lon=\"11.0\"><name>Start</name></wpt>");
		for (String t : tracks) {
			s.append(t);
		}
		return s.append("</gpx>").toString();
	}

	/** a track of one segment; points as lat, lon pairs */
	static String track(String name, double... latLon) {
		StringBuilder s = new StringBuilder("<trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < latLon.length; i += 2) {
			// Elevation is 500 plus the array index, which steps by 2, so the points get 500, 502,
			// 504 and so on.
			s.append("<trkpt lat=\"").append(latLon[i]).append("\" lon=\"").append(latLon[i + 1])
					.append("\"><ele>").append(500 + i).append("</ele></trkpt>");
		}
		return s.append("</trkseg></trk>").toString();
	}

	private static InputStream in(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void importsEachTrackAsFileAndTripAndReloadsThem() throws Exception {
		// Two tracks of 3 and 2 points, which is where the reload's total of 5 comes from.
		String file = gpx(track("Isar", 48.0, 11.0, 48.0, 11.01, 48.0, 11.02), track("Loisach", 47.5, 11.2, 47.51, 11.2));
		List<GPX> imported = manager.importGPXFile(in(file), BAVARIA);

		assertEquals(2, imported.size());
		assertEquals("Isar", imported.get(0).getLabelOfTrack(imported.get(0).getTracks().get(0)));
		assertEquals("Loisach", imported.get(1).getLabelOfTrack(imported.get(1).getTracks().get(0)));
		assertEquals(1, imported.get(0).getWaypoints().size());
		assertEquals(2, manager.listImportedGPXFilenames().size());

		List<Trip> trips = imported.get(0).toTrips();
		assertEquals(1, trips.size());
		Route route = trips.get(0).getPartialTrip(0).getRoute();
		assertEquals(3, route.getNumRoutePoints());
		// map units of NAV4 are metres: the route is as long as the track
		RoutePoint first = route.getPoint(0), last = route.getPoint(2);
		double length = imported.get(0).getTracks().get(0).getElevationData().getLength();
		// The points span 0.02° of longitude at latitude 48°; one degree there is about 111320 ×
		// cos 48° ≈ 74490 m, so the track is about 1490 m, and the straight NAV4 distance must
		// match it within 1 %.
		assertEquals(length, Math.hypot(last.x - first.x, last.y - first.y), length * 0.01);
		assertEquals(1490, length, 15);

		GPXManager reloaded = new GPXManager(RuntimeEnvironment.getApplication());
		final CountDownLatch done = new CountDownLatch(1);
		reloaded.reloadImportedGPXFilesAsync(new GPXManager.TrackLoaderListener() {
			@Override
			public void onTracksLoaded() {
				done.countDown();
			}
		});
		// The listener runs on completion; the await bounds the wait at 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		List<GPX> files = reloaded.getImportedGPXFiles();
		assertEquals(2, files.size());
		int points = 0;
		for (GPX g : files) {
			points += g.getTracks().get(0).getNumberOfPoints();
			assertEquals("Tour", g.getMetaData().getName());
		}
		assertEquals(5, points);
	}

	@Test
	public void refusesFileWithTrackOutsideTheBoundsAndStoresNothing() throws Exception {
		// The second track lies at latitude 52.5, outside the bounds, so the whole file is refused
		// with code 1, and listing then returns null because nothing was stored.
		String file = gpx(track("Isar", 48.0, 11.0, 48.0, 11.01), track("Spree", 52.5, 13.4, 52.51, 13.4));
		try {
			manager.importGPXFile(in(file), BAVARIA);
			fail("track outside of Bavaria imported");
		} catch (GPXException e) {
			assertEquals(1, e.getErrorCode());
		}
		assertNull(manager.listImportedGPXFilenames());
	}

	@Test
	public void refusesFileWithTooManyTrackPoints() throws Exception {
		// One point more than the parser's limit, two array entries per point; the index step of 2
		// spaces the points 2e-6° of longitude apart.
		double[] points = new double[2 * (GPXFileParser.MAX_NUMBEROF_TRACKPOINTS + 1)];
		for (int i = 0; i < points.length; i += 2) {
			points[i] = 48.0;
			points[i + 1] = 11.0 + i * 1e-6;
		}
		try {
			manager.importGPXFile(in(gpx(track("long", points))), BAVARIA);
			fail("too many track points imported");
		} catch (GPXException e) {
			assertEquals(3, e.getErrorCode());
		}
		assertNull(manager.listImportedGPXFilenames());
	}
}
