/*
 * Runs the library's screens as fragments inside one activity. onCreate registers this activity
 * with TicketNavigator and ProcessDataHandler and wires the bottom buttons to onClick. On a fresh
 * start it picks a first fragment from the extras. Clicks and menu ids go through showScreen,
 * which maps the id to a fragment, marks the button and replaces the fragment area with a
 * back-stack entry. Fragments report back through setCurrentFragment, setScreenTitle and
 * onFragmentResumed, and switch the footer off and on around ticket display and waiting.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import unnamed.BaseFragment;
import unnamed.DirectPurchaseDataFragment;
import unnamed.LoginFragment;
import unnamed.PinForgottenFragment;
import unnamed.ProcessDataHandler;
import unnamed.SettingsFragment;
import unnamed.TicketNavigator;

/**
 * Main activity of the ticket library: a title bar, a fragment area and the bottom buttons
 * (tickets, regions, information, messages, purchase, favourites). Extras: "url" (portal
 * address), "startWithFragment" (function id of TicketNavigator) or "EXTERNAL_CONNECTOR".
 */
public class HTDActivity extends FragmentActivity implements View.OnClickListener {
	/** False while a function runs without screen (TicketNavigator). */
	public static boolean showUi = true;
	/** True while an HTDActivity is in the foreground; dialogs are only shown then. */
	public static boolean isActive = false;

	/**
	 * These are the button ids that showScreen maps and selectButton toggles. A button missing
	 * from the layout is skipped wherever the array is walked.
	 */
	private static final int[] BUTTONS = { TicketNavigator.btnTicketsId, TicketNavigator.btnRegionsId,
			TicketNavigator.btnInfoId, TicketNavigator.btnNotifyId, TicketNavigator.btnBuyId,
			TicketNavigator.btnFavoritesId };

