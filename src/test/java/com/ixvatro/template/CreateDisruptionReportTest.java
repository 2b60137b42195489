/*
 * Runs the disruption report screen under Robolectric as community user user-1, placed beside
 * Ingolstadt Hauptbahnhof. The test picks the stop, the line and the kind of disruption from the
 * screen's dialogs, submits, and reads the stored report back. The open helper sets the community
 * base URL, the allowed disruption values and the user's permits before starting the screen, then
 * feeds it a GPS fix and waits for the nearest stop to appear. The submit helper waits for the
 * screen to finish and for the report list to be reloaded. The two tests differ in the permits
 * value, which decides whether a free-text note is offered and sent.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.standin.StandInRun;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateDisruptionReportTest extends StandInRun {

	/** Opens the screen as the given community user and gives the device a GPS fix beside Ingolstadt Hauptbahnhof. */
	private static CreateDisruptionReport open(int permits) throws Exception {
		AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://www.cycle-net.example/community";
		// The four semicolon-separated values are the disruption kinds; in the type dialog, item 3
		// is CANCELED and item 1 is SLIGHTLY_DELAYED.
		AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues = "EARLY;SLIGHTLY_DELAYED;HEAVILY_DELAYED;CANCELED";
		ProfileManager.getInstance().setMobileCommunityID("user-1");
		ProfileManager.getInstance().setMobileCommunityPermits(permits);
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the screen starts, and the fix is simulated only after it has
		// started; the wait then holds until the location button names the nearest stop.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final CreateDisruptionReport screen = AppRun.start(new Intent(context, CreateDisruptionReport.class), null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.7447);
		fix.setLongitude(11.4373);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(screen.findViewById(R.id.create_disruption_location_button)).contains("Hauptbahnhof")));
		return screen;
	}

	private static List<String> items() {
		// Each item of the latest alert dialog is turned into a String, so the lists can be
		// compared with plain text.
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
	}

	/** Submits and reads the reports back as the app lists them. */
	private static Report submit(final CreateDisruptionReport screen) throws Exception {
		screen.findViewById(R.id.create_disruption_submit_button).performClick();
		assertTrue(AppRun.waitFor(() -> screen.isFinishing()));
		assertEquals("Meldung erstellt", ShadowToast.getTextOfLatestToast());
		// Clearing the stored list first means the wait below ends only once refreshNotes has
		// loaded a new list, not on the list that existed before submitting.
		GlobalDataManager.getInstance().saveGlobalValue("Reports", null);
		GlobalDataManager.getInstance().refreshNotes();
		assertTrue(AppRun.waitFor(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") != null));
		@SuppressWarnings("unchecked")
		List<Report> reports = (List<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		// The last report in the list is taken as the one just submitted.
		return reports.get(reports.size() - 1);
	}

	@Test
	public void userReportsACancelledLineAtTheNearestStopWithANote() throws Exception {
		CreateDisruptionReport screen = open(1);
		// Opening leaves an alert dialog behind, but it must not be showing before the user taps
		// anything.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		screen.findViewById(R.id.create_disruption_location_button).performClick();
		// Only one stop is offered near the fix.
		assertEquals(Arrays.asList("Hauptbahnhof"), items());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		screen.findViewById(R.id.create_disruption_line_button).performClick();
		List<String> lines = items();
		assertTrue(lines.containsAll(Arrays.asList("RE 1 München Hauptbahnhof", "RE 1 Nürnberg Hauptbahnhof", "RB 16 Regensburg Hauptbahnhof")));
		// The line is chosen by its text, because the order of the offered lines is not asserted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(lines.indexOf("RE 1 München Hauptbahnhof"));
		screen.findViewById(R.id.create_disruption_disruption_type_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		((EditText) screen.findViewById(R.id.create_disruption_note_textfield)).setText("Zug fällt aus, \"Ersatzbus\" ab 10 Uhr");

		Report report = submit(screen);
		assertEquals("CANCELED", report.getContent());
		// The chosen item "RE 1 München Hauptbahnhof" comes back split into the line name and the
		// direction.
		assertEquals("RE 1", report.getReferencedLines().get(0).getName());
		assertEquals("München Hauptbahnhof", report.getReferencedLines().get(0).getDirection());
		// The note keeps its quotation marks and umlaut unchanged through submit and reload.
		assertEquals("Zug fällt aus, \"Ersatzbus\" ab 10 Uhr", report.getReferencedNote());
	}

	@Test
	public void withoutTheFreeTextPermitNoNoteIsOfferedOrSent() throws Exception {
		// Permits 0 lacks the free-text permit, so the note field is hidden.
		CreateDisruptionReport screen = open(0);
		EditText note = screen.findViewById(R.id.create_disruption_note_textfield);
		assertEquals(View.GONE, note.getVisibility());
		// Text typed into the hidden field anyway must not be sent.
		note.setText("Zug fällt aus");

		Report report = submit(screen);
		// No kind was chosen here, yet the report carries SLIGHTLY_DELAYED, the second configured
		// value.
		assertEquals("SLIGHTLY_DELAYED", report.getContent());
		assertNull(report.getReferencedNote());
	}
}
