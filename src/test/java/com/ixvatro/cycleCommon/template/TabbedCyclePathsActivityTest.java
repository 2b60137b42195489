/*
 * Walks through the cycle-paths tab in a German locale: the manual load of three paths, search,
 * and the sort buttons. It also covers sorting by distance from a simulated GPS fix, the details
 * page with gallery, sights and inns, and the map's line layers. shown reads the list's visible
 * text and turns it into the order of the known titles. click presses a button in a bar by its
 * label.
 */
package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class TabbedCyclePathsActivityTest {

	/**
	 * The titles that shown() looks for. A title outside this array is never reported.
	 */
	private static final String[] PATHS = { "Altmühltal-Radweg", "Donauradweg", "Isarradweg" };
	private static StandInServer server;

	// Robolectric keeps the app's static singletons between test classes: the profile manager
	// (preferences of an earlier test's app) is dropped before and after, so each app starts new.
	@BeforeClass
	public static void startServer() throws Exception {
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
	}

	/** The path titles in the order the list shows them. */
	private static List<String> shown(ListView list) throws InterruptedException {
		AppRun.idle(300); // the list lays out its rows anew
		String texts = AppRun.texts(list);
		List<String> order = new ArrayList<>();
		// At each offset every title is tried, so "Donauradweg\nx\nIsarradweg\n" gives
		// [Donauradweg, Isarradweg]. A title counts only when a line break follows it, and a title
		// shown twice is listed twice.
		for (int pos = 0; pos < texts.length(); pos++)
			for (String p : PATHS)
				if (texts.startsWith(p + "\n", pos))
					order.add(p);
		return order;
	}

	private static void click(ViewGroup bar, String text) {
		// Clicks every Button child whose text equals the label. With no match, nothing happens.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof Button && ((Button) bar.getChildAt(i)).getText().toString().equals(text))
				bar.getChildAt(i).performClick();
	}

	@Test
	public void listSearchSortDetailsAndMap() throws Exception {
		AppRun app = new AppRun().startApp();
		final TabbedCyclePathsActivity tab = (TabbedCyclePathsActivity) app.openTab("BfR");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(tab.findViewById(R.id.cycle_paths_update_status_view)).contains(tab.getString(R.string.update_hint_manual))));
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));
		// Before any sort button is pressed, the titles appear in alphabetical order.
		assertEquals(List.of("Altmühltal-Radweg", "Donauradweg", "Isarradweg"), shown(list));

		EditText search = tab.findViewById(R.id.cycle_paths_search_box);
		// The lower-case query finds Isarradweg, so the filter ignores case.
		search.setText("isar");
		assertTrue(AppRun.waitFor(() -> list.getCount() == 1));
		assertEquals(List.of("Isarradweg"), shown(list));
		search.setText("Zugspitzbahn");
		// A query with no match empties the list and shows the no-data view.
		assertTrue(AppRun.waitFor(() -> tab.findViewById(R.id.cycle_paths_no_data).getVisibility() == View.VISIBLE));
		assertEquals(0, list.getCount());
		while (search.length() > 0) // backspace, letter by letter
			search.getText().delete(search.length() - 1, search.length());
		// Deleting the text brings all three paths back.
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));

		tab.findViewById(R.id.cycle_paths_sorting_button_length).performClick();
		// Length sorting and elevation sorting each give an order different from the alphabetical
		// one.
		assertEquals(List.of("Altmühltal-Radweg", "Isarradweg", "Donauradweg"), shown(list));
		tab.findViewById(R.id.cycle_paths_sorting_button_elevation).performClick();
		assertEquals(List.of("Isarradweg", "Altmühltal-Radweg", "Donauradweg"), shown(list));

		// Distance: a position (11.2 E, 48.7 N) at the start of the Donauradweg.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the distance sort is chosen, and the fix is sent only
		// after that.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tab.findViewById(R.id.cycle_paths_sorting_button_surrounding).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.7);
		here.setLongitude(11.2);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// Waiting for the button to be selected gives the fix time to reach the tab before the
		// order is read.
		assertTrue(AppRun.waitFor(() -> tab.findViewById(R.id.cycle_paths_sorting_button_surrounding).isSelected()));
		assertEquals("Donauradweg", shown(list).get(0));

		// Sorting A–Z again puts Altmühltal-Radweg at row 0. Its details, image 101_1.jpg and 166
		// km, are checked next.
		tab.findViewById(R.id.cycle_paths_sorting_button_az).performClick();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		final ImageView gallery = tab.findViewById(R.id.cycle_path_details_gallery);
		// Waits until the gallery is visible and holds a BitmapDrawable.
		assertTrue(AppRun.waitFor(() -> gallery.getVisibility() == View.VISIBLE && gallery.getDrawable() instanceof BitmapDrawable));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("www.cycle-net.example/radlapp/images/") && r.endsWith("/101_1.jpg")));
		String page = AppRun.texts(tab.getWindow().getDecorView());
		// The whole page text goes into the failure message.
		assertTrue(page, page.contains("Altmühltal-Radweg, 166 km") && page.contains("führt von Rothenburg nach Kelheim"));

		tab.findViewById(R.id.cycle_path_details_sights_button).performClick();
		// The sights appear after the tap, so the first entry is waited for and the second is read
		// directly.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(tab.getWindow().getDecorView()).contains("Kloster Weltenburg")));
		assertTrue(AppRun.texts(tab.getWindow().getDecorView()).contains("Burg Prunn"));
		tab.findViewById(R.id.cycle_path_details_inns_button).performClick();
		assertTrue(AppRun.waitFor(() -> AppRun.texts(tab.getWindow().getDecorView()).contains("Gasthof am Altmühltal-Radweg")));

		// The map button lives in the main screen's action bar, not in the tab's own views.
		click(app.main.findViewById(R.id.action_bar_action_container), tab.getString(R.string.map));
		assertEquals(TabbedCyclePathsActivity.STATE_MAP, tab.currentState);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Only line layers are drawn onto the bitmap canvas, so the shadow canvas counts just
		// their paths.
		for (RotatableLayer layer : tab.cycleMap.getMapView().getLayers())
			if (layer instanceof LineLayer)
				layer.drawLayer(canvas);
		assertEquals(2, shadowOf(canvas).getPathPaintHistoryCount()); // the leg, outlined
	}
}
