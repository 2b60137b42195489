/*
 * Drives the Settings preference screen by tapping rows of its list and picking entries in its
 * list dialogs. It then checks what ends up in ProfileManager's current EFA preferences and app
 * preferences once the activity has been paused, stopped and destroyed, and what a newly built
 * Settings shows. The first test also checks that the efaKey entry appears in versionGroup only
 * after debugSwitch has been tapped with a certain rhythm of pauses. The second checks that stored
 * values left untouched on the screen survive opening and leaving it. StandInRun supplies one
 * StandInServer for the whole class.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;
import com.ixvatro.standin.StandInRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInRun {

	/** Taps the preference's row in the settings list. */
	private static void tap(Settings s, String key) {
		// The row is matched by identity in the root adapter, so a preference that is not on the
		// screen ends in the AssertionError below instead of a silent no-op; onItemClick receives
		// the row position as a real list click would.
		Preference p = s.findPreference(key);
		ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p) {
				s.getPreferenceScreen().onItemClick(s.getListView(), null, i, 0);
				return;
			}
		throw new AssertionError(key + " not shown");
	}

	/** Picks an entry of the list dialog just opened (Robolectric runs the dialog's own dismiss only on attach, so it is dismissed here). */
	private static void choose(int index) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		dialog.dismiss();
		AppRun.idle(100);
	}

	/**
	 * Each pause is slept before its tap, so (0, 1000, 200, 1000) means four taps with gaps of 0,
	 * 1, 0.2 and 1 seconds; the sleeps are real, so the test takes that long.
	 */
	private static void tapSecret(Settings s, long... pausesMs) throws Exception {
		for (long ms : pausesMs) {
			Thread.sleep(ms);
			tap(s, "debugSwitch");
		}
		AppRun.idle(100);
	}

	@Test
	public void choicesAreStoredOnLeavingAndShownAgainAndTheEfaSwitchOpensOnlyToTheSecretPattern() throws Exception {
		// Backends and the stored email are set before the activity is built; the screen then
		// lists a category titled AsyncDummyTicketing, and the email must still be stored after
		// leaving.
		AppConfig.getInstance().Ticketing_Backends = new String[] { "AsyncDummyMobileTicketing", "VBSWebTicketing" };
		ProfileManager.getInstance().getCurrentEfaPrefs().edit().putString(VBSWebTicketingSettings.KEY_EMAIL, "rad@example.org").commit();
		AppConfig.EfaConfig test = AppConfig.getInstance().new EfaConfig();
		test.Label = "Test-EFA";
		// A second EFA config under the key Efa2; after choose(1) on the efaKey dialog, the test
		// expects Efa2 to be the active key.
		AppConfig.getInstance().EfaConfigs.put("Efa2", test);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, intent).setup();
		Settings s = controller.get();
		PreferenceCategory versionGroup = (PreferenceCategory) s.findPreference("versionGroup");
		// the ticketing backend's category stands before the misc group
		Preference ticketing = null;
		// Picks the category by its title; if no title matches, ticketing stays null and the order
		// check throws a NullPointerException instead of failing an assertion.
		for (int i = 0; i < s.getPreferenceScreen().getPreferenceCount(); i++)
			if ("AsyncDummyTicketing".equals(s.getPreferenceScreen().getPreference(i).getTitle()))
				ticketing = s.getPreferenceScreen().getPreference(i);
		assertTrue(ticketing.getOrder() < s.findPreference("miscGroup").getOrder());

		tap(s, "routeType");
		choose(1); // fewest interchanges
		// Turning this box off is expected to store lineRestriction as "403" and to show
		// exclMOT_0_onlyRegional checked when the screen is opened again.
		tap(s, "exclMOT_0_noICE"); // off: only regional trains
		tap(s, "wheelchair");
		tap(s, "cyclePathType");
		choose(1); // own settings open the detailed options
		tap(s, "elevFac");
		tap(s, "positioningMode");
		choose(1);

		tapSecret(s, 0, 0); // too fast: stays locked
		assertNull(versionGroup.findPreference("efaKey"));
		// Four taps with this rhythm must add efaKey to versionGroup and enable it.
		tapSecret(s, 0, 1000, 200, 1000);
		assertTrue(versionGroup.findPreference("efaKey").isEnabled());
		tap(s, "efaKey");
		choose(1);
		// Every check below runs only after pause, stop and destroy, because the choices are
		// expected to be written when the screen is left.
		controller.pause().stop().destroy();

		SharedPreferences efa = ProfileManager.getInstance().getCurrentEfaPrefs();
		assertEquals("LEASTINTERCHANGE", efa.getString("routeType", null));
		assertEquals("403", efa.getString("lineRestriction", null));
		assertTrue(efa.getBoolean("wheelchair", false));
		assertEquals("0", efa.getString("elevFac", null));
		assertEquals("CUSTOM_ROUTE", ProfileManager.getInstance().getAppPreference("cyclePathType"));
		assertEquals("POSITIONING_HIGH_ACCURACY", ProfileManager.getInstance().getAppPreferences().getString("positioningMode", null));
		assertEquals("Efa2", ProfileManager.getInstance().getActiveEfaKey());
		assertEquals("rad@example.org", efa.getString(VBSWebTicketingSettings.KEY_EMAIL, null));

		// A fresh activity with the same intent has to show the stored choices in its summaries
		// and check boxes.
		s = Robolectric.buildActivity(Settings.class, intent).setup().get();
		assertEquals("Wenig Umstiege", s.findPreference("routeType").getSummary());
		assertEquals("Nur rollstuhlgerechte Verbindungen", s.findPreference("wheelchair").getSummary());
		assertTrue(s.findPreference("elevFac").isEnabled());
		assertTrue(((android.preference.CheckBoxPreference) s.findPreference("exclMOT_0_onlyRegional")).isChecked());
		assertTrue(!((android.preference.CheckBoxPreference) s.findPreference("exclMOT_0_noICE")).isChecked());
	}

	@Test
	public void storedNoSurchargeAndFeederChoicesSurviveOpeningAndLeaving() throws Exception {
		SharedPreferences efa = ProfileManager.getInstance().getCurrentEfaPrefs();
		// Values are stored first and nothing is tapped, so leaving the screen must not overwrite
		// them with values derived from its own state.
		efa.edit().putString("lineRestriction", "402").putString("trITDepMOT", "102").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		Robolectric.buildActivity(Settings.class, intent).setup().pause().stop().destroy();

		assertEquals("402", efa.getString("lineRestriction", null));
		assertEquals("102", efa.getString("trITDepMOT", null));
	}
}
