/*
 * Drives cycle-path guidance end to end under Robolectric. It hands the app the guidance service's
 * binder, picks the Altmühltal path on the BfR tab and opens its map, then starts guidance through
 * the "Mehr" menu and its settings dialog. It then feeds GPS fixes given in NAV4 metres. Each fix
 * is converted to WGS84 and followed by one main-loop period, so the app has reacted before the
 * HUD, notification and toast are read. Guidance must end at the destination and, in a second run,
 * through the action bar's off button, and each end must leave no bound service connection.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.CycleCommonHermesService;
import com.ixvatro.standin.StandInRun;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HermesGuidanceTest extends StandInRun {

	/**
	 * Converts the path's NAV4 metre coordinates into WGS84 decimal degrees, so moveTo can take
	 * positions in the same units as the path.
	 */
	private final CoordinateTransformer toWgs84 = new CoordinateTransformer("NAV4", "WGS84[DD.ddddd]");

	/**
	 * Depth-first search for the first shown TextView whose text equals the given text exactly;
	 * returns null when none matches, so a missing label fails at the caller's performClick.
	 */
	private static View byText(View v, String text) {
		// isShown skips views that are hidden themselves or sit under a hidden parent, so a hidden
		// copy of a label is not clicked.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byText(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** a GPS fix at the NAV4 position, then one heartbeat of the main loop */
	private void moveTo(double x, double y) {
		Coordinate c = new Coordinate();
		c.setX(x);
		c.setY(y);
		// After conversion X holds the longitude and Y the latitude, which is how the next lines
		// read them.
		c = toWgs84.transformCoordinate(c);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(c.getX());
		l.setLatitude(c.getY());
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Advances the main looper by one MainLoop period so the periodic tick that handles the
		// fix runs; the second idle then runs whatever that tick posted without moving the clock.
		ShadowLooper.idleMainLooper(MainLoop.getInstance().getPeriod(), TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
	}

	private static String notificationText() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws when no notification was posted; String.valueOf turns a missing text into
		// "null", so the assertion still compares strings.
		return String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** the cycle path's map, "Mehr", "Navigation starten", "Ständig", "Starten" */
	private void startGuidance(AppRun app, Activity tab) {
		byText(app.main.getWindow().getDecorView(), tab.getString(R.string.more_button)).performClick();
		// The "Mehr" menu is the latest popup window the application opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		byText(popup, tab.getString(R.string.hermes_turn_on)).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		// Chooses the high-battery-consumption option, the "Ständig" entry, before confirming with
		// OK.
		settings.findViewById(R.id.dialog_hermes_settings_high_battery_consumption).performClick();
		settings.findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		// Runs the work posted by OK, such as the service bind and showing the HUD, before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void guidanceAlongACyclePathShowsDistanceWarnsOffRouteEndsAtTheDestinationAndTurnsOff() throws Exception {
		// the bound service as Android would bind it
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric connects no service by itself; registering this binder makes the app's
		// bindService call receive it.
		CycleCommonHermesService service = Robolectric.setupService(CycleCommonHermesService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, CycleCommonHermesService.class),
				service.onBind(new Intent(application, CycleCommonHermesService.class)));

		AppRun app = new AppRun().startApp();
		CycleCommonApp cycleApp = (CycleCommonApp) app.main.getApplication();
		final Activity tab = app.openTab("BfR");
		// Only waits here, without asserting; the list count below is the check.
		AppRun.waitFor(() -> tab.findViewById(R.id.cycle_paths_update_status_view_button).isEnabled());
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));
		// Altmühltal-Radweg: 4436000,758000 ... 4442300,758400 (NAV4, metres)
		int altmuehl = 0;
		// Scans the rows for the one whose texts contain "Altmühltal", since the test does not
		// rely on where that path sits among the three.
		while (!AppRun.texts(list.getChildAt(altmuehl)).contains("Altmühltal"))
			altmuehl++;
		list.performItemClick(list.getChildAt(altmuehl), altmuehl, list.getItemIdAtPosition(altmuehl));
		byText(app.main.getWindow().getDecorView(), tab.getString(R.string.map)).performClick();

		startGuidance(app, tab);
		assertTrue(cycleApp.isHermesRunning());
		TextView hud = tab.findViewById(R.id.routing_activity_hermes_hud);
		assertEquals(View.VISIBLE, hud.getVisibility());
		// Exactly one connection while guidance runs; the later checks expect none after each
		// stop.
		assertEquals(1, shadowOf(application).getBoundServiceConnections().size());

		// This fix lies 40 m from the nearest point of the path, so the HUD and the notification
		// both show the closest-point text with $DISTANCE$ filled as "40 m".
		moveTo(4436434, 758237);
		String distance = tab.getString(R.string.hermes_hud_closestpoint).replace("$DISTANCE$", "40 m");
		assertEquals(distance, hud.getText().toString());
		assertEquals(distance, notificationText());

		// y 759100 lies at least 700 m outside the path's y range of 758000 to 758400, so the
		// off-track toast must appear.
		moveTo(4437800, 759100);
		assertEquals(tab.getString(R.string.hermes_off_track), ShadowToast.getTextOfLatestToast());

		// 10 m short of the path's end at 4442300,758400; reaching the destination stops guidance,
		// hides the HUD and unbinds the service.
		moveTo(4442290, 758400);
		assertFalse(cycleApp.isHermesRunning());
		assertEquals(View.GONE, hud.getVisibility());
		assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());

		// again, and off by the action bar's button
		startGuidance(app, tab);
		assertTrue(cycleApp.isHermesRunning());
		assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
		// Second stop, this time through the action bar's turn-off label instead of reaching the
		// destination.
		byText(app.main.getWindow().getDecorView(), tab.getString(R.string.hermes_turn_off)).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(cycleApp.isHermesRunning());
		assertEquals(View.GONE, hud.getVisibility());
		assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
	}
}
