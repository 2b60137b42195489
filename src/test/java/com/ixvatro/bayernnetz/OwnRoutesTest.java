package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Own routes: trips planned in the routing tab are saved under the titles typed,
 * listed in myBfR, renamed and deleted there (long press) and deleted together (edit mode).
 * (A class of its own: the app's singletons keep the storage state of an earlier test in the same JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class OwnRoutesTest extends SavedPathsRun {

	@Test
	public void plannedTripsAreSavedRenamedDeletedAndBatchDeleted() throws Exception {
		AppRun app = start();
		TabbedRoutingActivity tab = (TabbedRoutingActivity) app.openTab("routing");
		// Marienplatz to Freising is the 32.8 km trip checked below.
		String[][] trips = {{"Marienplatz", "Freising"}, {"Regensburg", "Nürnberg"}, {"Ingolstadt", "Freising"}};
		for (String[] trip : trips) {
			plan(tab, trip[0], trip[1]);
			saveOwnRoute(app, trip[0] + " Tour");
			// Back to the planning form for the next trip.
			tab.onBackPressed();
		}
		Activity fav = app.openTab("myBfR");
		ListView list = (ListView) ownRoutes(fav).findViewById(R.id.list);
		String texts = AppRun.texts(root(fav));
		assertTrue(texts, texts.contains("[list of 3]") && texts.contains("Marienplatz Tour") && texts.contains("Länge: 32.8 km"));
		assertTrue(AppRun.texts(item(list, "Marienplatz")).contains("Höhenmeter: ")); // the first route ever saved

		// The new title replaces the old one, so Regensburg must not show afterwards.
		item(list, "Regensburg").performLongClick();
		find(root(ShadowDialog.getLatestDialog()), "Umbenennen").performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rename_cycle_path_edittext)).setText("Donau");
		find(root(ShadowDialog.getLatestDialog()), "OK").performClick();
		item(list, "Marienplatz").performLongClick();
		// Deleting from the long-press menu asks for no confirmation, unlike the batch delete
		// below.
		find(root(ShadowDialog.getLatestDialog()), "Löschen").performClick();
		assertTrue(waitLong(() -> list.getCount() == 2));
		// Back to the overview, whose texts count the routes.
		fav.onBackPressed();
		texts = AppRun.texts(ownRoutes(fav));
		assertTrue(texts, texts.contains("[list of 2]") && texts.contains("Donau") && !texts.contains("Regensburg"));

		// In edit mode a tap checks a row for deletion instead of opening it.
		find(app.main.findViewById(R.id.action_bar_action_container), "Bearbeiten").performClick();
		ListView all = fav.findViewById(R.id.list);
		item(all, "Donau").performClick();
		item(all, "Ingolstadt").performClick();
		fav.findViewById(R.id.cycle_paths_delete_button).performClick();
		find(root(ShadowDialog.getLatestDialog()), "OK").performClick();
		assertTrue(waitLong(() -> all.getCount() == 0));
		fav.onBackPressed();
		texts = AppRun.texts(ownRoutes(fav));
		assertTrue(texts, texts.contains("Sie haben noch keine eigenen Routen gespeichert."));
	}

	/**
	 * Opens the routes page from the myBfR menu and returns its root once the app is idle.
	 */
	private static View ownRoutes(Activity fav) throws Exception {
		fav.findViewById(R.id.owncyclepaths_menu_my_routes).performClick();
		AppRun.idle(300);
		return root(fav);
	}

	/** A fresh row of the list for the route whose title starts with the text. */
	private static View item(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (find(v, title) != null)
				return v;
		}
		throw new AssertionError(title + " not in " + list.getCount());
	}
}
