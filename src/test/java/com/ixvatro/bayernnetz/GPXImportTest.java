/*
 * Imports GPX tracks through VIEW intents. gpxFile writes a small GPX file to a temp file, and
 * view resolves the manifest's matching activity for a URI. The first test starts the app from a
 * file intent, checks the myBfR list and a row's error state, imports a second track from an http
 * link, then opens one track on the map and counts its pixels. The second test expects refusal
 * toasts for a track outside the bounds and for one with too many points, with no file imported.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.ui.view.GPXImportedTrackView;
import com.ixvatro.standin.StandInRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPXImportTest extends StandInRun {

	/** a .gpx file with one track through the given lat, lon pairs and a waypoint at its start */
	private static Uri gpxFile(String name, double... latLon) throws Exception {
		// Pairs are read as lat, lon: (48.0, 11.0, 48.0, 11.01) gives two trkpt elements, and the
		// waypoint takes the first pair. An odd count runs past the array, and an empty one fails
		// at latLon[0].
		StringBuilder s = new StringBuilder("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"" + latLon[0] + "\" lon=\"" + latLon[1] + "\"/><trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < latLon.length; i += 2)
			s.append("<trkpt lat=\"").append(latLon[i]).append("\" lon=\"").append(latLon[i + 1]).append("\"/>");
		// createTempFile requires a prefix of at least three characters, which every name used
		// here meets.
		File f = File.createTempFile(name, ".gpx");
		Files.write(f.toPath(), s.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
		return Uri.fromFile(f);
	}

	/** the VIEW intent a file manager or browser sends, to the activity the manifest's filter names */
	private static Intent view(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolution goes through the manifest's intent filters, and the explicit class name is
		// set from the match; with no match, target is null and the next line throws.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		return intent;
	}

	/**
	 * Counts exact RGB matches over every pixel, ignoring alpha, so the colour must be drawn
	 * unblended.
	 */
	private static int pixelsOf(View v, int color) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if ((b.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF))
					n++;
		return n;
	}

	@Test
	public void viewIntentsImportFileAndHttpTracksIntoTheListAndATapShowsOneOnTheMap() throws Exception {
		AppRun app = new AppRun();
		// The app starts from the file's VIEW intent instead of the launcher intent; the splash
		// then hands over to the main screen, which must show the myBfR tab.
		app.splash = AppRun.start(view(gpxFile("Isartour", 48.0, 11.0, 48.0, 11.01, 48.0, 11.02)), null);
		AppRun.idle(3000);
		app.main = AppRun.start(shadowOf(app.splash).getNextStartedActivity(), null);
		assertEquals("myBfR", app.main.getTabHost().getCurrentTabTag());
		Activity tab = app.openTab("myBfR");
		ListView list = tab.findViewById(R.id.gpx_list);
		assertTrue(AppRun.waitFor(() -> list.getCount() == 1));
		assertTrue(AppRun.texts(list).contains("Isartour"));
		// a failed tile download shows its error in the row
		GPXImportedTrackView row = (GPXImportedTrackView) list.getAdapter().getView(0, null, list);
		DownloadState failed = new DownloadState();
		failed.setState(DownloadState.STATE_ERROR);
		row.setDownloadState(failed);
		row.setGPX(row.getGPX());
		assertTrue(AppRun.texts(row).contains(tab.getString(R.string.cycle_path_download_error)));

		// the app is open: a link in the browser hands the next track to the main screen
		app.main.onNewIntent(view(Uri.parse("http://www.cycle-portal.example/gpx/muenchen-freising.gpx")));
		assertTrue(server.requests.contains("www.cycle-portal.example/gpx/muenchen-freising.gpx"));
		assertTrue(AppRun.waitFor(() -> server.requests.contains("www.cycle-portal.example/gpxloadandroid.htm")));
		// The tab is started again as a new activity, so the second list reflects both imports.
		tab = app.openTab("myBfR");
		ListView list2 = tab.findViewById(R.id.gpx_list);
		assertTrue(AppRun.waitFor(() -> list2.getCount() == 2));
		assertTrue(AppRun.texts(list2).contains("Muenchen - Freising"));

		// Only laid-out rows are children of the list; if none contains Isartour, item stays null
		// and performClick throws.
		View item = null;
		for (int i = 0; i < list2.getChildCount(); i++)
			if (AppRun.texts(list2.getChildAt(i)).contains("Isartour"))
				item = list2.getChildAt(i);
		item.performClick();
		// The tap's started intent is handed to the main screen's onNewIntent, as the running app
		// would receive it, and the main screen must then switch to aroundMe.
		Intent toMap = shadowOf(tab).getNextStartedActivity();
		app.main.onNewIntent(toMap);
		assertEquals("aroundMe", app.main.getTabHost().getCurrentTabTag());
		BfRTabbedMyPlaceActivity map = (BfRTabbedMyPlaceActivity) app.openTab("aroundMe");
		AppRun.idle(500);
		View mapView = ((com.ixvatro.cycleCommon.ui.CycleMap) org.robolectric.util.ReflectionHelpers.getField(map, "cycleMap")).getMapView();
		int trackColor = map.getResources().getColor(R.color.route_color_gpx_track);
		// More than 100 pixels of the exact track colour must appear in the drawn map.
		assertTrue(pixelsOf(mapView, trackColor) > 100);
		assertTrue(pixelsOf(mapView, 0x00ACC1) > 100); // the waypoint
	}

	@Test
	public void tracksOutsideBavariaOrWithTooManyPointsAreRefusedWithTheirMessages() throws Exception {
		AppRun app = new AppRun().startApp();
		app.main.onNewIntent(view(gpxFile("Spree", 52.5, 13.4, 52.51, 13.4)));
		// A track near latitude 52.5 is refused, and the latest toast must show the out-of-bounds
		// message.
		assertEquals(app.main.getString(R.string.error_gpxtrack_import_outofbounds), ShadowToast.getTextOfLatestToast());

		// MAX_NUMBEROF_TRACKPOINTS + 1 pairs, one over the limit, all at latitude 48.0, with
		// longitudes 2e-6 degrees apart because i steps by 2.
		double[] points = new double[2 * (GPXFileParser.MAX_NUMBEROF_TRACKPOINTS + 1)];
		for (int i = 0; i < points.length; i += 2) {
			points[i] = 48.0;
			points[i + 1] = 11.0 + i * 1e-6;
		}
		app.main.onNewIntent(view(gpxFile("long", points)));
		// The message's $number$ placeholder is filled with the literal 20000 before it is
		// compared with the toast.
		assertEquals(app.main.getString(R.string.error_gpxtrack_import_toomanytrackpoints).replace("$number$", "20000"),
				ShadowToast.getTextOfLatestToast());
		// After both refusals the list of imported file names must be null, not merely empty.
		assertEquals(null, ((com.ixvatro.cycleCommon.template.CycleCommonApp) app.main.getApplication()).getGPXManager().listImportedGPXFilenames());
	}
}
