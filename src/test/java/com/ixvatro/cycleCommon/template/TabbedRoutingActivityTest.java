/*
 * Exercises the routing tab end to end against the server that StandInRun provides. The tests
 * cover stop search and selection, a trip with a via and options, refusal without an origin, the
 * routing history, a long press on the map, sharing through a short link, and links that open a
 * trip. Each test starts the app through AppRun. routingTab then builds the tab's activity by hand
 * from the TabHost's intent and keeps its controller, so tests can pause and resume the tab to
 * deliver results and new intents.
 */
package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.bayernnetz.R;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.standin.StandInRun;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabbedRoutingActivityTest extends StandInRun {

	@org.junit.Before
	public void forgetRequests() {
		// The server lives on across tests, so its request log is emptied and lastRequest sees
		// only this test's requests.
		server.requests.clear();
	}

	/**
	 * Set by each test before routingTab, which reads app.main from it.
	 */
	private AppRun app;
	/**
	 * The controller of the tab that routingTab built last, used for pause and resume.
	 */
	private ActivityController<TabbedRoutingActivity> tabController;

	/** The routing tab's activity, started as the TabHost starts it, with its controller kept. */
	private TabbedRoutingActivity routingTab() throws Exception {
		app.main.getTabHost().setCurrentTabByTag("routing");
		// The activity class comes from the routing spec's content intent, so the test builds
		// whichever activity the main screen registers for that tab.
		Intent intent = shadowOf(shadowOf(app.main.getTabHost()).getSpecByTag("routing")).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<TabbedRoutingActivity> cls = (Class<TabbedRoutingActivity>) Class.forName(intent.getComponent().getClassName());
		tabController = Robolectric.buildActivity(cls, intent);
		// mParent is set before setup, so getParent() returns the main screen during create, as
		// for an activity hosted in a tab.
		ReflectionHelpers.setField(tabController.get(), "mParent", app.main);
		// Robolectric's setup runs create, start, post-create, resume and visible.
		return tabController.setup().get();
	}

	/** Types the text and taps the suggestion of the stop finder that contains it. */
	private static void pick(final AutoCompleteTextViewWithIcon input, final String text) throws Exception {
		input.requestFocus();
		input.setText(text);
		// The suggestions appear later, so the test waits until one containing the text exists.
		// The failure message names the text.
		assertTrue("suggestions for " + text, AppRun.waitFor(() -> indexOf(input.getAdapter(), text) >= 0));
		ListAdapter adapter = input.getAdapter();
		// The row view made by the adapter is clicked, and the first row whose full name contains
		// the text is taken.
		adapter.getView(indexOf(adapter, text), null, (ViewGroup) input.getParent()).performClick();
		AppRun.idle(200);
	}

	private static int indexOf(ListAdapter adapter, String text) {
		// A null adapter counts as having no suggestions and gives -1.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (((Odv) adapter.getItem(i)).getFullName().contains(text))
				return i;
		return -1;
	}

	private static View withText(View v, String text) {
		// Searches depth-first for a TextView whose whole text equals the given one. The first
		// match in child order wins. Null means no match, and the callers' performClick then
		// throws.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void tapInLatestDialog(String text) {
		// Searches the decor view of the dialog that Robolectric saw shown last.
		Dialog d = ShadowDialog.getLatestDialog();
		withText(d.getWindow().getDecorView(), text).performClick();
	}

	private String lastRequest(String path) {
		// The loop keeps overwriting, so the newest matching request wins. Null means no such
		// request was sent, which calculatingWithoutOriginIsRefused relies on.
		String last = null;
		for (String r : server.requests)
			if (r.contains(path))
				last = r;
		return last;
	}

	private AutoCompleteTextViewWithIcon input(Activity tab, int id) {
		return (AutoCompleteTextViewWithIcon) tab.findViewById(id);
	}

	/** Origin, destination and the calculate button on a fresh routing tab. */
	private TabbedRoutingActivity planFromMarienplatzToFreising() throws Exception {
		app = new AppRun().startApp();
		TabbedRoutingActivity tab = routingTab();
		// Typing "Marienplatz" and "Freising" picks the stops that the request checks below expect
		// as 1000102 and 1000103.
		pick(input(tab, R.id.routing_activity_origin_input), "Marienplatz");
		pick(input(tab, R.id.routing_activity_destination_input), "Freising");
		return tab;
	}

	@Test
	public void tripWithViaAndOptionsIsRequestedAndShownOnTheMapWithItsStripe() throws Exception {
		TabbedRoutingActivity tab = planFromMarienplatzToFreising();
		// a via, carried by train (carry bike) with 30 minutes interchange time
		tab.findViewById(R.id.routing_activity_add_via).performClick();
		// The first via field added carries the tag ViaTextBox0.
		AutoCompleteTextViewWithIcon via = (AutoCompleteTextViewWithIcon) tab.getWindow().getDecorView().findViewWithTag("ViaTextBox0");
		pick(via, "Ingolstadt");
		LinearLayout row = (LinearLayout) via.getParent();
		// Children 3 and 2 of the via row are pressed in that order. The second press opens the
		// dialog in which the view tagged "30" is chosen and confirmed.
		row.getChildAt(3).performClick();
		row.getChildAt(2).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("30").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();
		// options: avoid climbs, 20 km/h
		tab.findViewById(R.id.routing_activity_options_textview).performClick();
		TextView avoidClimbs = tab.findViewById(R.id.routing_activity_avoid_climbs);
		// Clicking until the label reads the on-text works whatever state the option starts in.
		while (!avoidClimbs.getText().toString().equals(tab.getString(R.string.avoid_climbs_on)))
			avoidClimbs.performClick();
		tab.findViewById(R.id.routing_activity_averagespeed).performClick();
		// The average-speed dialog offers choices tagged with their values. "20" is taken and
		// confirmed.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("20").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options_buttonbar_ok_button).performClick();

		tab.findViewById(R.id.routing_activity_calculate).performClick();
		assertTrue(AppRun.waitFor(() -> tab.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
		String request = lastRequest("/ultra/XML_TRIP_REQUEST2");
		// Each parameter must sit between ampersands or end the request, so cycleSpeed=20 does not
		// match cycleSpeed=200.
		for (String p : new String[]{"name_origin=1000102", "name_via1=1000104", "mot_via1=102", "dwellTime_via1=30",
				"name_destination=1000103", "cycleSpeed=20", "useElevationData=true"})
			assertTrue(p + " in " + request, request.contains("&" + p + "&") || request.endsWith("&" + p));
		View stripe = tab.findViewById(R.id.routing_activity_map_quickbar);
		String texts = AppRun.texts(stripe);
		assertTrue(texts, stripe.isShown() && texts.contains("Radweg Ingolstadt-"));
		// The destination picked as "Freising" has the full name "Bahnhof, Freising" and the name
		// "Bahnhof".
		assertEquals("Bahnhof", tab.getShownTrip().getDestination().getName());
	}

	@Test
	public void calculatingWithoutOriginIsRefused() throws Exception {
		app = new AppRun().startApp();
		TabbedRoutingActivity tab = routingTab();
		pick(input(tab, R.id.routing_activity_destination_input), "Freising");
		tab.findViewById(R.id.routing_activity_calculate).performClick();
		AppRun.idle(500);
		// The refusal shows as a toast, no trip request reaches the server, and the tab stays on
		// its panel.
		assertEquals(tab.getString(R.string.no_origin_set), ShadowToast.getTextOfLatestToast());
		assertEquals(null, lastRequest("/ultra/XML_TRIP_REQUEST2"));
		assertEquals(TabbedRoutingActivity.STATE_PANEL, tab.getCurrentState());
	}

	/** Taps the action-bar button with the given text (the bar belongs to the main screen). */
	private void tapAction(String text) {
		// Finds the button by its label in the main screen's action bar and clicks it. A missing
		// label makes this throw.
		withText(app.main.findViewById(R.id.action_bar_action_container), text).performClick();
	}

	private void calculateAndWaitForMap(TabbedRoutingActivity tab) throws Exception {
		tab.findViewById(R.id.routing_activity_calculate).performClick();
		assertTrue(AppRun.waitFor(() -> tab.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
	}

	@Test
	public void historyBringsAnEarlierTripBackIntoThePanelAndDeletesTheChosenOne() throws Exception {
		TabbedRoutingActivity tab = planFromMarienplatzToFreising();
		// First trip: Marienplatz to Freising.
		calculateAndWaitForMap(tab);
		// no option touched: the panel shows "Steigungen nicht meiden" and the request matches it
		assertTrue(lastRequest("/ultra/XML_TRIP_REQUEST2").contains("&useElevationData=false"));
		// Goes back from the map to the panel, where the second trip is entered.
		tab.onBackPressed();
		pick(input(tab, R.id.routing_activity_origin_input), "Regensburg");
		pick(input(tab, R.id.routing_activity_destination_input), "Nürnberg");
		calculateAndWaitForMap(tab);
		tab.onBackPressed();

		// the history link has a row of its own, below the via links (320 px wide screen)
		assertTrue(tab.findViewById(R.id.routing_activity_history).getTop() >= tab.findViewById(R.id.routing_activity_add_via).getBottom());
		tab.findViewById(R.id.routing_activity_history).performClick();
		// The history may be started for a result from the main screen or from the tab, so both
		// are asked.
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(app.main).getNextStartedActivityForResult();
		if (forResult == null)
			forResult = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(23, forResult.requestCode);
		// The history activity is built from the captured intent, since Robolectric only records
		// the start.
		Activity history = Robolectric.buildActivity(RoutingHistoryActivity.class, forResult.intent).setup().get();
		ListView list = history.findViewById(R.id.list);
		// Both calculated trips are listed.
		assertEquals(2, list.getCount());
		// The newest trip, Regensburg to Nürnberg, is row 0.
		assertTrue(AppRun.texts(list.getAdapter().getView(0, null, list)).contains("Regensburg"));
		// the list hands back the empty row of a trip without origin or destination for reuse
		assertTrue(AppRun.texts(list.getAdapter().getView(0, new android.view.View(history), list)).contains("Regensburg"));
		// long press on the latest trip, delete it (Robolectric's showDialog(id, args) calls only
		// onCreateDialog(id), so the dialog the long press asks for is made here with its args)
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		android.os.Bundle args = new android.os.Bundle();
		args.putInt("com.ixvatro.RoutingHistoryActivity.SelectedItem", 0);
		ReflectionHelpers.<Dialog>callInstanceMethod(history, "onCreateDialog", ReflectionHelpers.ClassParameter.from(int.class, 23),
				ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args)).show();
		tapInLatestDialog(history.getString(R.string.delete));
		list = history.findViewById(R.id.list);
		// After Regensburg to Nürnberg is deleted, only Marienplatz to Freising remains, and
		// choosing it finishes the history.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(history.isFinishing());

		tabController.pause();
		// While the tab is paused, it receives the history's result for the request it made. On
		// resume the chosen trip appears in the panel fields.
		shadowOf(tab).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		tabController.resume();
		assertEquals("Marienplatz, München", input(tab, R.id.routing_activity_origin_input).getText().toString());
		assertEquals("Bahnhof, Freising", input(tab, R.id.routing_activity_destination_input).getText().toString());
		calculateAndWaitForMap(tab);
		// Recalculating the restored trip sends Marienplatz's stop id again.
		assertTrue(lastRequest("/ultra/XML_TRIP_REQUEST2").contains("&name_origin=1000102&"));
	}

	@Test
	public void longPressOnTheMapPutsTheNearestStopIntoTheRoutingPanel() throws Exception {
		app = new AppRun().startApp();
		TabbedRoutingActivity tab = routingTab();
		// Switches the tab to its map through the action bar.
		tapAction(tab.getString(R.string.map));
		assertEquals(TabbedRoutingActivity.STATE_MAP, tab.getCurrentState());
		// long press at the map's initial centre
		assertTrue(tab.getCycleMap().getMapView().showContextMenu(0, 0));
		// The context menu's dialog opens later, so the test waits for a dialog that is showing.
		assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		AppRun.idle(500);
		tapInLatestDialog(tab.getString(R.string.as_destination));
		// As with the history, the tab-switch intent may be started from the main screen or from
		// the tab.
		Intent switchTab = shadowOf(app.main).getNextStartedActivity();
		if (switchTab == null)
			switchTab = shadowOf(tab).getNextStartedActivity();
		assertEquals(MainScreen.CHANGE_CURRENT_TAB_TO_ROUTING_ACTION, switchTab.getAction());
		// The main screen is moved off routing first, so only the following onNewIntent can bring
		// it back and prove the intent's effect.
		app.main.getTabHost().setCurrentTabByTag("BfR");
		ReflectionHelpers.callInstanceMethod(app.main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, switchTab));
		assertEquals("routing", app.main.getTabHost().getCurrentTabTag());
		// Pausing and resuming the tab lets it take up the destination chosen on the map.
		tabController.pause().resume();
		assertEquals(TabbedRoutingActivity.STATE_PANEL, tab.getCurrentState());
		String destination = input(tab, R.id.routing_activity_destination_input).getText().toString();
		// Only a filled field is required here, not a particular stop name.
		assertTrue(destination, destination.length() > 0);
	}

	@Test
	public void sharedTripIsShortenedAndMailedAndTheLinkOpensTheTripAgain() throws Exception {
		TabbedRoutingActivity tab = planFromMarienplatzToFreising();
		calculateAndWaitForMap(tab);
		// A mail activity that resolves ACTION_SEND with type text/html gives the share chooser a
		// target.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		shadowOf(tab.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);

		tapAction(tab.getString(R.string.more_button));
		// The more button opens a popup window, and its share entry is found by label.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		withText(menu, tab.getString(R.string.share)).performClick();
		// Sharing first sends the trip link to the shortener. The test then idles before looking
		// for the chooser.
		assertTrue(AppRun.waitFor(() -> lastRequest("/cgi-bin/shortit.pl") != null));
		AppRun.idle(1000);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(chooser);
		// The chooser wraps the send intent, which is addressed to the mail app registered above.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", send.getPackage());
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		int at = text.indexOf("http://www.cycle-net.example/s/");
		assertTrue(text, at >= 0);
		// The short link runs up to the first whitespace in the mail text.
		String shortUrl = text.substring(at).split("\\s")[0];

		// the mail's reader follows the short link to the trip request, which opens the app
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are not followed, so the 301 status and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		String longUrl = c.getHeaderField("Location");
		assertTrue(longUrl, longUrl.contains("/ultra/XML_TRIP_REQUEST2?") && longUrl.contains("name_destination=1000103"));

		app = new AppRun();
		// The long link goes to the launcher component as a VIEW intent, as a browser tap would
		// deliver it.
		Intent view = AppRun.launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(longUrl));
		app.splash = AppRun.start(view, null);
		// Three seconds of looper time let the splash screen go on to the main screen, whose
		// intent is then started by hand.
		AppRun.idle(3000);
		app.main = AppRun.start(shadowOf(app.splash).getNextStartedActivity(), null);
		assertEquals("routing", app.main.getTabHost().getCurrentTabTag());
		TabbedRoutingActivity opened = routingTab();
		assertTrue(AppRun.waitFor(() -> opened.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
		// The reopened trip shows the same origin and destination as the shared one.
		assertEquals("Marienplatz", opened.getShownTrip().getOrigin().getName());
		assertEquals("Bahnhof", opened.getShownTrip().getDestination().getName());
	}

	@Test
	public void sharedTripLinkWithAnUnreadableTimeStillOpensTheTrip() throws Exception {
		app = new AppRun();
		// Here the stops are given by name rather than by id, and the time field holds a word
		// instead of a time.
		Intent view = AppRun.launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(
				"http://www.cycle-net.example/ultra/XML_TRIP_REQUEST2?name_origin=Marienplatz&name_destination=Freising&cycleSpeed=16&itdTime=noon"));
		app.splash = AppRun.start(view, null);
		AppRun.idle(3000);
		app.main = AppRun.start(shadowOf(app.splash).getNextStartedActivity(), null);
		TabbedRoutingActivity opened = routingTab();
		assertTrue(AppRun.waitFor(() -> opened.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
		assertEquals("Marienplatz", opened.getShownTrip().getOrigin().getName());
	}

	@Test
	public void tripsLinkOpensThatTripInTheRoutingTab() throws Exception {
		app = new AppRun();
		// The link's origin and destination are colon-separated stop fields.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"bfrapp://trips?origin=stop:1000107:Wöhrdplatz:Kelheim:cycle&destination=stop:1000108:Hauptbahnhof:Regensburg"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// The package manager finds the activity that claims this browsable link, and the intent
		// is made explicit for it so AppRun.start can launch it.
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
		view.setClassName(target.packageName, target.name);
		app.splash = AppRun.start(view, null);
		AppRun.idle(3000);
		app.main = AppRun.start(shadowOf(app.splash).getNextStartedActivity(), null);
		assertEquals("routing", app.main.getTabHost().getCurrentTabTag());
		TabbedRoutingActivity tab = routingTab();
		assertTrue(AppRun.waitFor(() -> tab.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
		// The name comes from the third colon-separated field and the stop id from the second, as
		// the destination's 1000108 in the request shows.
		assertEquals("Wöhrdplatz", tab.getShownTrip().getOrigin().getName());
		assertTrue(lastRequest("/ultra/XML_TRIP_REQUEST2").contains("&name_destination=1000108&"));
	}
}
