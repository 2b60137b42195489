/*
 * Sets the tile delay to 40 ms so downloads stay running, then saves three paths with downloads
 * from the paths tab. The test checks two active downloads among three queued, pauses one from the
 * myBfR list and waits for the queue to settle at two again. The static delay is set back to 0 at
 * the end.
 */
package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.standin.StandInOffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At most two tile downloads run at once; myBfR pauses one and the waiting one starts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest extends SavedPathsRun {

	@Test
	public void atMostTwoDownloadsRunAndPausingOneStartsTheWaitingOne() throws Exception {
		StandInOffline.tileDelayMillis = 40;
		AppRun app = start();
		Activity tab = pathsTab(app);
		for (int i = 0; i < 3; i++) {
			// Each save is followed by onBackPressed so the next row is chosen from the list
			// again.
			save(app, tab, i, true, true);
			tab.onBackPressed();
		}
		assertTrue(AppRun.waitFor(() -> CyclePathTileDownloader.getActiveDownloads() == 2));
		assertEquals(3, CyclePathTileDownloader.getActiveOrPendingDownloads());

		final Activity fav = app.openTab("myBfR");
		fav.findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		assertTrue(AppRun.waitFor(() -> count(root(fav), "Pause") == 2));
		find(root(fav), "Pause").performClick();
		// After the pause the queued total drops from three to two and the waiting download
		// becomes active, so both counts read 2 and two Pause buttons show again.
		assertTrue(AppRun.waitFor(() -> CyclePathTileDownloader.getActiveOrPendingDownloads() == 2
				&& CyclePathTileDownloader.getActiveDownloads() == 2));
		assertTrue(AppRun.waitFor(() -> count(root(fav), "Pause") == 2));
		StandInOffline.tileDelayMillis = 0;
	}
}
