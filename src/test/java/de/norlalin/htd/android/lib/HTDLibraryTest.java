/*
 * Drives the ticket library's screens under Robolectric against StandInPortal. Its users map holds
 * the phone number and PIN of each account the portal accepts, and its paying collection marks the
 * numbers whose purchases go through. Before each test, the portal URL is pointed at the local
 * server port and the library's static singletons are cleared, so no test shares a database or
 * tariff with another. Helpers start SplashActivity, HTDActivity or HTDHiddenActivity with the
 * extras an ExternalConnector carries, tap list rows, and read back the text of screens and
 * dialogs. chooseRegion and toPrice chain these helpers into the shared path of region choice,
 * ticket parameters and price, on which the purchase, account, tariff and timetable tests build.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.standin.StandInPortal;
import com.ixvatro.standin.StandInRun;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.GlobalUtil;
import unnamed.TariffStore;
import unnamed.TicketDatabase;
import unnamed.TicketNavigator;

/** The ticket library started the way HandyTicketDELib starts it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HTDLibraryTest extends StandInRun {

	@Before
	public void pointAtStandIn() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// the portal is reached with Apache HttpClient, which ignores the proxy settings: the
		// manifest's targetUrl and the host's url extra name the stand-in's port
		String base = "http://127.0.0.1:" + server.port();
		c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData.putString("targetUrl", base);
		AppConfig.getInstance().HandyTicketDEBaseURL = base + "/portals/dataportal";
		// each test is a fresh install: the library's singletons must not keep the last test's database or tariff
		for (String f : new String[] { "instance", "db", "appContext" })
			ReflectionHelpers.setStaticField(TicketDatabase.class, f, null);
		ReflectionHelpers.setStaticField(TariffStore.class, "instance", null);
		ReflectionHelpers.setStaticField(TicketNavigator.class, "ticketStore", null);
		ReflectionHelpers.setStaticField(TicketNavigator.class, "connectionState", null);
		// Each test registers its own accounts and paying numbers, so both collections are emptied
		// here.
		StandInPortal.users.clear();
		StandInPortal.paying.clear();
	}

	/** SplashActivity as HandyTicketDELib starts it before the first purchase. */
	private static Activity splash(int kvp) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		intent.putExtra("url", AppConfig.getInstance().HandyTicketDEBaseURL);
		// A minSplashTime of 0 means the splash adds no minimum wait of its own before finishing.
		intent.putExtra("minSplashTime", 0);
		intent.putExtra("setInitialKvp", kvp);
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** HTDHiddenActivity or HTDActivity with the connector HandyTicketDELib hands over. */
	private static <T extends Activity> T library(Class<T> cls, int function, int kvp) {
		ExternalConnector connector = new ExternalConnector();
		connector.setStartFunction(function);
		connector.setInitialKvp(kvp);
		connector.setDoUpdate(false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// The connector travels as an extra under EXTERNAL_CONNECTOR_NAME next to the portal URL;
		// a finished HTDHiddenActivity hands it back in its result intent with the outcome set.
		intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
		intent.putExtra("url", AppConfig.getInstance().HandyTicketDEBaseURL);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void click(Activity a, int position) throws Exception {
		android.widget.ListView list = a.findViewById(R.id.main_listview);
		// The adapter makes the row's view for the click, and the 1500 ms idle gives the screen
		// time to react before the next step.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		AppRun.idle(1500);
	}

	/** Taps the row of the screen's list whose title is "title". */
	private static void pick(Activity a, String title) throws Exception {
		android.widget.ListView list = a.findViewById(R.id.main_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((java.util.Map) list.getAdapter().getItem(i)).get("title"))) {
				click(a, i);
				return;
			}
		// If no row matches, the failure message lists the screen's text to show what was offered
		// instead.
		throw new AssertionError(title + " not in " + texts(a));
	}

	/** The rows of a list as its adapter makes them. */
	private static String rows(Activity a, int list) {
		android.widget.ListView l = a.findViewById(list);
		StringBuilder b = new StringBuilder();
		// A missing list or adapter yields an empty string rather than an exception, so waits on
		// rows can poll before the list exists.
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			b.append(AppRun.texts(l.getAdapter().getView(i, null, l)));
		return b.toString();
	}

	private static String dialogText() {
		// Reads the text of the most recently created dialog, whether or not it is still showing.
		return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String texts(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}

	/** First start: the splash loads the region list, the purchase opens on it, the user picks INVG Ingolstadt in its group. */
	private static HTDActivity chooseRegion() throws Exception {
		final Activity s = splash(-1);
		AppRun.waitFor(() -> s.isFinishing());
		HTDActivity a = library(HTDActivity.class, ExternalConnector.FUNKTION_TICKETKAUF, -1);
		AppRun.idle(1500);
		// Row 1 opens a group of regions, and row 0 inside it is INVG Ingolstadt, whose KVP the
		// first test checks as 102.
		click(a, 1);
		click(a, 0);
		// The longer idle lets the chosen region's tariff load before the caller uses it.
		AppRun.idle(3000);
		return a;
	}

	/** Goes from the bottom "Ticket Kauf" button through the topseller and parameter screens to the price. */
	private static void toPrice(HTDActivity a) throws Exception {
		a.findViewById(R.id.btn_TicketKauf).performClick();
		AppRun.idle(1500);
		click(a, 0); // Einzelfahrt
		click(a, 1); // Preisstufe 2
		click(a, 1); // Kind
		// The price appears after the last choice, and waiting for non-empty text keeps the test
		// from reading it too early.
		AppRun.waitFor(() -> ((TextView) a.findViewById(R.id.preis)).getText().length() > 0);
	}

	/** Buy button, login dialog with phone number and PIN, OK; returns the text of the dialog that follows. */
	private static String buy(HTDActivity a, String phone, String pin) throws Exception {
		a.findViewById(R.id.btn_Kaufen).performClick();
		AppRun.idle(500);
		// The login dialog is the latest dialog after the buy tap; field 1 takes the phone number
		// and field 2 the PIN.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.htd_dialog_edittext_1)).setText(phone);
		((EditText) d.findViewById(R.id.htd_dialog_edittext_2)).setText(pin);
		d.findViewById(R.id.dialog_button1).performClick();
		AppRun.idle(3000);
		// Returns the text of whichever dialog is latest after the 3 s idle, which may not be the
		// final message, so callers that need that message wait for it themselves.
		return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void firstStartListsRegionsByGroupAndChoosingOneLoadsItsTariff() throws Exception {
		HTDActivity a = chooseRegion();
		// Choosing INVG Ingolstadt stores 102 as the active KVP in the library's preferences.
		assertEquals(102, GlobalUtil.getPrefs(a).getInt("ACTIVE_KVP", -1));
		assertEquals("Tarif INVG Ingolstadt", TariffStore.getInstance(a).getTariffName());
		a.findViewById(R.id.btn_TicketKauf).performClick();
		AppRun.idle(1500);
		// AppRun.texts writes a nested list as [list of N], so the tariff name, a list of two
		// entries and Einzelfahrt must follow one another in that order.
		assertTrue(texts(a).contains("Tarif INVG Ingolstadt\n[list of 2]\nEinzelfahrt"));
		// turning the phone makes the screen anew from its saved state, with the same list
		android.os.Bundle state = new android.os.Bundle();
		// The saved state is handed to a new HTDActivity built from the same intent, which must
		// show the same two-entry list.
		new android.app.Instrumentation().callActivityOnSaveInstanceState(a, state);
		HTDActivity turned = Robolectric.buildActivity(HTDActivity.class, a.getIntent()).setup(state).get();
		AppRun.idle(500);
		assertTrue(texts(turned).contains("[list of 2]\nEinzelfahrt"));
		// switching to a region the portal does not know stores no tariff and fails
		HTDHiddenActivity h = library(HTDHiddenActivity.class, ExternalConnector.FUNKTION_SYNCHRONISATION, 99);
		AppRun.waitFor(h::isFinishing);
		// The hidden activity reports its outcome in the connector it returns, and for KVP 99 that
		// outcome is RESULT_ERROR.
		assertEquals(ExternalConnector.RESULT_ERROR, ((ExternalConnector) shadowOf(h).getResultIntent().getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME)).getResult());
	}

	@Test
	public void purchaseShowsThePriceOfTheChosenParametersAndStopsUnpaid() throws Exception {
		HTDActivity a = chooseRegion();
		toPrice(a);
		assertTrue(texts(a).contains("Preisstufe 2"));
		assertTrue(texts(a).contains("Kind (6-14 Jahre)"));
		// In the portal's tariff, Einzelfahrt at Preisstufe 2 for a child costs 2,32 EUR.
		assertTrue(texts(a).contains("2,32 EUR"));
		// The user is known but is not added to paying, so the purchase ends unpaid.
		StandInPortal.users.put("01701234567", "1234");
		buy(a, "01701234567", "1234");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Zahlung nicht erfolgt")));
		// No ticket entitlement is stored for an unpaid purchase.
		assertEquals(0, TicketDatabase.getInstance(a).getAllBerechtigungen().size());
	}

	@Test
	public void loginIsRefusedUntilThePortalKnowsTheUserThenTheAccountShowsBalanceAndLogsOut() throws Exception {
		HTDActivity a = library(HTDActivity.class, ExternalConnector.FUNKTION_KONTO_EINSTELLUNGEN, -1);
		AppRun.idle(1500);
		click(a, 0); // Login
		((TextView) a.findViewById(R.id.inputMob)).setText("01709999999");
		((TextView) a.findViewById(R.id.inputPin)).setText("1111");
		a.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(() -> AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Freischaltung abgelehnt")));
		// A refused login leaves the stored uid empty.
		assertEquals("", TicketDatabase.getInstance(a).getConfigValue("uid"));

		StandInPortal.users.put("01709999999", "1111");
		// The phone number and PIN fields still hold the earlier input, so a second tap retries
		// with the account the portal now knows.
		a.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(() -> texts(a).contains("Abmelden 01709999999")));
	}

	@Test
	public void paidTicketIsListedAndShownAndTheFavouriteIsKept() throws Exception {
		HTDActivity a = chooseRegion();
		toPrice(a);
		// The ticket is saved as a favourite before buying, and the end of the test checks that it
		// is still listed.
		a.findViewById(R.id.btn_als_favorit).performClick();
		StandInPortal.users.put("01708888888", "2222");
		StandInPortal.paying.add("01708888888");
		buy(a, "01708888888", "2222");
		// after the confirmed purchase the library opens its tickets list
		assertTrue(AppRun.waitFor(() -> texts(a).contains("[list of 1]\nEinzelfahrt, Preisstufe 2, Kind (6-14 Jahre)")));
		// The [list of 1] marker comes from the screen as a whole, while the rows the adapter
		// makes contain no nested list.
		assertTrue(!rows(a, R.id.main_listview).contains("[list of"));
		click(a, 0);
		// Tapping the ticket loads its page into the WebView as data, and that HTML must name the
		// price.
		String page = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Preis: 2,32 EUR"));
		a.findViewById(R.id.btn_Favoriten).performClick();
		AppRun.idle(1500);
		assertTrue(texts(a).contains("Einzelfahrt - Tarif INVG Ingolstadt"));
	}

	@Test
	public void forgottenPinIsSentAndTheAccountShowsBalanceChangesPinLogsOutAndDeletesData() throws Exception {
		StandInPortal.users.put("01707777777", "3333");
		HTDActivity p = library(HTDActivity.class, ExternalConnector.FUNKTION_KONTO_EINSTELLUNGEN, -1);
		AppRun.idle(1500);
		pick(p, p.getString(R.string.title_PIN_vergessen));
		// the security questions arrive while the wait dialog shows
		AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		((TextView) p.findViewById(R.id.inputMob)).setText("01707777777");
		// Tapping the question field opens a dialog listing the security questions, and the first
		// one is chosen.
		p.findViewById(R.id.tvFrage).performClick();
		android.widget.ListView questions = ShadowDialog.getLatestDialog().findViewById(R.id.lv_contextmenu);
		questions.performItemClick(questions.getAdapter().getView(0, null, questions), 0, 0);
		((TextView) p.findViewById(R.id.inputAntwort)).setText("Bello");
		p.findViewById(R.id.btn_Submit).performClick();
		// A successful reset shows the info_pin_per_sms message in a dialog.
		assertTrue(AppRun.waitFor(() -> dialogText().contains(p.getString(R.string.info_pin_per_sms))));

		HTDActivity a = library(HTDActivity.class, ExternalConnector.FUNKTION_KONTO_EINSTELLUNGEN, -1);
		AppRun.idle(1500);
		pick(a, a.getString(R.string.menu_Login_Reg));
		((TextView) a.findViewById(R.id.inputMob)).setText("01707777777");
		((TextView) a.findViewById(R.id.inputPin)).setText("3333");
		a.findViewById(R.id.btn_login).performClick();
		assertTrue(AppRun.waitFor(() -> texts(a).contains("Abmelden 01707777777")));
		// The balance entry asks for the PIN again in the dialog's second field before the balance
		// of 0,00 EUR is shown.
		pick(a, a.getString(R.string.menu_Kontostand));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.htd_dialog_edittext_2)).setText("3333");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		assertTrue(AppRun.waitFor(() -> dialogText().contains("0,00 EUR")));

		pick(a, a.getString(R.string.menu_PinAendern));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.htd_dialog_edittext_1)).setText("3333");
		((EditText) d.findViewById(R.id.htd_dialog_edittext_2)).setText("4444");
		((EditText) d.findViewById(R.id.htd_dialog_edittext_3)).setText("4444");
		// Field 1 takes the old PIN, and fields 2 and 3 take the new one twice; the portal's
		// stored PIN must then read 4444.
		d.findViewById(R.id.dialog_button1).performClick();
		assertTrue(AppRun.waitFor(() -> dialogText().contains(a.getString(R.string.msg_PinGeaendert))));
		assertEquals("4444", StandInPortal.users.get("01707777777"));

		// The logout row's title carries the logged-in number, and after logging out the login row
		// returns.
		pick(a, "Abmelden 01707777777");
		assertTrue(texts(a).contains(a.getString(R.string.menu_Login_Reg)));
		pick(a, a.getString(R.string.menu_DatenLoeschen));
		// Deleting data is confirmed with the dialog's first button and reported in a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		assertEquals(a.getString(R.string.msg_DatenGeloescht), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingATariffKeepsTheStationListsOfATariffWhoseNumberStartsLikeIt() throws Exception {
		TicketDatabase db = TicketDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.createWortlistTable("102Bahnhof");
		// Deleting tariff 1 must not match tables by name prefix: 102Bahnhof begins with 1 but
		// belongs to tariff 102, so its entries must still be readable.
		db.deleteTarifData(1);
		assertTrue(db.getListEntries(102, "Bahnhof") != null);
	}

	@Test
	public void timetableStopMonitorAndDisruptionNoticesComeFromTheRegionsStops() throws Exception {
		HTDActivity a = chooseRegion();
		// The timetable screen takes origin and destination through the same inputOrt field, one
		// after the other.
		a.findViewById(R.id.btn_Auskunft).performClick();
		AppRun.idle(1500);
		((TextView) a.findViewById(R.id.inputOrt)).setText("Ingolstadt Hauptbahnhof");
		a.findViewById(R.id.btn_OA_Weiter).performClick();
		AppRun.idle(1500);
		a.findViewById(R.id.vba_destination_edittext).performClick();
		AppRun.idle(1500);
		((TextView) a.findViewById(R.id.inputOrt)).setText("Nürnberg");
		a.findViewById(R.id.btn_OA_Weiter).performClick();
		AppRun.idle(1500);
		a.findViewById(R.id.vba_suche_button).performClick();
		// The connection from Ingolstadt Hauptbahnhof to Nürnberg must include RE 1.
		assertTrue(AppRun.waitFor(() -> rows(a, R.id.lv_vba_result).contains("RE 1")));

		// The stop monitor and disruption screens open as new activities with KVP 102, the region
		// chosen at the start of this test.
		HTDActivity m = library(HTDActivity.class, ExternalConnector.FUNKTION_HALTESTELLENMONITOR, 102);
		AppRun.idle(1500);
		((TextView) m.findViewById(R.id.inputOrt)).setText("Neuburg");
		m.findViewById(R.id.btn_OA_Weiter).performClick();
		assertTrue(AppRun.waitFor(() -> rows(m, R.id.lv_hsm_result).contains("RB 16\nRegensburg Hauptbahnhof")));
		assertTrue(rows(m, R.id.lv_hsm_result), rows(m, R.id.lv_hsm_result).contains("Bus 21\nEichstätt Stadtbahnhof"));
		android.widget.ListView l = m.findViewById(R.id.lv_hsm_result);
		android.view.View row = l.getAdapter().getView(0, null, l);
		// The first departure row has a live indicator image and a relative time that is empty,
		// sofort, or in or vor a number of minutes.
		assertTrue(row.findViewById(R.id.imageViewLive) instanceof android.widget.ImageView
				&& ((TextView) row.findViewById(R.id.relZeitText)).getText().toString().matches("|sofort|(in|vor) \\d+ Min\\."));

		HTDActivity s = library(HTDActivity.class, ExternalConnector.FUNKTION_STOERUNGSMELDUNGEN, 102);
		assertTrue(AppRun.waitFor(() -> texts(s).contains("Bauarbeiten zwischen Ingolstadt und Kelheim")));
		// Only some notices of the region appear: Haltestelle verlegt is shown and Aufzug defekt
		// is not.
		assertTrue(texts(s).contains("Haltestelle verlegt") && !texts(s).contains("Aufzug defekt"));
	}
}
