/*
 * Base class for the app's support-library fragments. It turns on an options menu from main_menu
 * and handles two of its items itself: menu_item_AppBeenden finishes the host activity and
 * menu_item_VerInfo shows version info. It logs each lifecycle callback. Its helpers send
 * navigation, titles and activity starts to the host HTDActivity, and show error and info dialogs
 * through HtdDialog with this fragment as the click listener. Subclasses supply getLogTag, and
 * they can bind the placeholder row that ensureEntries puts into the shared entries list. Several
 * helpers cast getActivity() to HTDActivity, so the fragment must be hosted by that activity and
 * be attached when they are called.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class BaseFragment extends Fragment implements android.content.DialogInterface.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(getTag(), "onCreate");

		// Without this, onCreateOptionsMenu is never called, so neither main_menu nor a subclass's
		// menu would appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(getTag(), "onCreateOptionsMenu");
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true and only the final else clears it. Unmatched items go to Fragment's
		// default, which returns false, so subclasses can test the result and handle their own
		// items.
		boolean handled = true;
		Log.d(getTag(), "onOptionsItemSelected");
		if (item.getItemId() == R.id.menu_item_AppBeenden) {
			getActivity().finish();
		} else if (item.getItemId() == R.id.menu_item_VerInfo) {
			showVersionInfo();
		} else {
			handled = false;
		}

		return !handled ? super.onOptionsItemSelected(item) : handled;
	}

	protected View findView(int resId) {
		return getActivity().findViewById(resId);
	}

	/**
	 * Exposed through getNextParams. It is null from the constructor until a subclass assigns it.
	 */
	protected int[] nextParams;

	/**
	 * Used as the log tag by most lifecycle logs below, and by handleBackPressed.
	 */
	protected abstract String getLogTag();

	/**
	 * Navigation goes through the host activity, so a host that is not an HTDActivity causes a
	 * ClassCastException here.
	 */
	protected void showFragment(Fragment fragment) {
		((HTDActivity) getActivity()).showFragment(fragment);
	}

	protected void showError(String s, String s1) {
		// Falls back to the second text when the first is empty: showError("", "b") shows "b",
		// showError("a", "b") shows "a". s must not be null.
		String s2 = s.length() != 0 ? s : s1;
		// The dialog is built on the activity, so nothing is shown while the fragment is detached.
		if (getActivity() != null) {
			errorDialog = HtdDialog.showResourceTitleDialog(getActivity(), R.string.title_Fehler, s2,
					R.drawable.ic_fehler, R.string.polish_command_ok, this, false);
		}
	}

	/**
	 * Arguments are the title, the message and the tag. It passes true for the flag that
	 * showInfoDialog exposes as isOnce.
	 */
	protected void showInfoWithTag(String s, String s1, String s2) {
		infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), s, s1, R.drawable.ic_info,
				R.string.polish_command_ok, this, true, s2);
	}

	protected void showInfoDialog(String msg, boolean isOnce) {
		infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), "Information", msg, R.drawable.ic_info,
				R.string.polish_command_ok, this, isOnce, null);
	}

	/**
	 * Both calls go to the host HTDActivity: the title is stored first, then the title bar is
	 * redrawn.
	 */
	protected void setTitle(String title) {
		HTDActivity mainActivity = (HTDActivity) getActivity();
		mainActivity.setScreenTitle(title);
		mainActivity.updateTitleBar();
	}

	/**
	 * Same as showInfo, except that the tag is passed on; the title is the fixed text
	 * "Information".
	 */
	protected void showInfoMessage(String msg, String tag) {
		infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), "Information", msg, R.drawable.ic_info,
				R.string.polish_command_ok, this, true, tag);
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every entry. isOnce picks the synchronous
	 * popBackStackImmediate; otherwise the pop is only queued, so the second log still shows the
	 * old count.
	 */
	protected void cleanupBackstack(String tag, boolean isOnce) {
		FragmentManager fm = getFragmentManager();

		Log.d(getTag(), "cleanupBackstack");
		Log.v(tag, "backstack = " + fm.getBackStackEntryCount());

		// The pop is skipped when the stack is already empty.
		if (fm.getBackStackEntryCount() > 0) {
			if (isOnce)
				fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			else
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		Log.v(tag, "backstack = " + fm.getBackStackEntryCount());
	}

	// Adds a single "no entries" row when nothing is loaded yet
	protected void ensureEntries() {
		// Runs only while entries is null; a list that is already set, even an empty one, is left
		// alone. The keys "icon" and "title" match the keys that subclass adapters bind, such as
		// refreshList in TicketsFragment.
		if (entries == null) {
			entries = new ArrayList();
			HashMap entryItem = new HashMap();
			entryItem.put("icon", Integer.valueOf(R.drawable.ic_keineintrag));
			entryItem.put("title", getString(R.string.msg_NoEntries));
			entries.add(entryItem);
		}
	}

	protected void showInfo(String msg) {
		infoDialog = HtdDialog.showMessageDialogOnce(getActivity(), "Information", msg, R.drawable.ic_info,
				R.string.polish_command_ok, this, true, null);
	}

	protected HTDActivity getHtdActivity() {
		return (HTDActivity) getActivity();
	}

	/**
	 * Builds three lines: the app versionName plus a suffix, the "tmsv" value from the application
	 * meta-data, and the TariffStore version. On NameNotFoundException the partly built text is
	 * still shown.
	 */
	protected void showVersionInfo() {
		String strTitle = getString(R.string.lbl_VerInfo);
		String strVersion = "";
		String zusatz = null;

		// The suffix is empty when HttpsConnection.isHandyTicketServer() returns true, and "
		// (Testversion)" otherwise.
		zusatz = HttpsConnection.isHandyTicketServer() ? "" : " (Testversion)";

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			String struk_version = getActivity().getPackageManager()
					.getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("tmsv");
			strVersion += getString(R.string.lbl_VerInfo_App) + ": " + version + zusatz + "\n";
			strVersion += getString(R.string.lbl_VerInfo_Struk) + ": " + struk_version + "\n";
			strVersion += getString(R.string.lbl_VerInfo_TM) + ": "
					+ TariffStore.getInstance(getActivity()).getVersion();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		showInfoWithTag(strTitle, strVersion, null);
	}

	public int[] getNextParams() {
		return nextParams;
	}

	/**
	 * The base implementation only logs; subclasses override it for their own back handling.
	 */
	public void handleBackPressed() {
		Log.d(getLogTag(), "onBackPressed");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers this fragment with the host every time its activity is created.
		getHtdActivity().setCurrentFragment(this);
		Log.d(getLogTag(), "onActivityCreated()");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(getLogTag(), "onAttach()");
	}

	/**
	 * Every dialog helper above passes this as its listener, so their buttons do nothing here
	 * unless a subclass overrides this, as TicketsFragment does.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(getLogTag(), "onCreateView()");
		// Fragment's default returns null, so subclasses that show content override this and
		// inflate their own layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(getLogTag(), "onDestroy()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(getLogTag(), "onDestroyView()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(getLogTag(), "onDetach()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(getTag(), "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(getLogTag(), "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(getLogTag(), "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(getLogTag(), "onStop()");
	}

	@Override
	public void startActivity(Intent intent) {
		((HTDActivity) getActivity()).startActivity(intent);
	}

	protected final int getActiveKvp() {
		// Reads "ACTIVE_KVP" from the shared preferences and returns 0 when it is unset.
		return GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", 0);
	}

	/**
	 * errorDialog and infoDialog hold the last dialog the helpers showed, and showingPlaceholder
	 * is set by subclasses while the placeholder row is bound.
	 */
	protected Dialog errorDialog;
	protected boolean showingPlaceholder;
	protected ArrayList entries;
	protected Dialog infoDialog;
	protected Locale locale;

	public BaseFragment() {
		errorDialog = null;
		showingPlaceholder = false;
		entries = null;
		infoDialog = null;
		// The locale is captured once, when the fragment is built; a later change of the default
		// locale does not update it.
		locale = Locale.getDefault();
		nextParams = null;
	}
}
