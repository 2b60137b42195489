/*
 * Checks that myBfR's list of saved paths can pause one tile download, cancel another, and later
 * resume the paused one to completion. Each tile is delayed by 40 ms so both downloads are still
 * running when their buttons are tapped. The delay is set back to zero before resuming, so the
 * paused download can finish within the wait. Rows are found by their "Pause" label and walked up
 * to their SavedCyclePathView.
 */
package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ixvatro.bayernnetz.ui.view.SavedCyclePathView;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.standin.StandInOffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** myBfR pauses a running tile download, resumes it to completion and cancels another. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeCancelTest extends SavedPathsRun {

	@Test
	public void pausedDownloadResumesToCompletionAndCancelledOneIsNotDownloaded() throws Exception {
		StandInOffline.tileDelayMillis = 40;
		AppRun app = start();
		Activity tab = pathsTab(app);
		for (int i = 0; i < 2; i++) {
			// Saves the first two paths with map tiles only, no satellite tiles.
			save(app, tab, i, true, false);
			tab.onBackPressed();
		}
		final Activity fav = app.openTab("myBfR");
		fav.findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		// Both rows show "Pause" while their downloads run.
		assertTrue(AppRun.waitFor(() -> count(root(fav), "Pause") == 2));
		final ListView list = fav.findViewById(R.id.list);
		final SavedCyclePathView paused = row(find(list, "Pause"));
		paused.findViewById(R.id.download_list_item_pause_button).performClick();
		// A paused row drops "Pause" for "Karte", and only the other download stays active.
		assertTrue(AppRun.waitFor(() -> find(paused, "Pause") == null && find(paused, "Karte") != null
				&& CyclePathTileDownloader.getActiveDownloads() == 1));
		// Now the first "Pause" in the list belongs to the other row, because the paused row no
		// longer shows it.
		final SavedCyclePathView cancelled = row(find(list, "Pause"));
		final CyclePath cp = cancelled.getCyclePath();
		cancelled.findViewById(R.id.download_list_item_cancel_button).performClick();
		assertTrue(AppRun.waitFor(() -> CyclePathTileDownloader.getActiveOrPendingDownloads() == 0
				&& find(cancelled, "Pause") == null && find(cancelled, "Karte") != null));
		// The cancelled path must hold no map tiles.
		assertFalse(cp.areTilesDownloadedFor("map"));
		StandInOffline.tileDelayMillis = 0;
		// "Karte" reopens the save dialog for the paused path; "Speichern" there restarts its
		// download.
		find(paused, "Karte").performClick();
		AppRun.idle(300);
		button(root(ShadowDialog.getLatestDialog()), "Speichern").performClick();
		assertTrue(waitLong(() -> CyclePathTileDownloader.getActiveOrPendingDownloads() == 0
				&& paused.getCyclePath().areTilesDownloadedFor("map")));
	}

	/** The button showing the text (a dialog's title may show it too). */
	private static Button button(View v, String text) {
		// Matches only Buttons with exactly this text, unlike find, which would also hit a dialog
		// title that starts with it.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (button(((ViewGroup) v).getChildAt(i), text) != null)
				return button(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	/** The list row holding the view. */
	private static SavedCyclePathView row(View v) {
		// Precondition: v lies inside a SavedCyclePathView; the loop climbs parents until it
		// reaches one.
		while (!(v instanceof SavedCyclePathView))
			v = (View) v.getParent();
		return (SavedCyclePathView) v;
	}
}
