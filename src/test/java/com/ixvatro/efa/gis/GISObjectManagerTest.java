/*
 * Loads the GIS line and area objects around one point through GISObjectManager, first from the
 * server and then from the disk cache. A Collector counts one cell each time line objects arrive.
 * The test waits until the second cell's file has been written, then checks the collected names
 * and the number of GIS requests. A new manager with the same arguments must then deliver the same
 * objects without any further request. Cache settings and external storage must be set up before
 * the first manager runs.
 */
package com.ixvatro.efa.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.Calls;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GISObjectManagerTest extends StandInRun {

	/** Collects the objects of the expected number of cells. */
	static class Collector implements GISObjectManager.GISObjectUpdateListener {
		final CountDownLatch cells;
		final List<String> names = new ArrayList<String>();

		/**
		 * One count per expected cell; only onNewLineObjects counts down, so a cell counts as done
		 * when its lines arrive, whether or not areas came before.
		 */
		Collector(int cells) {
			this.cells = new CountDownLatch(cells);
		}

		public synchronized void onNewAreaObjects(ArrayList<Area> areaList) {
			for (int i = 0; areaList != null && i < areaList.size(); i++)
				names.add("area " + areaList.get(i).getName() + " " + areaList.get(i).getRoute().getNumRoutePoints());
		}

		public synchronized void onNewLineObjects(ArrayList<Street> lineList) {
			for (int i = 0; lineList != null && i < lineList.size(); i++)
				names.add("line " + lineList.get(i).getName() + " " + lineList.get(i).getRoute().getNumRoutePoints());
			cells.countDown();
		}
	}

	/**
	 * Counts only the GIS coordinate requests among everything the server recorded.
	 */
	private static int gisRequests() {
		int n = 0;
		for (String r : server.requests)
			n += r.contains("/XSLT_COORD_REQUEST?") ? 1 : 0;
		return n;
	}

	/** 800 m around München Hbf: two 1 km cells, fetched one after the other, then read back from the GIS cache. */
	@Test
	public void vectorsOfAMapAreaAreFetchedOnceAndCached() throws Exception {
		Calls.setUp();
		AppConfig config = AppConfig.getInstance();
		config.Map_GIS_BaseUrl = config.EfaConfigs.get("Efa1").BaseUrl;
		config.Map_GIS_Line_DrawClasses = new String[20];
		config.Map_GIS_Area_DrawClasses = new String[20];
		Arrays.fill(config.Map_GIS_Line_DrawClasses, "STR1");
		Arrays.fill(config.Map_GIS_Area_DrawClasses, "PARK:BAHN");
		// the host's cache set-up, as CycleCommonApp does it
		ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().init(RuntimeEnvironment.getApplication());
		Odv hbf = new Odv(4467362, 826432);

		Collector fetched = new Collector(2);
		GISObjectManager online = new GISObjectManager("NAV4");
		// 400 m each way from x 4467362 spans 4466962 to 4467762, which crosses a thousand
		// boundary, while y 826032 to 826832 stays within 826000; that gives the two cells awaited
		// here.
		online.loadGISObjects(hbf, 400, 400, 5, fetched);
		assertTrue(fetched.cells.await(20, TimeUnit.SECONDS));
		// each cell is written to disk just after its listener has heard of it
		com.ixvatro.common.util.storage.ICache disk = org.robolectric.util.ReflectionHelpers.getField(online, "gisStorage");
		// The key's numbers are the point's y 826432 and x 4467362 rounded down to whole
		// thousands, after the 5 passed as the level argument.
		String second = online.getFilePathForKey("5_826000_4467000");
		for (int i = 0; i < 100 && !(disk.inCache(second) && disk.loadFile(second).length > 0); i++)
			Thread.sleep(50);
		// Radweg Isar (draw class RAD, not asked for) and everything outside the cells are not sent
		assertEquals("[line Bayerstraße 3, line Arnulfstraße 3, area Alter Botanischer Garten 5, area Hauptbahnhof 5, "
				+ "line Bayerstraße 3, line Arnulfstraße 3]", fetched.names.toString());
		// Exactly one GIS request per cell.
		assertEquals(server.requests.toString(), 2, gisRequests());
		assertTrue(server.requests.toString().contains("XSLT_COORD_REQUEST?boundingBox=1&boundingBoxLU=4467000.0%3A826000.0"));

		Collector cached = new Collector(2);
		new GISObjectManager("NAV4").loadGISObjects(hbf, 400, 400, 5, cached);
		// One second is enough, since no network request is expected.
		assertTrue(cached.cells.await(1, TimeUnit.SECONDS));
		assertEquals(server.requests.toString(), 2, gisRequests());
		// TreeSets ignore order and duplicates (each street name appears twice), so only the set
		// of distinct entries has to match.
		assertEquals(new java.util.TreeSet<String>(fetched.names), new java.util.TreeSet<String>(cached.names));
	}
}
