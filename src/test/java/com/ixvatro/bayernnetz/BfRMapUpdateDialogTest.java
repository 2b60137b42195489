/*
 * Mounts external storage and fills a satellite tile cache with 64 small tiles for one saved path
 * before the app starts. The test then accepts the update dialog shown at start and checks the
 * stored update timestamp, a requested tile URL, a replaced tile and the dialog's closing. Finally
 * it opens the info page, presses its map check, verifies the first request it causes and cancels
 * the offer shown again.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInRun;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BfRMapUpdateDialogTest extends StandInRun {

	/**
	 * Depth-first search returning the first TextView whose whole text equals the given text, or
	 * null; contentEquals compares the CharSequence content, so styled text also matches.
	 */
	private static View byText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byText(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/**
	 * Returns null while no dialog exists or the latest one is hidden, so waitFor can poll until
	 * the dialog appears.
	 */
	private static View dialogButton(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? byText(d.getWindow().getDecorView(), text) : null;
	}

	@Test
	public void startOffersTheUpdateOfOlderSavedTilesAndRunsItAndTheInfoPageForcesTheCheck() throws Exception {
		// an SD card, as the app's media receiver reports it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
		// a saved cycle path's satellite tiles (1 MB at 16 KB a tile), from before the server's map date
		LinkedCache cache = (LinkedCache) ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("sat", true));
		byte[] old = "old tile".getBytes("UTF-8");
		// Tile names run x from 100 to 103 (i / 16) and y from 200 to 215 (i % 16): i = 0 gives
		// 100_200_8 and i = 63 gives 103_215_8, the two tiles checked later.
		for (int i = 0; i < 64; i++)
			cache.writeFile("101", (100 + i / 16) + "_" + (200 + i % 16) + "_8", old);

		AppRun app = new AppRun().startApp();
		final String updateNow = app.main.getString(R.string.update_now);
		assertTrue(AppRun.waitFor(() -> dialogButton(updateNow) != null));
		dialogButton(updateNow).performClick();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The expected timestamp is today's local midnight in milliseconds, as a decimal string,
		// because the format keeps only the date.
		String mapDate = String.valueOf(new SimpleDateFormat("yyyyMMdd").parse(today).getTime());
		assertTrue(AppRun.waitFor(() -> mapDate.equals(ProfileManager.getInstance().getAppPreference("LastSuccessfulMapUpdateTimestamp", null))));
		assertTrue(server.requests.contains("www.cycle-net.example/maps7/app_sat/8/200/100/100_200_8.jpg"));
		// The written tile was the 8 bytes of "old tile", so a longer file shows that it was
		// replaced.
		assertTrue(cache.loadFile("103_215_8").length > old.length);
		// A short idle lets the dialog's dismissal run on the main looper before its state is
		// checked.
		AppRun.idle(200);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// the maps are up to date now; the info page's entry checks anyway and offers the update again
		Activity tab = app.openTab(app.main.getTabHost().getCurrentTabTag());
		shadowOf(tab).clickMenuItem(1);
		Activity page = AppRun.start(shadowOf(tab).getNextStartedActivity(), null);
		// The request count is taken before the click, so the index it gives is the first request
		// the map check causes.
		int requests = server.requests.size();
		page.findViewById(R.id.checkMaps).performClick();
		assertTrue(AppRun.waitFor(() -> dialogButton(updateNow) != null));
		assertEquals("www.mapupdate.example/app/maps/mapdate.txt", server.requests.get(requests));
		// Cancel closes the dialog; the assertion after it requires that the latest dialog is no
		// longer showing.
		dialogButton(page.getString(R.string.cancel)).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}
}
