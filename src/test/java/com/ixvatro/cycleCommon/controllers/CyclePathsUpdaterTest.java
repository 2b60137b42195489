/*
 * Drives the cycle-path update through the app's screens against StandInServer. A manual first
 * load brings in three paths, and a daily changelog check offers a rename and a removal, then
 * applies them. A further check reports an app too old for the server's data. startNextDay
 * backdates the last-update timestamp, reruns the updater's start-up and opens the tab, waiting
 * until no update is running. A second test parses a changelog directly to check how data versions
 * compare.
 */
package com.ixvatro.cycleCommon.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.bayernnetz.R;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.util.update.ChangelogParser;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class CyclePathsUpdaterTest {

	/**
	 * Compared with equals against each recorded request, which the server keeps as host and path
	 * without a scheme.
	 */
	private static final String CHANGELOG = "www.cycle-net.example/radlapp/cyclepaths2/changelog2.json";
	private static StandInServer server;

	// Robolectric keeps the app's static singletons between test classes: the profile manager
	// (preferences of an earlier test's app) is dropped before and after, so each app starts new.
	@BeforeClass
	public static void startServer() throws Exception {
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
	}

	/**
	 * Counts requests for the changelog, which tells whether a check reached the server.
	 */
	private static long changelogRequests() {
		return server.requests.stream().filter(CHANGELOG::equals).count();
	}

	/** The app's start a day later: the daily check of the application, then splash, main screen and cycle-path tab. */
	private static Activity startNextDay(CycleCommonApp app) throws Exception {
		// 25 × 3600 × 1000 = 90,000,000 ms, so the last update looks 25 hours old, past the
		// one-day interval.
		ProfileManager.getInstance().setAppPreference(CyclePathsUpdater.CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP,
				String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
		// initCyclePathsUpdater is called by reflection, so the backdated timestamp is read again.
		ReflectionHelpers.callInstanceMethod(app, "initCyclePathsUpdater");
		final Activity tab = new AppRun().startApp().openTab("BfR");
		AppRun.waitFor(() -> !app.getCyclePathsUpdater().isUpdateRunning());
		// Gives the list and the status view time to show the result.
		AppRun.idle(200);
		return tab;
	}

	@Test
	public void dailyChangelogCheckUpdatesChangedAndRemovedPaths() throws Exception {
		final CycleCommonApp app = (CycleCommonApp) RuntimeEnvironment.getApplication();
		final Activity tab = new AppRun().startApp().openTab("BfR");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(tab.findViewById(R.id.cycle_paths_update_status_view)).contains(tab.getString(R.string.update_hint_manual))));
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		// The manual update loads three paths.
		assertTrue(AppRun.waitFor(() -> list.getCount() == 3));
		assertEquals("Isarradweg", app.getDBHelper().getCyclePathWithOfficialID(103).getTitle());

		// Checked at most once a day.
		long checks = changelogRequests();
		// Rerunning the start-up check with the fresh timestamp sends no further changelog
		// request.
		ReflectionHelpers.callInstanceMethod(app, "initCyclePathsUpdater");
		AppRun.idle(500);
		assertEquals(checks, changelogRequests());

		// After this change, 101 has a new title and 103 is gone, as the assertions below show.
		server.publishChange("101", "Altmühltal-Radweg (neu)", "103");
		final Activity next = startNextDay(app);
		// The daily check only marks the update as required. The list changes after the button is
		// clicked.
		assertEquals(CyclePathsUpdater.STATE_UPDATE_REQUIRED, app.getCyclePathsUpdater().getCurrentState());
		assertEquals(View.VISIBLE, next.findViewById(R.id.cycle_paths_update_status_view).getVisibility());
		assertTrue(AppRun.texts(next.findViewById(R.id.cycle_paths_update_status_view)).contains(next.getString(R.string.update_hint_manual)));
		next.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView nextList = next.findViewById(R.id.list);
		// Three paths less the removed one leaves two.
		assertTrue(AppRun.waitFor(() -> nextList.getCount() == 2));
		assertTrue(AppRun.waitFor(() -> next.findViewById(R.id.cycle_paths_update_status_view).getVisibility() == View.GONE));
		assertTrue(AppRun.texts(nextList).contains("Altmühltal-Radweg (neu)"));
		assertEquals("Altmühltal-Radweg (neu)", app.getDBHelper().getCyclePathWithOfficialID(101).getTitle());
		assertEquals("Donauradweg", app.getDBHelper().getCyclePathWithOfficialID(102).getTitle());
		assertNull(app.getDBHelper().getCyclePathWithOfficialID(103));

		// The server's data now need a newer app than this one (version code 1).
		server.setRequiredAppVersion("2");
		final Activity later = startNextDay(app);
		assertEquals(CyclePathsUpdater.STATE_APP_INCOMPATIBLE, app.getCyclePathsUpdater().getCurrentState());
		assertEquals(View.VISIBLE, later.findViewById(R.id.cycle_paths_update_status_view).getVisibility());
		assertTrue(AppRun.texts(later.findViewById(R.id.cycle_paths_update_status_view)).contains(later.getString(R.string.update_hint_incompatible_app)));
		// The incompatible state leaves the two paths already loaded in place.
		assertEquals(2, ((ListView) later.findViewById(R.id.list)).getCount());
	}

	/** Data version 10 follows 9: it is the newest and its changes are applied to data of version 9. */
	@Test
	public void twoDigitDataVersionIsNewerThanOneDigit() throws Exception {
		ChangelogParser parser = new ChangelogParser();
		// Changesets for data versions 9 and 10, in that order.
		parser.parseChangelog(new java.io.ByteArrayInputStream("{\"av\":\"1\",\"cs\":[{\"v\":\"9\",\"c\":[\"101\"]},{\"v\":\"10\",\"c\":[\"102\"]}]}".getBytes()));
		// The expected "10" shows that versions compare as numbers: as text, "9" would sort after
		// "10".
		assertEquals("10", parser.getDataVersion());
		// Only the changeset of version 10 is newer than 9.
		assertEquals(1, parser.getMostRecentChangesets("9").size());
	}
}
