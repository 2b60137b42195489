/*
 * Drives the info page reached from the BfR tab. The test starts the app, loads the cycle-path
 * list and opens the page through menu item 1. It then checks the feedback chooser's mail intent,
 * the VIEW intents of the four link buttons and the version label. Touching three corners of that
 * label unlocks a debug menu, and the test then checks the database-check dialog and the log
 * output of the database dump.
 */
package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.standin.StandInRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BfRInfoPageTest extends StandInRun {

	/**
	 * Clicks the view and returns the data URI of the activity it started, asserting a VIEW
	 * action; getNextStartedActivity consumes that intent, so each call sees only the intent of
	 * its own click.
	 */
	private static String urlOpenedBy(Activity page, int id) {
		page.findViewById(id).performClick();
		Intent i = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	/**
	 * Collects the menu's titles in item order; String.valueOf turns a missing title into "null"
	 * instead of throwing.
	 */
	private static List<String> titles(RoboMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/**
	 * Sends only ACTION_DOWN at view-local coordinates, with equal down and event time, so each
	 * call counts as a separate press.
	 */
	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void infoPageOpensFeedbackMailAndLinksShowsVersionAndItsHiddenDebugMenuChecksAndDumpsTheDatabase() throws Exception {
		AppRun app = new AppRun().startApp();
		final Activity tab = app.openTab("BfR");
		// The button is clicked only once it is enabled, and the list must then reach exactly
		// three rows before the menu is used.
		AppRun.waitFor(() -> tab.findViewById(R.id.cycle_paths_update_status_view_button).isEnabled());
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));

		// Robolectric records the activity started by menu item 1 without launching it, so the
		// test starts it from the recorded intent, with no parent.
		shadowOf(tab).clickMenuItem(1);
		Activity page = AppRun.start(shadowOf(tab).getNextStartedActivity(), null);
		assertTrue(page instanceof BfRInfoPage);

		page.findViewById(R.id.information_feedback).performClick();
		Intent chooser = shadowOf(page).getNextStartedActivity();
		// The feedback button starts a chooser, and the actual ACTION_SEND mail intent travels
		// inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@cycleapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("(Android) 1.0"));

		assertTrue(urlOpenedBy(page, R.id.information_imprint).endsWith("/android_impressum_en.html"));
		assertTrue(urlOpenedBy(page, R.id.information_termsofuse).endsWith("/android_nutzungsbedingungen_en.html"));
		assertTrue(urlOpenedBy(page, R.id.information_privacy).endsWith("/android_datenschutz_en.html"));
		assertTrue(urlOpenedBy(page, R.id.information_online_help).endsWith("/android_hilfe_en.html"));
		TextView version = page.findViewById(R.id.infopage_appversion);
		assertEquals(page.getString(R.string.app_version) + " 1.0", version.getText().toString());

		// no debug menu until the version's corners are touched top left, top right, bottom left
		RoboMenu menu = new RoboMenu(page);
		// The same RoboMenu is prepared before and after the touches; the second check only
		// requires both debug titles to be present.
		page.onPrepareOptionsMenu(menu);
		assertFalse(titles(menu).contains("DEBUG"));
		// Each touch lands 5 px inside a corner, so the label must be laid out larger than 10 px
		// each way.
		touch(version, 5, 5);
		touch(version, version.getWidth() - 5, 5);
		touch(version, 5, version.getHeight() - 5);
		page.onPrepareOptionsMenu(menu);
		assertTrue(titles(menu).containsAll(Arrays.asList("Disable Debug", "DEBUG")));

		shadowOf(page).clickMenuItem(23); // "Check database"
		// The check shows its result in a dialog, polled until its texts contain OK!.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("OK!")));

		// The log is cleared so only output from the dump is searched, and it is read right after
		// the click without waiting.
		ShadowLog.clear();
		shadowOf(page).clickMenuItem(10); // "Dump db"
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			log.append(item.msg).append('\n');
		assertTrue(log.toString().contains("CYCLE PATHS"));
		assertTrue(log.toString().contains("Altmühltal-Radweg"));
	}
}
