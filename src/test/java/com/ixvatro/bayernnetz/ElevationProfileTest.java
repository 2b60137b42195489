package com.ixvatro.bayernnetz;

import static com.ixvatro.bayernnetz.SavedPathsRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
/** The elevation profile of an official path, opened from its map page. */
public class ElevationProfileTest extends SavedPathsRun {

	@Test
	public void officialPathShowsItsProfileImageAndHeights() throws Exception {
		AppRun app = start();
		Activity tab = pathsTab(app);
		ListView list = tab.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		AppRun.idle(300);
		find(root(app.main), "Karte").performClick();
		AppRun.idle(1000);
		find(root(app.main), "Mehr").performClick();
		AppRun.idle(300);
		PopupWindow pw = shadowOf(app.main.getApplication()).getLatestPopupWindow();
		find(pw.getContentView(), "Höhenprofil").performClick();
		assertTrue(waitLong(() -> server.requests.contains("www.cycle-net.example/radlapp/profile/PathElevationProfile.101.png")));
		String texts = AppRun.texts(root(ShadowDialog.getLatestDialog()));
		// length, highest and lowest point of the path's data
		assertTrue(texts, texts.startsWith("Höhenprofil\n166 km\n520 m\n310 m\n"));
		ImageView profile = ShadowDialog.getLatestDialog().findViewById(R.id.elevationProfile);
		assertTrue(AppRun.waitFor(() -> profile.getDrawable() != null));
		assertEquals(600, ((BitmapDrawable) profile.getDrawable()).getBitmap().getWidth()); // drawn from the path's line
	}

	/** For an own route, the profile of a planned trip is asked for within the trip's session. */
	@Test
	public void plannedTripShowsTheProfileFromItsSession() throws Exception {
		AppRun app = start();
		plan((TabbedRoutingActivity) app.openTab("routing"), "Marienplatz", "Freising");
		more(app, "Höhenprofil");
		assertTrue(waitLong(() -> AppRun.texts(root(ShadowDialog.getLatestDialog())).contains(" km\n")));
		String texts = AppRun.texts(root(ShadowDialog.getLatestDialog()));
		// length, highest and lowest point of the trip's line
		assertTrue(texts, texts.startsWith("Höhenprofil\n32.8 km\n524 m\n443 m\n"));
		// total climb and descent in metres
		assertTrue(texts, texts.contains("\n26 hm\n81 hm\n"));
	}
}
