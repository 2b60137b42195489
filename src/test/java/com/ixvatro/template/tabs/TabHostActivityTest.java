/*
 * Starts TabHostActivity through AppRun.start, optionally with a "tab" extra, and checks which tab
 * comes first and how the map tab behaves. The map test reads MapGLView's private fields config,
 * zoomlevel and centerX through ReflectionHelpers, so renaming those fields breaks it. It checks
 * that the zoom button raises zoomlevel by one, that the right arrow key increases centerX, and
 * that a drag changes centerX again.
 */
package com.ixvatro.template.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.standin.StandInRun;
import com.ixvatro.template.TicketingBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest extends StandInRun {

	/**
	 * Without a tab the extra is left out, and the host must then show the ticketing tab.
	 */
	private static TabHostActivity start(String tab) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabHostActivity.class);
		if (tab != null)
			intent.putExtra("tab", tab);
		return AppRun.start(intent, null);
	}

	@Test
	public void hostShowsTheTicketingTabFirstAndSwitchesToTheMap() throws Exception {
		TabHostActivity host = start(null);
		// The host itself must be registered as the static current ticketing activity.
		assertSame(host, TicketingBaseActivity.currentTicketingActivity);
		assertEquals(TabbedTicketingActivity.TAB_TAG, host.getTabHost().getCurrentTabTag());
		assertTrue(AppRun.texts(host.getTabHost().getCurrentView()).contains("VERFÜGBAR"));

		host.showTab(TabHostActivity.MAP_TAG);
		assertEquals(TabHostActivity.MAP_TAG, host.getTabHost().getCurrentTabTag());
		View mapFrame = host.getTabHost().getCurrentView().findViewById(R.id.map_frame);
		assertTrue(((android.view.ViewGroup) mapFrame).getChildAt(0) instanceof MapGLView);
	}

	@Test
	public void mapTabZoomsAndPansByButtonKeysAndTouchesOverItsLayerConfiguration() throws Exception {
		final TabHostActivity host = start(TabHostActivity.MAP_TAG);
		View tab = host.getTabHost().getCurrentView();
		// The MapGLView is expected as the first child of map_frame.
		MapGLView map = (MapGLView) ((android.view.ViewGroup) tab.findViewById(R.id.map_frame)).getChildAt(0);
		final MapConfiguration config = ReflectionHelpers.getField(map, "config");
		// Waits until the layer configuration is valid before reading or changing the viewport.
		assertTrue(AppRun.waitFor(() -> config.isValid()));

		int zoom = ReflectionHelpers.getField(map, "zoomlevel");
		tab.findViewById(R.id.zoom_in_button).performClick();
		assertEquals(zoom + 1, (int) ReflectionHelpers.getField(map, "zoomlevel"));

		double x = ReflectionHelpers.getField(map, "centerX");
		// The key is dispatched through the activity and must be reported as handled; in MapGLView
		// a right key pans by -64, so centerX grows by 64 × 2^-zoomlevel.
		assertTrue(host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		double afterKey = ReflectionHelpers.getField(map, "centerX");
		assertTrue(afterKey > x);

		// A 60 pixel drag to the right from (100, 100); the check only asks for a change in
		// centerX, compared with a delta of 0.0.
		host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		host.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
		assertNotEquals(afterKey, (double) ReflectionHelpers.getField(map, "centerX"), 0.0);
	}
}
