/*
 * Exercises the EFA line requests end to end under Robolectric: the serving lines of one stop, the
 * line finder, a search for the text rb16, a line's stop course and live vehicle positions. Each
 * request gets a fresh Calls object, is started, and is awaited before its results are read. Later
 * requests work on lines returned by earlier ones, so the scenario test depends on the order of
 * its own steps. A second test round-trips a line id through its EFA id.
 */
package com.ixvatro.efa.http.servinglines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.http.veloc.VelocRequest;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lines of a stop, all lines, a line's course and path, line search and vehicle positions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineRequestsTest extends StandInRun {

	@Before
	public void setUp() {
		Calls.setUp();
	}

	@Test
	public void linesOfAStopTheirCourseAndVehicles() throws Exception {
		// lines leaving Neuburg: RB 16 and Bus 21 start or end there, so each serves it one way
		Odv neuburg = Calls.stop("1000105", "Bahnhof", "Neuburg a.d.Donau");
		// Each request gets its own Calls, and await blocks until that request has answered; only
		// then are its results read.
		Calls call = new Calls();
		new ServingLinesRequest(neuburg, call).start();
		call.await();
		List<String> serving = new ArrayList<String>();
		for (Line l : neuburg.getServingLines())
			serving.add(l.getNumber() + ">" + l.getDestination());
		assertEquals("[RB 16>Regensburg Hauptbahnhof, Bus 21>Eichstätt Stadtbahnhof]", serving.toString());

		call = new Calls();
		LineFinderRequest finder = new LineFinderRequest(call);
		finder.start();
		call.await();
		assertEquals(3, finder.getLines().size());
		// Index 1 of the three found lines is RB 16, and index 0 is RE 1, which the vehicle check
		// below uses.
		Line rb16 = finder.getLines().get(1);
		assertEquals("RB 16", rb16.getNumber());
		assertEquals("bay", rb16.getNet());
		assertEquals("92", rb16.getBranch());
		assertEquals("016", rb16.getId());

		// the line found by the search: its course in both directions
		call = new Calls();
		ROPRequest search = new ROPRequest("rb16", call);
		search.start();
		call.await();
		assertEquals(2, search.getLines().size());
		Line outbound = search.getLines().get(0);
		// The search result's EFA id carries the net, branch and id that the finder reported for
		// RB 16.
		assertEquals("bay:92016::H:j25", outbound.getEfaLineID());

		call = new Calls();
		LineStopsRequest course = new LineStopsRequest(outbound, false, call);
		course.start();
		call.await();
		assertEquals(2, course.getLines().size());
		// The outbound course is read from the Line passed to the request, which the request fills
		// in place; the return course is the second line it returns.
		LineStopSequence there = outbound.getLineStopSequence(), back = course.getLines().get(1).getLineStopSequence();
		List<String> ids = new ArrayList<String>();
		for (Odv s : there.getStops())
			ids.add(s.getID());
		assertEquals(Arrays.asList("1000105", "1000104", "1000107", "1000108"), ids);
		// The return course starts at 1000108, the stop where the outbound course ends.
		assertEquals("1000108", back.getStops().get(0).getID());
		assertEquals(4, there.getRoutes().get(0).getNumRoutePoints());
		// Coordinates are doubles, so the check allows a difference of up to 0.5.
		assertEquals(4507401, there.getStops().get(3).getCoordX(), 0.5);

		// vehicles of RE 1 towards Nürnberg under way now: each between two neighbouring stops, 2 min late
		Line re1 = finder.getLines().get(0);
		// Direction and project must be set before the request, because they make the H and j25
		// segments of the VELOC LineID checked below.
		re1.setDirection("H");
		re1.setProject("j25");
		call = new Calls();
		VelocRequest vehicles = new VelocRequest(re1, call);
		vehicles.start();
		call.await();
		assertTrue(server.requests.get(server.requests.size() - 1).endsWith("VELOC?LineID=j25-bay-92001-H-&"));
		List<String> order = Arrays.asList("1000101", "1000103", "1000104", "1000109");
		for (Veloc v : vehicles.getVehicles()) {
			// A vehicle passes only if its next stop comes directly after its current stop in this
			// order; for example, current 1000103 at index 1 needs next 1000104 at index 2.
			assertEquals(order.indexOf(v.getCurrentStop().getID()) + 1, order.indexOf(v.getNextStop().getID()));
			assertEquals(2, v.getDelay());
			assertTrue(v.isRealtimeAvailable());
		}
	}

	@Test
	public void lineWithoutBranchKeepsItsIdThroughItsEfaId() {
		Line bus = new Line();
		bus.setId("5");
		Line read = new Line();
		// A line with no net or branch set must still come back with id 5 after being written to
		// its EFA id and read from it.
		read.setFromEfaID(bus.getEfaLineID());
		assertEquals("5", read.getId());
	}
}
