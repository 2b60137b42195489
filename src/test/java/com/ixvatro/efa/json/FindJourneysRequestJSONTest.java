/*
 * Sends two timed positions on a straight line between two coordinates to FindJourneysRequestJSON
 * and expects exactly one matching journey, with line text "RE 1" and match quality 100. It also
 * expects the last recorded server request to go to the URL set as an app preference. Calls.setUp
 * runs first, and call.await blocks until the request has answered.
 */
package com.ixvatro.efa.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInRun;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FindJourneysRequestJSONTest extends StandInRun {

	/**
	 * Builds a coordinate position stamped with the real time at which it was seen, which is the
	 * form request takes.
	 */
	private static Odv seen(double x, double y, long time) {
		Odv o = new Odv(x, y);
		o.setRealTime(time);
		return o;
	}

	/** Two positions on the way from Ingolstadt to Nürnberg match the RE 1 that left München at 11:10 (2 min late). */
	@Test
	public void positionsAlongALineMatchItsJourney() throws Exception {
		Calls.setUp();
		ProfileManager.getInstance().setAppPreference("FindJourneys_Url", "http://www.cycle-net.example/FIND_JOURNEYS");
		// The time is set to tomorrow at 12:07 with seconds and milliseconds zeroed, and the
		// journey key below takes its day from the same calendar.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 7);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long t1 = c.getTimeInMillis(), t2 = t1 + 5 * 60000;
		// 5 and 10 of the 25 minutes from Ingolstadt (4458723,759153) to Nürnberg (4433573,680953)
		double dx = 4433573 - 4458723, dy = 680953 - 759153;
		Calls call = new Calls();
		FindJourneysRequestJSON request = new FindJourneysRequestJSON(call);
		request.request(Arrays.asList(seen(4458723 + dx * 5 / 25, 759153 + dy * 5 / 25, t1), seen(4458723 + dx * 10 / 25, 759153 + dy * 10 / 25, t2)));
		call.await();
		// The expected key is the day in yyyyMMdd form followed by the departure time 1110,
		// matched against the keys of getLines.
		String journey = "bay-92001-H-" + new SimpleDateFormat("yyyyMMdd").format(c.getTime()) + "1110";
		assertEquals(1, request.getLines().size());
		VehicleInfo match = request.getLines().get(journey);
		assertEquals("RE 1", match.getLineText());
		assertEquals(100, match.getMatchQuality());
		assertTrue(server.requests.get(server.requests.size() - 1).equals("www.cycle-net.example/FIND_JOURNEYS"));
	}
}
