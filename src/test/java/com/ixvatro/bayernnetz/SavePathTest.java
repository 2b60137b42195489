package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixvatro.cycleCommon.template.CycleCommonApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A path saved from its details page downloads its map and satellite tiles, and myBfR lists it. */
@RunWith(RobolectricTestRunner.class)
public class SavePathTest extends SavedPathsRun {

	@Test
	public void savedPathDownloadsMapAndSatelliteTilesAndIsListedInMyBfR() throws Exception {
		AppRun app = start();
		Activity tab = pathsTab(app);
		final TextView button = save(app, tab, 0, true, true);
		// waitLong retries AppRun.waitFor up to five times, giving the tile downloads more time
		// than a single wait.
		assertTrue(waitLong(() -> button.getText().toString().equals("Löschen")));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/maps7/app_map/")));
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("/maps7/app_sat/")));
		assertTrue(tilesOnDisk() > 0);
		// saved (1) with map (4) and satellite (8) tiles
		assertEquals(13, ((CycleCommonApp) tab.getApplication()).getSelectedPath().getLocallyStored());

		Activity fav = app.openTab("myBfR");
		fav.findViewById(R.id.owncyclepaths_menu_my_cyclepaths).performClick();
		AppRun.idle(300);
		String texts = AppRun.texts(root(fav));
		assertTrue(texts, texts.contains("[list of 1]") && texts.contains("Altmühltal-Radweg"));
		fav.onBackPressed();
		fav.findViewById(R.id.owncyclepaths_menu_my_routes).performClick();
		AppRun.idle(300);
		texts = AppRun.texts(root(fav));
		assertTrue(texts, texts.contains("Sie haben noch keine eigenen Routen gespeichert."));
	}
}
