/*
 * Requests departures of one stop through DepartureHelper against the base class's recording
 * server, and waits on a latch until the finish or error callback. It then checks the parsed
 * departures, their order and the request sent. The same departures are fed into a DepartureList
 * to check its header, rows, opened course and collapsed state. A second test builds departures by
 * hand to check row order and where an opened course sits after collapsing and reopening.
 * Calls.setUp must run before any request.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.ui.views.departure.DepartureList;
import com.ixvatro.efa.ui.views.departure.DepartureListSpec;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.standin.StandInRun;

import java.util.Calendar;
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
public class DepartureHelperTest extends StandInRun {

	@Before
	public void setUp() {
		Calls.setUp();
		// Written after Calls.setUp, which calls AppConfig.init, so the value lands in the
		// configuration that setUp installed.
		AppConfig.getInstance().Departures_ShowNotesForMots = new String[]{"0"};
	}

	/** Departures of Ingolstadt Hbf tomorrow from 12:00 (RB 16 every hour at :00, RE 1 at :00 two minutes late). */
	@Test
	public void departuresOfAStopAreListedByRealtime() throws Exception {
		// Tomorrow at exactly 12:00:00.000, so the first departure's planned time can be compared
		// to c's milliseconds unchanged.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// result[0] starts at -99 so that a missing callback cannot pass the later check against
		// 0; result[1] counts onNewDeparture calls. Both the error and the finish callbacks
		// release the latch.
		final CountDownLatch done = new CountDownLatch(1);
		final int[] result = {-99, 0};
		DepartureHelper helper = new DepartureHelper(RuntimeEnvironment.getApplication(), new DepartureHelper.DepartureListenerListener() {
			public void onNewDeparture(Departure departure) { result[1]++; }
			public void onDepartureError(int returnCode) { result[0] = returnCode; done.countDown(); }
			public void onDepartureRequestFinished(int returnCode) { result[0] = returnCode; done.countDown(); }
		});
		Odv ingolstadt = Calls.stop("1000104", "Hauptbahnhof", "Ingolstadt");
		helper.requestDepartures(ingolstadt, c.getTimeInMillis(), false);
		// False after 20 seconds means neither callback arrived.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(0, result[0]);
		assertEquals(10, helper.getDepartures().size());
		assertEquals(10, result[1]);

		Departure first = helper.getDepartures().get(0), second = helper.getDepartures().get(1);
		assertEquals("RB 16", first.getLineName());
		assertEquals("Regensburg Hauptbahnhof", first.getTowardsText());
		assertEquals(c.getTimeInMillis(), first.getPlannedDepartureTime());
		assertEquals("1000104", first.getDeparturePoint().getID());
		assertEquals(2, first.getNextStops().size());
		assertEquals("Bauarbeiten zwischen Ingolstadt und Kelheim", first.getNotes().get(0).getHeader());
		assertEquals("RE 1", second.getLineName());
		assertTrue(second.isRealtimeMonitored());
		// RE 1 runs two minutes late: 2 * 60000 = 120000 ms between realtime and planned
		// departure.
		assertEquals(2 * 60000, second.getRealtimeDepartureTime() - second.getPlannedDepartureTime());
		// Each neighbouring pair (i-1, i) must be in non-decreasing realtime order.
		for (int i = 1; i < helper.getDepartures().size(); i++)
			assertTrue(helper.getDepartures().get(i - 1).getRealtimeDepartureTime() <= helper.getDepartures().get(i).getRealtimeDepartureTime());
		// Only the last recorded request is checked; the whole list becomes the failure message.
		assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).contains("name_dm=1000104&type_dm=stop"));

		// the list view of a caller: header with the stop, a row per departure, the course of one departure
		DepartureList list = departureList();
		list.setDeparturePoint(first.getDeparturePoint(), true);
		for (Departure d : helper.getDepartures())
			list.addDeparture(d);
		assertEquals(10, list.getDepartureCount());
		assertEquals("Hauptbahnhof", ((TextView) list.getHeader().findViewById(R.id.departure_list_header_label)).getText().toString());
		String texts = AppRun.texts(list).toString();
		assertTrue(texts, texts.contains("RB 16") && texts.contains("Regensburg Hauptbahnhof"));
		// Taken before opening the course: the first departure has two next stops (checked above),
		// so showing them adds two children.
		int children = list.getChildCount();
		list.showNextStopsForDeparture(first);
		assertEquals(children + 2, list.getChildCount());
		list.toggleMinimized();
		// Collapsed, only the header is left as a child.
		assertEquals(1, list.getChildCount());
	}

	/** Rows come in by time, the course of one departure opens below it and stays there when the list is collapsed and opened again. */
	@Test
	public void courseOfADepartureStaysBelowItAfterCollapsing() {
		DepartureList list = departureList();
		// One hour from now rather than real noon; RB 16 leaves at that time, its next stop
		// Rohrbach follows 5 minutes later and RE 1 follows 10 minutes later.
		long noon = System.currentTimeMillis() + 3600000;
		Departure rb16 = new Departure(), re1 = new Departure();
		rb16.setLineName("RB 16");
		rb16.setPlannedDepartureTime(noon);
		rb16.setRealtimeDepartureTime(noon);
		re1.setLineName("RE 1");
		re1.setPlannedDepartureTime(noon + 600000);
		re1.setRealtimeDepartureTime(noon + 600000);
		Odv next = new Odv();
		next.setName("Rohrbach");
		next.setPlannedTime(noon + 300000);
		next.setRealTime(noon + 300000);
		rb16.getNextStops().add(next);
		// RE 1 is added before RB 16, so the order checked below has to come from the departure
		// times, not from the order of adding.
		list.addDeparture(re1);
		list.addDeparture(rb16);
		list.showNextStopsForDeparture(rb16);
		list.toggleMinimized();
		list.toggleMinimized();
		// RB 16 is at index 2, its single next stop directly after it at index 3, and RE 1 last at
		// index 4.
		assertEquals(5, list.getChildCount());
		assertEquals(rb16, ((DepartureView) list.getChildAt(2)).getDeparture());
		assertEquals("Rohrbach", ((DepartureView) list.getChildAt(3)).getDeparture().getDeparturePoint().getName());
		assertEquals(re1, ((DepartureView) list.getChildAt(4)).getDeparture());
	}

	/** A departure list set up as a caller does. */
	private static DepartureList departureList() {
		DepartureListSpec spec = new DepartureListSpec();
		spec.headerViewID = R.layout.departure_list_header;
		spec.statusIconID = R.id.status_image;
		spec.headerLabelID = R.id.departure_list_header_label;
		spec.headerButtonID = R.id.departure_list_header_icon;
		spec.maximizedIconID = R.drawable.maximized;
		spec.minimizedIconID = R.drawable.minimized;
		spec.departureHeaderStyle = R.array.departure_header_style;
		return new DepartureList(RuntimeEnvironment.getApplication(), spec, null);
	}
}
