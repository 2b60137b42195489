package com.ixvatro.bayernnetz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloaderService;
import com.ixvatro.efa.basic.Odv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import com.ixvatro.standin.StandInOffline;
import com.ixvatro.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Steps shared by the tests of saved paths and offline maps. */
abstract class SavedPathsRun {

	/**
	 * Static, so it is shared by every test of a class and started once per class.
	 */
	static StandInServer server;

	// Before the application is created, which already fetches from the servers.
	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.startAsProxy();
		mountStorage();
	}

	@AfterClass
	public static void stopServer() {
		// The delay is a static field that outlives the class. It is reset here so a test that
		// slowed tiles does not slow later classes.
		StandInOffline.tileDelayMillis = 0;
		server.stop();
	}

	/** Robolectric reports external storage as removed; the app keeps its tiles there. */
	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the app with the tile downloader service bindable (Robolectric binds no service by itself). */
	static AppRun start() throws Exception {
		AppRun app = new AppRun().startApp();
		Intent intent = new Intent(app.main.getApplication(), CyclePathTileDownloaderService.class);
		// A binder taken from a service Robolectric built is registered for the intent. The app's
		// bindService calls then receive it.
		IBinder binder = Robolectric.buildService(CyclePathTileDownloaderService.class, intent).create().get().onBind(intent);
		shadowOf(app.main.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
		return app;
	}

	/** The BfR tab with the server's paths loaded. */
	static Activity pathsTab(AppRun app) throws Exception {
		final Activity tab = app.openTab("BfR");
		// The update button is usable only once the app is ready. Pressing it loads the server's
		// three paths.
		assertTrue(waitLong(() -> tab.findViewById(R.id.cycle_paths_update_status_view_button).isEnabled()));
		tab.findViewById(R.id.cycle_paths_update_status_view_button).performClick();
		final ListView list = tab.findViewById(R.id.list);
		assertTrue(waitLong(() -> list.getCount() == 3));
		return tab;
	}

	static boolean waitLong(Callable<Boolean> condition) throws Exception {
		// This makes up to five rounds of AppRun.waitFor. It returns false only if every round
		// fails, and the condition is called many times.
		for (int i = 0; i < 5; i++)
			if (AppRun.waitFor(condition))
				return true;
		return false;
	}

	/** The first visible text view whose text starts with the given text. */
	static TextView find(View v, String text) {
		// A hidden view is skipped together with all its children, so hidden texts are never
		// found.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// The match is on the prefix, so "Karte" also matches longer texts that start with it.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** How many visible text views show exactly the text. */
	static int count(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return 0;
		// Unlike find, this counts only exact matches.
		int n = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += count(((ViewGroup) v).getChildAt(i), text);
		return n;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	/** Opens the path at the position on its details page and saves it with the chosen tile types; returns the save button. */
	static TextView save(AppRun app, Activity tab, int position, boolean map, boolean sat) throws Exception {
		ListView list = tab.findViewById(R.id.list);
		// The row view is built fresh (null convertView) only to hand it to the click along with
		// position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppRun.idle(300);
		// The button is searched from the main activity's window, not the tab's.
		TextView button = find(root(app.main), "Speichern");
		button.performClick();
		AppRun.idle(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.save_cycle_path_maps_checkbox)).setChecked(map);
		((CheckBox) dialog.findViewById(R.id.save_cycle_path_satellite_checkbox)).setChecked(sat);
		// Idling lets the dialog update its size and free-space figures after the checkboxes
		// change.
		AppRun.idle(300);
		String texts = AppRun.texts(root(dialog));
		assertTrue(texts, texts.contains("Größe:") && texts.contains("Freier Speicher:"));
		dialog.findViewById(R.id.save_button).performClick();
		AppRun.idle(300);
		// The details page's button is returned so callers can watch its text change.
		return button;
	}

	/** Tile files (named row_column_level) in the app's external storage. */
	static long tilesOnDisk() throws Exception {
		try (Stream<Path> s = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			// Row and column may be negative, level not. For example, "-3_12_7" counts and "12_3"
			// does not.
			return s.filter(p -> p.getFileName().toString().matches("-?\\d+_-?\\d+_\\d+")).count();
		}
	}

	/** Plans a trip in the routing tab from and to the stops the stop finder offers for the texts; the tab shows it on the map. */
	static TabbedRoutingActivity plan(TabbedRoutingActivity tab, String from, String to) throws Exception {
		pick(tab.findViewById(R.id.routing_activity_origin_input), from);
		pick(tab.findViewById(R.id.routing_activity_destination_input), to);
		tab.findViewById(R.id.routing_activity_calculate).performClick();
		assertTrue(AppRun.waitFor(() -> tab.getCurrentState() == TabbedRoutingActivity.STATE_MAP));
		return tab;
	}

	private static void pick(final AutoCompleteTextViewWithIcon input, final String text) throws Exception {
		input.requestFocus();
		input.setText(text);
		// The adapter may be null before the stop finder answers. indexOf then returns -1, so the
		// wait keeps polling.
		assertTrue(text, AppRun.waitFor(() -> indexOf(input.getAdapter(), text) >= 0));
		input.getAdapter().getView(indexOf(input.getAdapter(), text), null, (ViewGroup) input.getParent()).performClick();
		AppRun.idle(200);
	}

	private static int indexOf(ListAdapter adapter, String text) {
		// The first entry whose full name contains the text wins. Every item must be an Odv.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (((Odv) adapter.getItem(i)).getFullName().contains(text))
				return i;
		return -1;
	}

	/** Taps the entry with the text in the menu behind the action bar's "Mehr" button. */
	static void more(AppRun app, String entry) throws Exception {
		find(app.main.findViewById(R.id.action_bar_action_container), "Mehr").performClick();
		AppRun.idle(300);
		// The menu opens as a popup window, so it is looked up as the application's latest popup.
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry).performClick();
		AppRun.idle(300);
	}

	/** Saves the trip shown in the routing tab under the title typed into the save dialog. */
	static void saveOwnRoute(AppRun app, String title) throws Exception {
		more(app, "Speichern");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.cycle_path_title)).setText(title);
		dialog.findViewById(R.id.save_button).performClick();
		AppRun.idle(1000);
	}
}
