/*
 * Each test starts the app through AppRun, sets one backend in AppConfig.Ticketing_Backends,
 * stores a Trip under "SelectedTrip" in GlobalDataManager and builds a ticketing activity, which
 * it then drives by tapping views found by their text. open calls show, which calls showScreen;
 * showScreen keeps the controller so that a test can destroy the screen and open another for the
 * same trip. The web test works on StandInSales' accounts, paying and orders, and the library test
 * follows the chain of intents to the ticket library, answering each one with receiveResult. After
 * each test, resetTicketing clears TicketingManager and the StandInSales collections, because both
 * outlive a single test.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog;
import com.ixvatro.standin.StandInSales;
import com.ixvatro.standin.StandInRun;
import com.ixvatro.template.tabs.TabbedTicketingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.SplashActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * The ticketing screen opened for a trip (as TicketingCustomizer.showTicketing does) with each of the
 * three backends, which a library caller turns on through AppConfig.Ticketing_Backends.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingTest extends StandInRun {

	/**
	 * Set by open or by the library test; showScreen needs app.main for its Intent, so show must
	 * not run before the app is started.
	 */
	private AppRun app;

	// The manager is a process-wide singleton: each test starts like a fresh process
	@After
	public void resetTicketing() {
		TicketingManager.getInstance().teardown();
		TicketingManager.getInstance().clearShoppingCart();
		// These StandInSales collections are static, so without clearing, accounts and orders
		// would carry over into the next test.
		StandInSales.accounts.clear();
		StandInSales.paying.clear();
		StandInSales.orders.clear();
	}
	/**
	 * The last screen built, kept so that a test can pause, stop and destroy it before opening
	 * another screen.
	 */
	private ActivityController<? extends TicketingBaseActivity> controller;

	/** Starts the app with the backend and opens the ticketing screen for a trip with a single ticket. */
	private <T extends TicketingBaseActivity> T open(String backend, Class<T> screen, String... moreKeys) throws Exception {
		app = new AppRun().startApp();
		// The backend list is set after the app has started but before the screen is built.
		AppConfig.getInstance().Ticketing_Backends = new String[] { backend };
		return show(screen, moreKeys);
	}

	private <T extends TicketingBaseActivity> T show(Class<T> screen, String... moreKeys) throws Exception {
		Trip trip = new Trip();
		// SINGLE_TICKET always comes first; moreKeys {"GROUP_TICKET"} gives two tickets, and no
		// moreKeys gives "SINGLE_TICKET,", which split turns into a single key because trailing
		// empty strings are dropped.
		for (String key : ("SINGLE_TICKET," + String.join(",", moreKeys)).split(",")) {
			Ticket ticket = new Ticket();
			// Only the single ticket gets a display name; every other ticket shows its key, and
			// all tickets cost 2.9.
			ticket.setName(key.equals("SINGLE_TICKET") ? "Einzelfahrt" : key);
			ticket.setKey(key);
			ticket.setFare(2.9f);
			trip.addTicket(ticket);
		}
		// Stored before the screen is built, since setup runs the activity's creation.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
		return showScreen(screen);
	}

	@SuppressWarnings("unchecked")
	private <T extends TicketingBaseActivity> T showScreen(Class<T> screen) throws Exception {
		// setup takes the activity through create, start and resume before the tab content is
		// moved in place.
		controller = Robolectric.buildActivity(screen, new Intent(app.main, screen).putExtra("TripSelected", "foo")).setup();
		T activity = (T) controller.get();
		// Robolectric's TabHost records the tab without showing it: put its content where TabHost would
		View content = shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(TabbedTicketingActivity.TAB_TAG)).getContentView();
		((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(content);
		AppRun.idle(500);
		return activity;
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given text exactly (buttons
	 * count, since Button extends TextView); returns null if there is none.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void tap(Activity activity, String text) throws Exception {
		View v = find(activity.getWindow().getDecorView(), text);
		// If the text is missing, the failure message lists every text in the window.
		assertNotNull(text + " in\n" + AppRun.texts(activity.getWindow().getDecorView()), v);
		v.performClick();
		AppRun.idle(500);
	}

	private static void tapInDialog(String text) throws Exception {
		// There is no null check here: a missing text ends in a NullPointerException.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
		AppRun.idle(500);
	}

	@Test
	public void dummyBackendBuysAfterLoginListsTheTicketWithCodeAndKeepsItAcrossRestart() throws Exception {
		final TicketListActivity screen = open("AsyncDummyMobileTicketing", TicketListActivity.class);
		// Dummy flow: Kaufen opens a login dialog, the cart then shows one ticket, and two taps on
		// Zur Kasse complete the purchase.
		tap(screen, "Kaufen");
		tapInDialog("Login");
		assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains("1 Fahrkarte"));
		tap(screen, "Zur Kasse");
		tap(screen, "Zur Kasse");
		// The list of purchased tickets is expected as the second child of ticket_list.
		final ListView purchased = (ListView) ((ViewGroup) screen.findViewById(R.id.ticket_list)).getChildAt(1);
		assertTrue(AppRun.waitFor(() -> purchased.getCount() == 1));
		assertTrue(AppRun.texts(purchased).contains("Einzelfahrt"));
		// Opening the purchased ticket must show its name in capitals.
		purchased.performItemClick(purchased.getChildAt(0), 0, 0);
		AppRun.idle(300);
		assertNotNull(find(screen.getWindow().getDecorView(), "EINZELFAHRT"));

		// a new start of the screen reads the purchased tickets from the database again
		controller.pause().stop().destroy();
		// Reuses the running app and the Trip still held by GlobalDataManager; the new screen can
		// only show the ticket by reading it back from storage.
		final TicketListPlainActivity again = showScreen(TicketListPlainActivity.class);
		tap(again, "GEKAUFT");
		final ListView reloaded = (ListView) ((ViewGroup) again.findViewById(R.id.ticket_list)).getChildAt(1);
		assertTrue(AppRun.waitFor(() -> reloaded.getCount() == 1));
		assertTrue(AppRun.texts(reloaded).contains("Gekauft am"));
	}

	@Test
	public void webBackendLogsInAndBuysOnlyWhenTheSalesServiceConfirmsPayment() throws Exception {
		// The account has to exist before the login below, which enters the same email and
		// password.
		StandInSales.accounts.put("rad@example.org", "geheim");
		final TicketListActivity screen = open("VBSWebTicketing", TicketListActivity.class, "GROUP_TICKET");
		// The service URL is set after the screen is built but before the first purchase.
		AppConfig.getInstance().MobileTicketingServiceBaseUrl = "http://www.cycle-net.example/sales/";
		// the mapping makes the single ticket purchasable, the group ticket only shows its fare
		String texts = AppRun.texts(screen.getWindow().getDecorView());
		// Equal first and last positions mean Kaufen occurs at most once, and the tap below fails
		// if it is missing, so exactly one ticket must be purchasable.
		assertEquals(texts, texts.indexOf("Kaufen"), texts.lastIndexOf("Kaufen"));
		tap(screen, "Kaufen");
		// The fields are found by type and order: the first EditText gets the email, the second
		// the password; fewer than two throws IndexOutOfBoundsException.
		ViewGroup login = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((EditText) find(login, EditText.class, 0)).setText("rad@example.org");
		((EditText) find(login, EditText.class, 1)).setText("geheim");
		tapInDialog("Anmelden");
		// the billing has not been paid: the service refuses the order and the app says so
		assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertTrue(AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Zahlung nicht erfolgt"));
		assertTrue(StandInSales.orders.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Once the account counts as paying, the second tap must place the order without another
		// login being filled in.
		StandInSales.paying.add("rad@example.org");
		tap(screen, "Kaufen");
		assertTrue(AppRun.waitFor(() -> StandInSales.orders.size() > 0));
		AppRun.idle(1000);
		// One order with the account, the ticket kind and the fare 2.9 formatted to two decimals.
		assertEquals("[rad@example.org single 2.90]", StandInSales.orders.toString());
		assertTrue(TicketingManager.getInstance().getTicketsInShoppingCart().isEmpty());
	}

	@Test
	public void libraryBackendHandsThePurchaseForTheChosenNetworkToTheTicketLibrary() throws Exception {
		// Uses neither open nor show yet, because the network has to be chosen before any screen
		// is built.
		app = new AppRun().startApp();
		AppConfig.getInstance().Ticketing_Backends = new String[] { "HandyTicketDELib" };
		new HTDTrafficNetworkSelectionDialog(app.main, null).show();
		assertEquals("MVV Münchner Verkehrs- und Tarifverbund", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Choosing list entry 1 stores the network id "2", which the library intents below carry
		// on.
		assertEquals("2", ProfileManager.getInstance(app.main).getAppPreference(HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK));

		TicketListActivity screen = show(TicketListActivity.class);
		tap(screen, "Kaufen");
		// first purchase: the library updates its data, switches to the network, then sells
		Intent splash = shadowOf(screen).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(2, splash.getIntExtra("setInitialKvp", -1));
		shadowOf(screen).receiveResult(splash, Activity.RESULT_OK, null);
		Intent sync = shadowOf(screen).getNextStartedActivity();
		assertEquals(HTDHiddenActivity.class.getName(), sync.getComponent().getClassName());
		ExternalConnector connector = (ExternalConnector) sync.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		assertEquals(ExternalConnector.FUNKTION_SYNCHRONISATION, connector.getStartFunction());
		assertEquals(2, connector.getInitialKvp());
		// a switch the library reports as failed stops the purchase; the user tries again
		connector.setResult(ExternalConnector.RESULT_ERROR);
		shadowOf(screen).receiveResult(sync, Activity.RESULT_OK, new Intent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector));
		assertNull(shadowOf(screen).getNextStartedActivity());
		tap(screen, "Kaufen");
		// On the retry, the splash result is returned at once, which again leads to the
		// synchronisation intent.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
		sync = shadowOf(screen).getNextStartedActivity();
		// the switch reaches the portal at the manifest's targetUrl, which knows the network and sends its tariff
		Activity hidden = Robolectric.buildActivity(HTDHiddenActivity.class, sync).setup().get();
		assertTrue(AppRun.waitFor(hidden::isFinishing));
		// The server records host and path of each request, so this proves the synchronisation
		// called the portal.
		assertTrue(server.requests.contains("127.0.0.1/portals/dataportal"));
		shadowOf(screen).receiveResult(sync, shadowOf(hidden).getResultCode(), shadowOf(hidden).getResultIntent());
		Intent purchase = shadowOf(screen).getNextStartedActivity();
		assertEquals(HTDActivity.class.getName(), purchase.getComponent().getClassName());
		connector = (ExternalConnector) purchase.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		assertEquals(ExternalConnector.FUNKTION_TICKETKAUF, connector.getStartFunction());

		// only the library's confirmation counts as bought
		assertEquals(1, TicketingManager.getInstance().getTicketsInShoppingCart().size());
		// Only this RESULT_OK in the connector of the purchase intent must empty the cart.
		connector.setResult(ExternalConnector.RESULT_OK);
		shadowOf(screen).receiveResult(purchase, Activity.RESULT_OK, new Intent().putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector));
		AppRun.idle(500);
		assertTrue(TicketingManager.getInstance().getTicketsInShoppingCart().isEmpty());
	}

	/**
	 * Collects every view of the type in depth-first pre-order and returns the one at the given
	 * index.
	 */
	private static View find(View v, Class<?> type, int index) {
		java.util.List<View> found = new java.util.ArrayList<View>();
		collect(v, type, found);
		return found.get(index);
	}

	private static void collect(View v, Class<?> type, java.util.List<View> found) {
		if (type.isInstance(v))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, found);
	}
}
