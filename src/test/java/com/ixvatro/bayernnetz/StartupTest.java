/*
 * Starts the app and checks the launcher's news page, that the main screen opens on the BfR tab,
 * and that on a first start without data, confirming the offered update lists the server's three
 * paths.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ixvatro.standin.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends StandInRun {

	@Test
	public void launcherShowsNewsThenMainScreenWhoseCyclePathsTabListsTheServersPaths() throws Exception {
		AppRun app = new AppRun().startApp();
		assertTrue(AppRun.texts(app.splash.getWindow().getDecorView()).contains("Willkommen im Bayernnetz"));
		assertEquals("BfR", app.main.getTabHost().getCurrentTabTag());

		final Activity tab = app.openTab("BfR");
		// First start without data: the user confirms the offered cycle-path update.
		final String offer = tab.getString(R.string.update_hint_manual);
		// Only waits for the manual-update hint, without asserting; the tap and the list count
		// below are the checks.
		AppRun.waitFor(() -> offer.contentEquals(((android.widget.TextView) tab.findViewById(R.id.cycle_paths_update_status_hint)).getText()));
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));
		assertTrue(AppRun.texts(list).contains("Altmühltal-Radweg"));
	}
}
