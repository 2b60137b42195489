package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.ixvatro.cycleCommon.offline.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Offline map regions from the server's list are downloaded into the tile cache and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class OfflineMapRegionsTest extends SavedPathsRun {

	@Test
	public void regionZipIsInstalledIntoTheTileCacheAndDeleted() throws Exception {
		AppRun app = start();
		// the page reads the region list that the main screen fetches at its start: wait for it
		java.io.File definition = new java.io.File(app.main.getExternalFilesDir(null), "offline/regions/mapregion_definition.xml");
		assertTrue(waitLong(() -> definition.length() > 0));
		final Activity fav = app.openTab("myBfR");
		// the region list arrives after the start; the page shows what has been stored
		assertTrue(waitLong(() -> {
			// Each try opens the page anew, since the page reads the stored list only when opened;
			// a try without Regensburg is closed again by back.
			fav.findViewById(R.id.owncyclepaths_menu_downloadMaps).performClick();
			AppRun.idle(200);
			boolean shown = AppRun.texts(root(fav)).contains("Regensburg");
			if (!shown)
				fav.onBackPressed();
			return shown;
		}));
		String texts = AppRun.texts(root(fav));
		// Each region row shows an approximate size in KB.
		assertTrue(texts, texts.contains("Altmühltal") && texts.contains("ca. ") && texts.contains(" KB"));
		ListView regions = fav.findViewById(R.id.offline_map_region_list);
		// the region's picture leaves the row's texts most of its width
		assertTrue(regions.getChildAt(0).findViewById(R.id.offline_region_name).getWidth() > regions.getWidth() / 2);
		// Outside edit mode, a tap opens the region's download dialog.
		regions.getChildAt(0).performClick();
		AppRun.idle(300);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.offlinemap_downloadbutton).performClick();
		// the dialog closes itself once the region is installed
		assertTrue(waitLong(() -> !dialog.isShowing()));
		// The region's zip came from the server before it was installed into the tile cache.
		assertTrue(server.requests.contains("tiles.example/maps/offlinemaps1.zip"));
		assertTrue(tilesOnDisk() > 0);
		// deletion: edit mode, check the region, delete, confirm
		find(root(app.main), "Bearbeiten").performClick();
		// In edit mode the same tap checks the row instead.
		regions.getChildAt(0).performClick();
		fav.findViewById(R.id.offlinemap_delete_button).performClick();
		AppRun.idle(300);
		find(root(ShadowDialog.getLatestDialog()), "Ja").performClick();
		AppRun.idle(300);
		// Tiles are removed in the background, hence the wait.
		assertTrue(waitLong(() -> tilesOnDisk() == 0));
	}
}