	/**
	 * Stays empty until a fragment sets a title.
	 */
	private String screenTitle = "";
	private BaseFragment currentFragment = null;
	private boolean ticketDisplayed = false;
	private boolean waiting = false;
	private Dialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Both helpers get this activity before anything else happens. handleTargetUrl receives
		// the manifest meta-data, which is null if the package info could not be read.
		TicketNavigator.setContext(this);
		ProcessDataHandler.setContext(this);
		TicketNavigator.handleTargetUrl(getMetaData());
		for (int id : BUTTONS) {
			View b = findViewById(id);
			if (b != null)
				b.setOnClickListener(this);
		}
		// On recreation the fragment manager brings the fragments back itself, so no start
		// fragment is added. The buttons are still wired above in both cases.
		if (savedInstanceState != null)
			return;
		Bundle extras = getIntent().getExtras();
		Fragment start = null;
		if (extras != null) {
			// Only a non-empty "url" replaces the portal address.
			if (extras.getString("url") != null && extras.getString("url").length() > 0)
				TicketNavigator.setPortalUrl(extras.getString("url"));
			// EXTERNAL_CONNECTOR wins when both extras are given. A start fragment that comes back
			// null falls through to the default below.
			if (extras.containsKey("EXTERNAL_CONNECTOR"))
				start = TicketNavigator.createFragmentFromConnector((ExternalConnector) extras.getSerializable("EXTERNAL_CONNECTOR"));
			else if (extras.containsKey("startWithFragment"))
				start = TicketNavigator.createFragment(extras.getInt("startWithFragment"));
		}
		// Function 1 is the fallback only while showUi is true. With showUi false and no requested
		// fragment, nothing is shown.
		if (start == null && showUi)
			start = TicketNavigator.createFragment(1);
		// The first fragment is not put on the back stack, so Back from it leaves the activity
		// instead of returning to an empty area.
		if (start != null)
			showFragment(start, false);
	}

	private Bundle getMetaData() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		// Set again on each resume, so TicketNavigator points to the activity in front.
		TicketNavigator.setContext(this);
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause, so the flag is already false while the activity leaves the
		// foreground.
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// The current fragment is told first; super.onBackPressed still runs afterwards in every
		// case.
		if (currentFragment != null)
			currentFragment.handleBackPressed();
		super.onBackPressed();
	}

	public void showFragment(Fragment fragment) {
		showFragment(fragment, true);
	}

	/**
	 * A null fragment, or a call while the activity is finishing, is ignored.
	 * commitAllowingStateLoss lets the replacement go through even after the state was saved; in
	 * that case the change is not kept if the activity is later recreated.
	 */
	public void showFragment(Fragment fragment, boolean addToBackStack) {
		if (fragment == null || isFinishing())
			return;
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.mainView, fragment);
		if (addToBackStack)
			t.addToBackStack(null);
		t.commitAllowingStateLoss();
	}

	public void setCurrentFragment(BaseFragment fragment) {
		currentFragment = fragment;
	}

	public void setScreenTitle(String title) {
		// A null title is stored as "", so the title view never gets null.
		screenTitle = title == null ? "" : title;
	}

	public void updateTitleBar() {
		TextView t = (TextView) findViewById(R.id.txt_Title);
		if (t != null)
			t.setText(screenTitle);
	}

	/** Marks the bottom button "id" as the selected one. */
	public void selectButton(int id) {
		// When id is one of BUTTONS, exactly that button ends up selected. For any other id, every
		// button is cleared.
		for (int b : BUTTONS) {
			View v = findViewById(b);
			if (v != null)
				v.setSelected(b == id);
		}
	}

	@Override
	public void onClick(View v) {
		showScreen(v.getId());
	}

	/** Opens the screen of a button id or of a menu title (string id). */
	public void showScreen(int id) {
		// For example, btnTicketsId opens function 4 and btnInfoId function 20. Any unmatched id,
		// including btnBuyId, opens function 1.
		Fragment f;
		if (id == TicketNavigator.btnTicketsId)
			f = TicketNavigator.createFragment(4);
		else if (id == TicketNavigator.btnRegionsId)
			f = TicketNavigator.createFragment(2);
		else if (id == TicketNavigator.btnInfoId)
			f = TicketNavigator.createFragment(20);
		else if (id == TicketNavigator.btnNotifyId)
			f = TicketNavigator.createFragment(3);
		else if (id == TicketNavigator.btnFavoritesId)
			f = TicketNavigator.createFragment(6);
		else if (id == R.id.btn_Konto || id == R.string.title_app_cfg)
			f = new SettingsFragment();
		else if (id == R.id.btn_login || id == R.id.btn_to_reg || id == R.string.title_Daten_aendern)
			f = new LoginFragment();
		else if (id == R.string.title_PIN_vergessen)
			f = new PinForgottenFragment();
		else if (id == R.string.btn_direktkauf || id == R.string.pay_credicard_3d)
			f = new DirectPurchaseDataFragment();
		else
			f = TicketNavigator.createFragment(1);
		// Also runs for menu title ids, which match no button and so clear every selection.
		selectButton(id);
		showFragment(f);
	}

	/** Shows the current screen again, e.g. after the active region changed. */
	public void refresh() {
		// Only the title bar is redrawn; the shown fragment is left as it is.
		updateTitleBar();
	}

	public void onFragmentResumed() {
		updateTitleBar();
	}

	/** Before the next purchase step: the purchase button becomes the selected one. */
	public void prepareNextStep() {
		selectButton(TicketNavigator.btnBuyId);
	}

	/** A ticket is shown full screen: the bottom buttons are hidden. */
	public void enterTicketView() {
		// Ticket view and waiting state share this one footer switch, so whichever call comes last
		// decides its visibility.
		setFooterVisible(false);
	}

	public void leaveTicketView() {
		setFooterVisible(true);
	}

	public void setTicketDisplayed(boolean displayed) {
		ticketDisplayed = displayed;
	}

	public void enterWaitingState() {
		waiting = true;
		setFooterVisible(false);
	}

	public void leaveWaitingState() {
		waiting = false;
		setFooterVisible(true);
	}

	private void setFooterVisible(boolean visible) {
		// GONE, not INVISIBLE, so the hidden footer takes no layout space.
		View footer = findViewById(R.id.footer);
		if (footer != null)
			footer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void hideProgressDialog() {
		// The reference is dropped even when the dialog was not showing.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	public boolean isLocationAvailable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// True if GPS or network location is enabled. Any exception while asking the providers
			// counts as unavailable.
			return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		} catch (Exception e) {
			return false;
		}
	}

	/** Last known position of GPS or network, null when none or not permitted. */
	public Location getLastLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The GPS fix is preferred, and the network fix is used only when GPS has none. The
			// catch also covers a null LocationManager, which yields null.
			return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return null;
		}
	}
}
