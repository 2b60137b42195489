/*
 * Builds a settings menu whose items depend on whether a mobile number is registered in shared
 * preferences and on flags read through MetaDataReader. Taps are dispatched by comparing the
 * tapped row's title text with the menu string resources. PIN change, PIN storage, balance and
 * data deletion run through dialogs whose button presses come back to onClick, which identifies
 * the dialog by identity, acts, and then rebuilds the menu. That rebuild keeps items such as store
 * PIN versus stop storing in step with the preferences. Server calls go through sendRequest with a
 * process name, and onDataAvailable receives that name and treats an empty pending message as
 * success.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SettingsFragment extends BaseFragment implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, DataListener {

	/**
	 * Read from REG_MOB in buildMenuItems; an empty string selects the logged-out menu.
	 */
	private String      mobileNumber       = "";
	/**
	 * Holds the new PIN between sending the change request and its success callback, which may
	 * copy it into STORED_PIN.
	 */
	private String      pendingPin         = "";
	private ArrayList   menuItems          = new ArrayList();
	private HtdDialog   pinChangeDialog    = null;
	private HtdDialog   storePinDialog     = null;
	private HtdDialog   deletePinDialog    = null;
	private HtdDialog   balanceDialog      = null;
	private HtdDialog   balancePinDialog   = null;
	private HtdDialog   deleteDataDialog   = null;
	private SimpleAdapter menuAdapter      = null;
	private ListView    listView           = null;

	/**
	 * Rebuilds the items before binding a new adapter, so calling this again after a dialog
	 * refreshes the labels.
	 */
	private void setupListView() {
		buildMenuItems();

		listView = (ListView) findView(R.id.main_listview);
		menuAdapter = new SimpleAdapter(getActivity(), menuItems,
				R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });

		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(this);

		setTitle(getString(R.string.menu_Einstellungen));
	}

	private void requestBalance(final String pin) {
		sendRequest("generic.GetKontostandProzess",
				"<getKontostand/>", null, pin);
	}

	private void resetAppData() {
		final SharedPreferences prefs = getActivity()
				.getSharedPreferences(GlobalUtil.prefsName,
						Context.MODE_PRIVATE);

		// the tariff structure version survives the reset
		final String saveTarif = prefs.getString("TARIF_STRUKTUR_VERSION", "");
		// Reading the value before clear matters, because afterwards getString would return the
		// empty default and the write-back would store an empty string.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

		TicketNavigator.clearAppData(getActivity());
		Toast.makeText(getActivity(),
				getActivity().getString(R.string.msg_DatenGeloescht),
				Toast.LENGTH_SHORT).show();
		setTitle(getString(R.string.menu_Einstellungen));

		final TicketDatabase database = TicketDatabase.getInstance(getActivity());
		database.resetDatabase();

		final SharedPreferences.Editor editor2 = prefs.edit();
		editor2.putString("TARIF_STRUKTUR_VERSION", saveTarif);
		editor2.commit();

		final MetaDataReader mdr = new MetaDataReader(getActivity());

		// After the wipe the ErrorFragment is shown, unless the metadata flag dontShowRegionswahl
		// is set, in which case the activity closes.
		if (!mdr.readBoolean("dontShowRegionswahl")) {
			showFragment(new ErrorFragment());
		} else
			getActivity().finish();
	}

	private void buildMenuItems() {
		final SharedPreferences prefs = getActivity()
				.getSharedPreferences(GlobalUtil.prefsName,
						Context.MODE_PRIVATE);
		mobileNumber = prefs.getString("REG_MOB", "");

		MetaDataReader mdr = new MetaDataReader(getActivity());
		Vector mitems = new Vector();

		// The logged-out menu offers login, optional app settings, forgotten PIN, refresh,
		// optional delete data and version info. The logged-in menu adds logout, balance, PIN
		// change, store or stop-storing PIN and change data, with the same optional items hidden
		// by metadata flags.
		if (mobileNumber.length() == 0) {
			mitems.add(new int[] { R.drawable.ic_login, R.string.menu_Login_Reg });
			if (!mdr.readBoolean("dontShowPreferences")) 
				mitems.add(new int[] { R.drawable.ic_konto, R.string.title_app_cfg });
			
			mitems.add(new int[] { R.drawable.ic_pin_vergessen,
					R.string.title_PIN_vergessen });
			mitems.add(new int[] { R.drawable.ic_refresh,
					R.string.menu_Daten_aktualisieren });
			if (!mdr.readBoolean("dontShowDatenLoeschen")) 
				mitems.add(new int[] { R.drawable.ic_datenloeschen,
						R.string.menu_DatenLoeschen });
			
			mitems.add(new int[] { R.drawable.ic_info, R.string.lbl_VerInfo }); 
			
		} else {
			mitems.add(new int[] { R.drawable.ic_logout, R.string.menu_Logout });
			mitems.add(new int[] { R.drawable.ic_kontostand_2, R.string.menu_Kontostand });
			if (!mdr.readBoolean("dontShowPreferences")) 
				mitems.add(new int[] { R.drawable.ic_konto, R.string.title_app_cfg });
			mitems.add(new int[] { R.drawable.ic_pinaendern,
					R.string.menu_PinAendern });

			// Exactly one of the two PIN-storage items appears, chosen by whether the stored PIN
			// is non-empty.
			if ((prefs.getString("STORED_PIN", "")).length() > 0) 
				mitems.add(new int[] { R.drawable.ic_pinloeschen,
						R.string.menu_PinSpeichernBeenden });
			else
				mitems.add(new int[] { R.drawable.ic_pinsichern,
						R.string.menu_PinSpeichern });
			

			mitems.add(new int[] { R.drawable.ic_pin_vergessen,
					R.string.title_PIN_vergessen });
			mitems.add(new int[] { R.drawable.ic_menu_edit,
					R.string.title_Daten_aendern });
			mitems.add(new int[] { R.drawable.ic_refresh,
					R.string.menu_Daten_aktualisieren });
			
			if (!mdr.readBoolean("dontShowDatenLoeschen")) 
				mitems.add(new int[] { R.drawable.ic_datenloeschen,
						R.string.menu_DatenLoeschen });
			
			mitems.add(new int[] { R.drawable.ic_info, R.string.lbl_VerInfo }); 

		}

		// Each int pair becomes an icon and title map for SimpleAdapter. The title is resolved
		// text, which onItemClick later compares against.
		menuItems = new ArrayList();
		for (int i = 0; i < mitems.size(); i++) {
			final HashMap map = new HashMap();
			map.put("icon", ((int[]) mitems.get(i))[0]);
			// The logout title gets the number appended. For a caption ending in a space, caption
			// + " " + number holds two spaces, which replace reduces to one; trim drops any edge
			// spaces.
			if (((int[]) mitems.get(i))[1] == R.string.menu_Logout) {
				final String caption = getText(
						((int[]) mitems.get(i))[1]).toString();
				map.put("title", (caption + " " + mobileNumber).replace("  ",
						" ").trim());
			} else
				map.put("title",
						getText(((int[]) mitems.get(i))[1]).toString());

			menuItems.add(map);
		}
	}

	@Override
	protected String getLogTag() {
		return "Einstellungen";
	}

	@Override
	public void onDataAvailable(final String process) {
		// The pending message is taken once per callback. Empty or null means the request for this
		// process succeeded; anything else is shown as the error.
		String resultError = ProcessDataHandler.takePendingMessage();
		Log.i("Einstellungen", ("onDataAvailable(" + process + ") = " + ((TextUtils.isEmpty(resultError)? "OK"
				: resultError))));

		if (TextUtils.isEmpty(resultError)) {
			if (process.compareTo("generic.ChangePinProzess") == 0) {
				final SharedPreferences prefs = getActivity()
						.getSharedPreferences(GlobalUtil.prefsName,
								Context.MODE_PRIVATE);
				// A successful PIN change updates the stored PIN only when one was already stored,
				// so a user who never chose storage does not get the PIN saved.
				if (prefs.getString("STORED_PIN", "").length() != 0) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("STORED_PIN", pendingPin);
					editor.commit();
				}
				pendingPin = "";
				showInfo(getString(R.string.msg_PinGeaendert));
			} else if (process.compareTo("generic.GetKontostandProzess") == 0) {
					// The balance dialog's button returns to onClick, where this dialog only
					// produces a log entry before the menu is rebuilt.
					balanceDialog = (HtdDialog) HtdDialog.showIconDialog(getActivity(), R.string.menu_Kontostand,
							ProcessDataHandler.getBalance(), R.string.polish_command_ok, this, true);
			}
		} else {

			super.showError(resultError, resultError);

		}
	}

	protected void sendRequest(String process, final String request,
			final String toDisplay, final String Pin) {
		// The wait dialog and process name go to FetchTask. Request, display text and PIN become
		// its execute arguments in that order.
		Dialog dialog = HtdDialog.showWaitDialog(getActivity());
		new FetchTask(this, dialog, process).execute(request, toDisplay, Pin);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean error = true;

		// The base class handles the press first; the branches below then match the dialog by
		// identity.
		super.onClick(dialog, which);

		if (dialog == pinChangeDialog) {
			// BUTTON1 is the positive button; other buttons leave the PIN unchanged.
			if (which == DialogInterface.BUTTON1) {
				String alteIPIN = pinChangeDialog.getPinEdit1().getText()
						.toString();
				String neueIPIN = pinChangeDialog.getPinEdit2().getText()
						.toString();
				String neueIPIN2 = pinChangeDialog.getPinEdit3().getText()
						.toString();

				// PINs must be 4 to 8 characters long, and the first failing check shows its error
				// and stops the request. An old PIN of 3 characters fails, while an old PIN of 4
				// and a new PIN of 6 matching its repeat pass.
				if (alteIPIN.length() < 4 || alteIPIN.length() > 8)
					showError(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				else if (neueIPIN.length() < 4 || neueIPIN.length() > 8)
					showError(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				else if (neueIPIN.compareTo(neueIPIN2) != 0)
					showError(getString(R.string.msg_NeuePINsUngleich),
							getString(R.string.msg_NeuePINsUngleich));
				else
					error = false;

				if (!error) {
					PinChangeXml xml = new PinChangeXml(neueIPIN);
					pendingPin = neueIPIN;

					// The old PIN goes as the request's PIN argument, while the new one travels
					// inside the XML body.
					sendRequest("generic.ChangePinProzess",
							("<changePin>" + xml.toXml() + "</changePin>"),
							null, alteIPIN);
				}
			}
		} else if (dialog == storePinDialog) {
			if (which == DialogInterface.BUTTON1) {
				String pin = storePinDialog.getPinEdit1().getText().toString();
				if (pin.length() < 4 || pin.length() > 8)
					showError(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				else {
					final SharedPreferences prefs = getActivity()
							.getSharedPreferences(GlobalUtil.prefsName,
									Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("STORED_PIN", pin);
					editor.commit();
				}
			}
		} else if (dialog == deletePinDialog) {
			// Stopping PIN storage writes an empty string rather than removing the key. The length
			// checks in this class treat empty as no stored PIN, and this runs for any button of
			// the dialog.
			final SharedPreferences prefs = getActivity()
					.getSharedPreferences(GlobalUtil.prefsName,
							Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("STORED_PIN", "");
			editor.commit();

		} else if (dialog == balancePinDialog) {
			if (which == DialogInterface.BUTTON1) {
				String pin = balancePinDialog.getPinEdit2().getText().toString();
				// This is the same 4-to-8 length range, written as greater than 3 and less than 9.
				// An out-of-range PIN is ignored without a message.
				if (pin.length() > 3 && pin.length() < 9)
					requestBalance(pin);
			}
		} else if (dialog == balanceDialog) {
			Log.i("Einstellungen", "Kontostand wurde angezeigt");
		} else if (dialog == deleteDataDialog) {
			if (which == DialogInterface.BUTTON1) {
				resetAppData();
				Log.i("Einstellungen", "Daten wurden gel\u00f6scht");
			}
		}

		// Rebuilding after every dialog makes a stored or cleared PIN, or a logout from wiped
		// data, show up in the menu at once.
		setupListView();
		dialog.dismiss();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Dispatch is by title text, so it relies on buildMenuItems using the same string
		// resources.
		String menuTitle = (String) ((HashMap) menuItems.get(position))
				.get("title");

		if (menuTitle.compareTo(getText(R.string.menu_DatenLoeschen).toString()) == 0) {
			deleteDataDialog = HtdDialog.showConfirmCancelDialog(getActivity(),
					R.string.menu_DatenLoeschen, R.string.msg_DatenLoeschen,
					R.string.polish_command_ok, this, true);
		} else if (menuTitle.compareTo(getText(R.string.menu_Login_Reg).toString()) == 0) 
			((HTDActivity) getActivity()).showScreen(R.id.btn_login);
		else if (menuTitle.startsWith(getText(R.string.menu_Logout).toString())) {
			// Logout is matched with startsWith because its title has the mobile number appended.
			// It clears the registration and opens the account screen.
			TicketDatabase.getInstance(getActivity()).clearRegistration();
			((HTDActivity) getActivity()).showScreen(R.id.btn_Konto);
		} else if (menuTitle.compareTo(getText(R.string.menu_PinAendern).toString()) == 0) {
			pinChangeDialog = HtdDialog.showChangePinDialog(getActivity(), this, true);
		} else if (menuTitle.compareTo(getText(R.string.menu_PinSpeichern).toString()) == 0) {
			storePinDialog = HtdDialog.showSavePinDialog(getActivity(), this, true);
		} else if (menuTitle.compareTo(getText(R.string.menu_PinSpeichernBeenden).toString()) == 0) {
			deletePinDialog = HtdDialog.showSavePinExitDialog(getActivity(), this, true);
		} else if (menuTitle.compareTo(getText(R.string.menu_Kontostand).toString()) == 0) {
			final SharedPreferences prefs = getActivity().getSharedPreferences(GlobalUtil.prefsName,
							Context.MODE_PRIVATE);
			// A stored PIN lets the balance be fetched without asking. Otherwise the PIN dialog
			// appears, and onClick sends the request.
			String pin = prefs.getString("STORED_PIN", "");
			if (pin.length() > 0)
				requestBalance(pin);
			else
				balancePinDialog = HtdDialog.showPinEntryDialog(getActivity(), this, true);
		} else if (menuTitle.compareTo(getText(R.string.title_PIN_vergessen).toString()) == 0)
			((HTDActivity) getActivity()).showScreen(R.string.title_PIN_vergessen);
		else if (menuTitle.compareTo(getText(R.string.title_app_cfg).toString()) == 0)
			((HTDActivity) getActivity()).showScreen(R.string.title_app_cfg);
		else if (menuTitle.compareTo(getText(R.string.title_Daten_aendern).toString()) == 0)
			((HTDActivity) getActivity()).showScreen(R.string.title_Daten_aendern);
		else if (menuTitle.compareTo(getText(R.string.menu_Daten_aktualisieren).toString()) == 0) {
			// Refreshing deletes the active kvp's tariff data and resets the stored tariff
			// version, committing both before the update check is started.
			TicketDatabase.getInstance(getActivity()).deleteTarifData(getActiveKvp());
			final SharedPreferences prefs = getActivity()
					.getSharedPreferences(GlobalUtil.prefsName,
							Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			try {
				editor.putString("ACTIVE_TM_VERSION", "0.0.0");
			} catch (NumberFormatException e) {
				Log.e("Einstellungen", "NumberFormatException in storeTarif");
			}
			editor.commit();

			new UpdateManager(getActivity(), null).checkForUpdate(getActivity().getWindowManager()
							.getDefaultDisplay(), getActiveKvp(), 0, true);
		} else if (menuTitle.compareTo(getText(R.string.lbl_VerInfo).toString()) == 0) 
			showVersionInfo();
		else
			HtdDialog.showMessageDialog(getActivity(), null, getActivity()
							.getString(R.string.settings_dialog_function_selection,
									menuTitle), -1, -1, null, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		setupListView();
	}

}
