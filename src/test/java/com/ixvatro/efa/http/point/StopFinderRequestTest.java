/*
 * Looks up a stop by name through StopFinderRequest against a server that this test starts as a
 * proxy in setUp and stops in tearDown. Unlike the other tests, it does not use the shared base
 * class or Calls. The first test checks every field of the single match and the query that was
 * sent. The second feeds a fixed, indented XML answer straight to the parser with no request, to
 * check that whitespace between the tags does not lose the stop.
 */
package com.ixvatro.efa.http.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.bayernnetz.BfRAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInServer;

import java.util.ArrayList;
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
public class StopFinderRequestTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// as BayernnetzFuerRadlerApp / CycleCommonApp.onCreate
		ProfileManager.getInstance(RuntimeEnvironment.getApplication(), false);
		AppConfig.init(new BfRAppConfig());
		// Started after the configuration is set. Only one request runs per test, so the stop
		// finder query is requests.get(0).
		server = StandInServer.startAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void findsStopByNameThroughTheTransport() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// Both the answer and the abort release the latch, so only this flag tells them apart.
		final boolean[] received = new boolean[1];
		StopFinderRequest request = new StopFinderRequest("Regensburg Hbf", new IHttpListener() {
			public void onResponseReceived(HttpRequest r) { received[0] = true; done.countDown(); }
			public void onContentUpdate(HttpRequest r) { }
			public void onAborted(HttpRequest r) { done.countDown(); }
		});
		request.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(received[0]);

		List<Odv> matches = request.getPossibleMatches();
		assertEquals(1, matches.size());
		Odv stop = matches.get(0);
		assertEquals("Hauptbahnhof", stop.getName());
		assertEquals("Regensburg", stop.getPlaceName());
		assertEquals("1000108", stop.getID());
		assertEquals("stop", stop.getType());
		assertEquals("NAV4", stop.getMapName());
		assertEquals(4507401, stop.getCoordX(), 0.5);
		assertEquals(729642, stop.getCoordY(), 0.5);
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("www.cycle-net.example/ultra/XML_STOPFINDER_REQUEST?"));
		// The space in the name is sent encoded as "+".
		assertTrue(server.requests.get(0), server.requests.get(0).contains("name_sf=Regensburg+Hbf&type_sf=any"));
	}

	/** A stop finder answer laid out with line breaks and indents. */
	@Test
	public void indentedAnswerGivesItsStop() {
		ArrayList<Odv> matches = new ArrayList<Odv>();
		// StopFinderResponseHandler fills matches; its other two arguments are null here. The qal
		// value 950 becomes the match quality.
		HttpRequest.parseXmlResponse(("<efa><sf><p>\n <n>Hauptbahnhof</n>\n <ty>stop</ty>\n <r>\n  <id>1000104</id>\n"
				+ "  <omc>9161000</omc>\n  <pc>Ingolstadt</pc>\n </r>\n <qal>950</qal>\n</p></sf></efa>").getBytes(),
				new StopFinderResponseHandler(matches, null, null));
		assertEquals(1, matches.size());
		assertEquals("Ingolstadt", matches.get(0).getPlaceName());
		assertEquals(950, matches.get(0).getMatchQuality());
	}
}
