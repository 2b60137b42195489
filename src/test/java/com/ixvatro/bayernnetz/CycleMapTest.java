/*
 * Exercises the map of the aroundMe tab in native graphics mode. The map view is drawn into
 * bitmaps, and the share of pixels near a reference colour tells whether tiles of a given map type
 * are shown. Two-pointer MotionEvents built by pinch simulate zoom gestures. The map-type and POI
 * dialogs are worked through their labelled views, and a simulated GPS fix centres the map. The
 * first test checks that the centre does not move when one pointer remains after a pinch.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInRun;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CycleMapTest extends StandInRun {

	/**
	 * Depth-first search returning the first TextView whose text equals the given text, or null
	 * when there is none.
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

	/** share of the drawn map's pixels in (about) the colour */
	private static double share(View map, int rgb) {
		return share(map, rgb, 2);
	}

	/**
	 * Samples every step-th pixel each way and scales the hit count by step², estimating the share
	 * of all pixels. For a 400×600 map at step 2, 30000 hits of 60000 samples give
	 * 2·2·30000/240000 = 0.5. The map must have a non-zero size, or createBitmap throws.
	 */
	private static double share(View map, int rgb, int step) {
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x += step)
			for (int y = 0; y < b.getHeight(); y += step)
				if (near(b.getPixel(x, y), rgb))
					n++;
		return (double) step * step * n / (b.getWidth() * b.getHeight());
	}

	/** equal but for the few steps JPEG tiles shift a colour */
	private static boolean near(int pixel, int rgb) {
		// Shifts 0, 8 and 16 compare the blue, green and red bytes, and alpha is ignored. Each
		// channel may differ by at most 3: 0xF4EDE6 is near 0xF2EFE6 (differences 2, 2, 0).
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 3)
				return false;
		return true;
	}

	/**
	 * Opens the map-type dialog, taps the entry with the given label and idles 300 ms so the
	 * switch runs on the main looper.
	 */
	private static void chooseMapType(Activity tab, int label) throws Exception {
		tab.findViewById(R.id.routing_activity_map_control_map_type_button).performClick();
		byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), tab.getString(label)).performClick();
		AppRun.idle(300);
	}

	/**
	 * Builds a two-pointer event centred at (200, 300), with pointer ids 0 and 1 at 200 − spread
	 * and 200 + spread: spread 20 puts them at 180 and 220, 40 px apart.
	 */
	private static MotionEvent pinch(long down, int action, float spread) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200 + (i == 0 ? -spread : spread);
			coords[i].y = 300;
		}
		// After the two arrays, the arguments are metaState 0, buttonState 0, x and y precision 1,
		// deviceId 0, edgeFlags 0, source 0 and flags 0; the event time is now and the down time
		// is shared.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void liftingOneFingerOfAPinchDoesNotMoveTheMap() throws Exception {
		AppRun app = new AppRun().startApp();
		final Activity tab = app.openTab("aroundMe");
		CycleMap cycleMap = ReflectionHelpers.getField(tab, "cycleMap");
		final MapSurfaceView map = cycleMap.getMapView();
		long down = SystemClock.uptimeMillis();
		// One pointer goes down and moves at (100, 300) before the two-pointer moves, so the
		// gesture starts as a single-finger drag.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 100, 300, 0));
		map.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 20));
		map.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 30));
		// A one-pointer move at x 230 matches the second pointer after the spread-30 pinch (200 +
		// 30); a delta of 0 demands exactly the same centre.
		double x = map.getCenter().getCoordX(), y = map.getCenter().getCoordY();
		// the second finger stays where it was after the pinch: the map must not jump
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 230, 300, 0));
		assertEquals(x, map.getCenter().getCoordX(), 0);
		assertEquals(y, map.getCenter().getCoordY(), 0);
	}

	@Test
	public void mapShowsTilesAndScaleAndItsControlsSwitchTypeZoomChoosePoisAndCentreOnThePosition() throws Exception {
		AppRun app = new AppRun().startApp();
		final Activity tab = app.openTab("aroundMe");
		CycleMap cycleMap = ReflectionHelpers.getField(tab, "cycleMap");
		final MapSurfaceView map = cycleMap.getMapView();
		// Tiles count as drawn once over half the map matches each map type's reference colour;
		// waitFor redraws and measures on every poll.
		assertTrue(AppRun.waitFor(() -> share(map, 0xF2EFE6) > 0.5));
		// scale bar: black line and text in front of the light tiles
		assertTrue(share(map, 0x000000, 1) > 0);

		chooseMapType(tab, R.string.satelliteview);
		assertEquals("sat", ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_map_type", null));
		assertTrue(AppRun.waitFor(() -> share(map, 0x2E5E2E) > 0.5));
		chooseMapType(tab, R.string.hybridview);
		assertEquals("hyb", ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_map_type", null));
		assertTrue(AppRun.waitFor(() -> share(map, 0x6D6D5A) > 0.5));
		chooseMapType(tab, R.string.mapview);
		assertTrue(AppRun.waitFor(() -> share(map, 0xF2EFE6) > 0.5));

		// two fingers spread apart: one level in
		int level = map.getZoomlevel();
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 20));
		map.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 150));
		map.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 150));
		assertEquals(level + 1, map.getZoomlevel());

		// hide "Gastronomie" (category 1); the choice is kept
		tab.findViewById(R.id.routing_activity_map_control_select_pois).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		byText(dialog, "Gastronomie").performClick();
		byText(dialog, tab.getString(R.string.close)).performClick();
		// The hidden categories are stored as an app preference, read back here as the string 1.
		assertEquals("1", ProfileManager.getInstance().getAppPreference("Map.POICategoriesSelection.HiddenCategories", ""));

		// a fix by the Donau in Ingolstadt, then "my position"
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(48.7465);
		l.setLongitude(11.4390);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The position button is pressed before the fix arrives, and the centre is compared with
		// the app's current position after 300 ms of idling, allowing 1 unit of difference.
		tab.findViewById(R.id.routing_activity_map_control_current_position).performClick();
		shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppRun.idle(300);
		double x = GlobalDataManager.getInstance().getCurrentOdv().getCoordX(), y = GlobalDataManager.getInstance().getCurrentOdv().getCoordY();
		assertTrue(x > 4400000);
		assertEquals(x, map.getCenter().getCoordX(), 1);
		assertEquals(y, map.getCenter().getCoordY(), 1);
		// zoomed in, the stops and POIs around show: the inn of the hidden "Gastronomie" is not among them
		List<PointLayer.InteractablePoint> around = ReflectionHelpers.getField(ReflectionHelpers.getField(cycleMap, "surroundingsLayer"), "points");
		map.setZoomlevel(9);
		// A share is never negative, so the first part always holds and only draws the map; the
		// outcome rests on the list becoming non-empty.
		assertTrue(AppRun.waitFor(() -> share(map, 0, 8) >= 0 && !around.isEmpty())); // drawing the map asks for them
		assertTrue(around.stream().noneMatch(p -> p.getOdv().getName().contains("Radlerrast")));
	}
}
