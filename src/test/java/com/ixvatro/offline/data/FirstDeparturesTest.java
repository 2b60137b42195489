/*
 * Loads the first-departures record from files made by DynamicLoaderTest.writeClassPathData
 * through FileDynamicLoader. For each launch it builds a FirstDepartures.Departure by hand,
 * gathers its notes and wraps it in the app's Departure. It then checks the resolved stop, line,
 * direction, times and notes. DataManager is initialised with the loader first, because the
 * pattern lookup and gatherNotes go through it.
 */
package com.ixvatro.offline.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.offline.OfflineTestData;
import com.ixvatro.offline.data.dynamicLoading.DynamicLoaderTest;
import com.ixvatro.offline.data.dynamicLoading.FileDynamicLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirstDeparturesTest {

	@Test
	public void firstDeparturesOfAStopBecomeDepartures() throws Exception {
		FileDynamicLoader loader = new FileDynamicLoader(DynamicLoaderTest.writeClassPathData());
		DataManager dm = DataManager.getInstance();
		dm.init(loader);
		Hashtable table = new Hashtable();
		// The loaded record is put into the passed table under its id.
		loader.loadFirstDepartures(OfflineTestData.FIRST_DEPARTURES_ID, new Hashtable(), table);
		FirstDepartures fd = (FirstDepartures) table.get(OfflineTestData.FIRST_DEPARTURES_ID);
		Calendar day = Calendar.getInstance();
		// clear then set leaves the day at midnight with no time fields left over, so departure
		// time is midnight plus depTime minutes.
		day.clear();
		day.set(2024, Calendar.JANUARY, 15);

		List<Departure> departures = new ArrayList<Departure>();
		List<ArrayList> notes = new ArrayList<ArrayList>();
		for (short i = 0; i < fd.launches.length; i++) {
			JourneyPatternTime.PartialRoute pr = dm.getJourneyPatternTime(fd.launches[i].journeyPatternID).partialRoutes[0];
			FirstDepartures.Departure kd = fd.new Departure();
			kd.firstDeparturesID = fd.id;
			// The sequence number is the launch's position; note index 2 carries sequence number
			// 1, so only the second launch picks up note 2.
			kd.sequenceNumber = i;
			kd.lineID = fd.lineID;
			kd.journeyPatternID = fd.launches[i].journeyPatternID;
			kd.originStopID = pr.stops[0];
			kd.directionID = pr.directionId;
			kd.directionTowardsText = loader.loadDirections(pr.directionId, new Hashtable()).description;
			kd.departureTime = day.getTimeInMillis() + fd.launches[i].depTime * 60000L;
			kd.gatherNotes(dm);
			notes.add(kd.notes);
			departures.add(new Departure(kd));
		}

		Departure first = departures.get(0);
		assertEquals("Hauptbahnhof", first.getDeparturePoint().getName());
		assertEquals("Musterstadt", first.getDeparturePoint().getPlaceName());
		assertEquals(4468000, first.getDeparturePoint().getCoordX(), 0);
		assertEquals("Bus 10", first.getLineName());
		assertEquals(5, first.getMot());
		assertEquals("Marktplatz", first.getTowardsText());
		// Launches come back in stored order with 9:00 first; 540 minutes after midnight reads as
		// 900 from getTime, and 480 minutes as 800.
		assertEquals(900, dm.getTime(first.getPlannedDepartureTime()));
		assertEquals(800, dm.getTime(departures.get(1).getPlannedDepartureTime()));
		assertEquals(20240115, dm.getDate(first.getPlannedDepartureTime()));
		// the notes of the journey pattern, unless the trip has notes of its own
		assertEquals("[Nur werktags]", notes.get(0).toString());
		assertEquals("[Verstaerkerfahrt]", notes.get(1).toString());
	}
}
