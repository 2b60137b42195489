/*
 * Each test builds a request with a fresh Calls as its listener, starts it, blocks in await until
 * the answer arrives, and then reads the parsed results. Calls.setUp runs before every test to
 * prepare the configuration. The checks cover the order and attributes of nearby matches, the
 * fields a park object request fills into the Odv it is given, and the current service notes
 * together with the date filter sent.
 */
package com.ixvatro.efa.http.coord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.parking.ParkObjectRequest;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Nearby stops and POIs, a park+ride site and the service notes, each as a calling program asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NearbyObjectsTest extends StandInRun {

	@Before
	public void setUp() {
		Calls.setUp();
	}

	@Test
	public void stopsAndPoisAroundAPointNearestFirst() throws Exception {
		// The same München Hbf coordinates as in the GIS test, on map NAV4.
		Odv at = new Odv(4467362, 826432);
		at.setMapName("NAV4");
		Calls call = new Calls();
		// With a radius of 1500, Ingolstadt is out of reach; the filters below limit the matches
		// to stops and POI points.
		CoordRequest request = new CoordRequest(at, 1500, call, RuntimeEnvironment.getApplication());
		request.addFilter(CoordRequest.TYPE_STOP);
		request.addFilter(CoordRequest.TYPE_POI_POINT);
		request.start();
		call.await();
		List<String> names = new ArrayList<String>();
		for (Odv o : request.getFoundMatches())
			names.add(o.getName() + "/" + o.getType());
		// München Hbf (0 m), Radstation (~90 m), Marienplatz (~1.2 km), Stadtmuseum (~1.0 km); Ingolstadt is out of reach
		assertEquals("[Hauptbahnhof/stop, Radstation Hauptbahnhof/poi_point, Stadtmuseum/poi_point, Marienplatz/stop]", names.toString());
		Odv poi = request.getFoundMatches().get(1);
		assertEquals("Fahrradverleih", poi.getAttributes().get("POI_HIERARCHY_1"));
		// A delta of 0.5 is allowed because coordinates are compared as doubles.
		assertEquals(4467420, poi.getCoordX(), 0.5);
		assertEquals("München", poi.getPlaceName());
	}

	@Test
	public void parkAndRideSiteWithItsOccupancy() throws Exception {
		Odv site = new Odv();
		site.setID("pr2");
		Calls call = new Calls();
		ParkObjectRequest request = new ParkObjectRequest(site, call);
		request.start();
		call.await();
		// The request writes its answer into the Odv passed in, so the results are read from site
		// itself.
		assertEquals("P+R Bahnhof Freising", site.getName());
		assertEquals(4481300, site.getCoordX(), 0.5);
		int free = Integer.parseInt(site.getAttributes().get("PARKING_RT_FREE"));
		int occupied = Integer.parseInt(site.getAttributes().get("PARKING_RT_OCC"));
		// Free plus occupied spaces add up to the capacity of 150.
		assertEquals(150, free + occupied);
		assertEquals("150", site.getAttributes().get("PARKING_CAPACITY"));
	}

	@Test
	public void currentServiceNotesWithTheirLinesAndStops() throws Exception {
		Calls call = new Calls();
		AddInfoRequest request = new AddInfoRequest(call);
		request.start();
		call.await();
		// the note that ran out in 2020 is not current
		assertEquals(2, request.getNotes().size());
		Note works = request.getNotes().get(0);
		assertEquals("Bauarbeiten zwischen Ingolstadt und Kelheim", works.getHeader());
		assertTrue(works.getText().startsWith("Zwischen Ingolstadt Hbf"));
		assertEquals("RB 16", works.getConcernedLines().get(0).getName());
		assertEquals(2, works.getConcernedStops().size());
		assertEquals("1000107", works.getConcernedStops().get(1).getID());
		// The validity window of the note must contain the current time.
		assertTrue(works.getValidFrom() < System.currentTimeMillis() && works.getValidUntil() > System.currentTimeMillis());
		// The date filter is sent as dd-MM-yyyy of today, for example 05-03-2024, in the last
		// recorded request.
		String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
		assertTrue(server.requests.get(server.requests.size() - 1).contains("filterDateValid=" + today));
	}
}
