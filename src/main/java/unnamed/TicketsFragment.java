/*
 * Lists the user's purchased tickets on tab 1 and the stored sections of the active KVP on tab 2,
 * building map rows from TicketDatabase that SimpleAdapter binds. loadEntries must run before
 * refreshList whenever the tab or data changes; refreshList binds BaseFragment's placeholder row
 * when rows is empty. A long press on a ticket opens a context menu, and the chosen entry arrives
 * in onResult. That can start a tariff download, save a favorite, delete, send a storno request or
 * sync the ticket store. Server calls run through FetchTask and report back to onDataAvailable,
 * which reloads the list. Picking a section loads its XML into TicketNavigator's connection state
 * and moves on to the next step.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TicketsFragment extends BaseFragment implements android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener,
		DataListener, OnResultListener, ActivityTask {

	/**
	 * ticketList, tab1Button and tab2Button exist only after onCreateView.
	 */
	private ListView ticketList;
	/**
	 * tickets and sections are the sources of rows for tabs 1 and 2, built in the same order, so a
	 * list position indexes straight into them.
	 */
	private List tickets;
	private Vector sections;
	private Permit selectedTicket;
	private Section selectedSection;
	private HtdDialog optionsDialog;
	private HtdDialog stornoDialog;
	private Dialog multiTripDialog;
	/**
	 * Holds the PIN that is sent as the msg argument of the storno server call.
	 */
	private String pin;
	/**
	 * Set when the PIN dialog opens, because onResult clears selectedTicket before the user
	 * answers the dialog.
	 */
	private String stornoTicketId;
	/**
	 * Chooses the path in continueTask: true goes to the purchase step, false shows this fragment
	 * again.
	 */
	private boolean useDirectPurchase;
	private Button tab1Button;
	private Button tab2Button;
	/**
	 * 1 means tickets and 2 means sections. It drives loadEntries, refreshList, the menu and click
	 * handling.
	 */
	private int currentTab;
	private ArrayList rows;

	/**
	 * A missing or empty value returns title unchanged. For example ("", {"01"="Adult"}, "01")
	 * gives " Adult", and trim makes it "Adult".
	 */
	private String appendTitlePart(String title, HashMap data, String key) {
		String val = (String) data.get(key);
		if (val == null || val.length() == 0)
			return title;
		return (new StringBuilder(String.valueOf(title))).append(" ").append(val).toString().trim();
	}

	/**
	 * Values other than 1 and 2 leave both button backgrounds as they were but are still stored.
	 * The list is then rebuilt for the new tab.
	 */
	private void setTab(int tabId) {
		switch (tabId) {
		case 1:
			tab1Button.setBackgroundResource(R.drawable.button_pressed);
			tab2Button.setBackgroundResource(R.drawable.button_regular);
			break;

		case 2:
			tab2Button.setBackgroundResource(R.drawable.button_pressed);
			tab1Button.setBackgroundResource(R.drawable.button_regular);
			break;
		}
		currentTab = tabId;
		loadEntries();
		refreshList();
	}

	/**
	 * The position can index tickets directly because loadEntries adds one row per ticket in list
	 * order.
	 */
	private void openTicket(int position) {
		selectedTicket = (Permit) tickets.get(position);
		Fragment detailFragment = new TicketDetailFragment();
		Bundle args = new Bundle();
		args.putInt("ticketId", selectedTicket.getId());
		detailFragment.setArguments(args);
		showFragment(detailFragment);
	}

	/**
	 * With no rows, the placeholder is bound and item clicks are turned off so that it cannot be
	 * opened; long clicks stay active, and onItemLongClick treats them as a sync request. If rows
	 * are present but the tab is neither 1 nor 2, the old adapter stays.
	 */
	private void refreshList() {
		SimpleAdapter adapterData;
		if (rows.size() == 0) {
			ensureEntries();
			showingPlaceholder = true;
			adapterData = new SimpleAdapter(getActivity(), entries, R.layout.menu_row, new String[] { "title", "icon" },
					new int[] { R.id.txt_title, R.id.img_user });
			ticketList.setAdapter(adapterData);
			ticketList.setOnItemClickListener(null);
		} else if (currentTab == 1) {
			showingPlaceholder = false;
			adapterData = new SimpleAdapter(getActivity(), rows, R.layout.gekaufte_tickets_listitem, new String[] {
					"title", "gueltigVon", "icon", "preis" },
					new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.text2 });
			ticketList.setAdapter(adapterData);
			ticketList.setOnItemClickListener(this);
		} else if (currentTab == 2) {
			showingPlaceholder = false;
			adapterData = new SimpleAdapter(getActivity(), rows, R.layout.gekaufte_abschnitte_listitem, new String[] {
					"title", "verf", "icon" }, new int[] { R.id.text1, R.id.text2, R.id.imageView1 });
			ticketList.setAdapter(adapterData);
			ticketList.setOnItemClickListener(this);
		}
		setTitle(getString(R.string.menu_TicketGekaufte));
	}

	protected String getLogTag() {
		return "GekaufteTickets";
	}

	/**
	 * Only acts on tab 1 and only on options from optionsDialog; results from other dialogs just
	 * clear selectedTicket and are dismissed.
	 */
	public void onResult(Dialog dialog, int which, int id, String s1) {
		if (currentTab != 1)
			return;
		if (dialog == optionsDialog) {
			// selectedTicket is kept below for this choice because continueTask reads it together
			// with useDirectPurchase.
			if (id == R.string.polish_command_tick_nochmal) {
				useDirectPurchase = true;
				(new TarifDownloader(getActivity(), getActivity(), this)).selectTarif(selectedTicket.getKvpId());
			} else if (id == R.string.lbl_zu_Favoriten) {
				useDirectPurchase = false;
				// The ticket's favorite data is loaded into the connection state, and the form
				// template built from it is stored. storeFavorit returning false selects the
				// "already saved" message.
				TicketNavigator.getConnectionState().loadTicket(selectedTicket.getFavorite());
				(new TarifDownloader(getActivity(), getActivity(), this)).selectTarif(selectedTicket.getKvpId());
				ActiveSelection.activeKvp = selectedTicket.getKvpId();
				int messageId;
				if (TicketDatabase.getInstance(getActivity()).storeFavorit(
						TicketNavigator.getConnectionState().getFormTemplate()))
					messageId = R.string.msg_TicketFavoritGespeichert;
				else
					messageId = R.string.msg_TicketFavoritBereitsGespeichert;
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(getActivity(), getString(messageId), 0).show();
			} else if (id == R.string.polish_command_tick_rueck) {
				// Return trips cannot be bought; this always ends in the error message
				try {
					(new TarifDownloader(getActivity(), getActivity(), this)).selectTarif(selectedTicket.getKvpId());
					throw new Exception();
				} catch (Exception e) {
					showError(getString(R.string.err_keine_rueckfahrt), "Kauf der Rückfahrt nicht möglich");
				}
			} else if (id == R.string.polish_command_delete) {
				TicketDatabase.getInstance(getActivity()).deleteBerechtigung(selectedTicket.getTicketId());
				loadEntries();
				refreshList();
			} else if (id == R.string.polish_command_tick_storno) {
				// A storno needs a non-empty "uid" config value. A stored PIN skips the PIN dialog
				// and sends the request right away.
				if (TicketDatabase.getInstance(getActivity()).getConfigValue("uid").length() > 0) {
					String storedPin = GlobalUtil.getPrefs(getActivity()).getString("STORED_PIN", "");
					if (storedPin.length() == 0) {
						stornoDialog = HtdDialog.showPinEntryDialog(getActivity(), this, true);
						stornoTicketId = selectedTicket.getTicketId();
					} else {
						pin = storedPin;
						// For a ticket id "A1" this posts "<ticket>A1</ticket>".
						String postData = (new StringBuilder("<ticket>")).append(selectedTicket.getTicketId()).append(
								"</ticket>").toString();
						startServerCall("web.ManageTicketsProzess", postData, "storniereTicket", pin, true);
					}
				} else {
					showError(getString(R.string.err_login_again), "Stornierung nicht möglich");
				}
			} else if (id == R.string.mi_UpdateList) {
				// Syncing needs a non-empty "REG_MOB" preference; otherwise the login message is
				// shown.
				if (GlobalUtil.getPrefs(getActivity()).getString("REG_MOB", "").length() > 0) {
					startServerCall("generic.SyncTicketStoreProzess", null, "syncStore", null, true);
				} else {
					String msg = getString(R.string.msg_FunktionErstNachLogin);
					showError(msg, "Diese Funktion steht erst nach dem Login zur Verfügung.");
				}
			}
		}
		// Clears the selection except for the two choices whose later steps still need
		// selectedTicket.
		if (id != R.string.polish_command_tick_nochmal && id != R.string.lbl_zu_Favoriten)
			selectedTicket = null;
		dialog.dismiss();
	}

	/**
	 * An empty pending message means the call succeeded. A non-empty one is shown as the error,
	 * and is passed twice so that the fallback has the same text.
	 */
	public void onDataAvailable(String s) {
		String s1 = ProcessDataHandler.takePendingMessage();
		if (s1.length() == 0) {
			// A duration of 1 is Toast.LENGTH_LONG.
			if (s.compareTo("web.ManageTicketsProzess") == 0 && getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.info_ticket_storniert), 1).show();
			}
			// Rebuilding and binding the rows both need the activity.
			if (getActivity() != null) {
				loadEntries();
				refreshList();
			}
		} else {
			super.showError(s1, s1);
		}
	}

	/**
	 * The wait dialog is optional and goes to FetchTask together with url. The three strings go to
	 * execute in the order postData, params, msg, and for a storno msg carries the PIN.
	 */
	protected void startServerCall(String url, String postData, String params, String msg, boolean showDialog) {
		Dialog progressDialog = null;
		if (showDialog) {
			progressDialog = HtdDialog.showWaitDialog(getActivity());
		}
		new FetchTask(this, progressDialog, url).execute(new String[] { postData, params, msg });
	}

	/**
	 * selectedTicket must still be set here, which onResult ensures for the two choices that lead
	 * to this call. Its favorite data is loaded into the connection state before the next
	 * parameters and the current ticket are read from it.
	 */
	public void continueTask() {
		TicketNavigator.getConnectionState().loadTicket(selectedTicket.getFavorite());
		Bundle nextParameters = new Bundle();
		nextParameters.putIntArray("nextParams", TicketNavigator.getConnectionState().getNextParams());
		nextParameters.putString("currTicket", TicketNavigator.getConnectionState().getCurrentTicket());
		((HTDActivity) getActivity()).prepareNextStep();
		if (useDirectPurchase) {
			Bundle extras = nextParameters;
			Fragment nextFragment = Navigator.create(extras, null);
			showFragment(nextFragment);
		} else {
			showFragment(this);
		}
	}

	/**
	 * rows is replaced on each call, so a tab switch never mixes rows. An unknown tab leaves rows
	 * as it was.
	 */
	protected void loadEntries() {
		if (currentTab == 1) {
			rows = new ArrayList();
			tickets = TicketDatabase.getInstance(getActivity()).getAllBerechtigungen();
			for (Iterator iterator = tickets.iterator(); iterator.hasNext();) {
				Permit ticket = (Permit) iterator.next();
				HashMap item = new HashMap();
				// A ticket with a barcode gets the new-ticket icon; one without a barcode gets the
				// used icon.
				if (ticket.getBarcode().length() > 0)
					item.put("icon", Integer.valueOf(R.drawable.ic_ticket_new));
				else
					item.put("icon", Integer.valueOf(R.drawable.ic_ticket_used));
				String title = ticket.getDescription();
				int idx = title.indexOf("#01=");
				if (idx != -1) {
					// Description holds "#key=value" pairs; the title is built from keys 01 to 04
					HashMap data = new HashMap();
					// For example "X#01=Adult#02=Zone A#05=z" gives the title "Adult Zone A": part
					// 0 is skipped and key 05 is ignored. "k=" splits to one piece and maps k to
					// "". "a=b=c" has three pieces and maps a to "".
					String parts[] = title.split("#");
					for (int i = 1; i < parts.length; i++) {
						String tuple[] = parts[i].split("=");
						if (tuple.length != 2) {
							tuple = (new String[] { tuple[0], "" });
						}
						data.put(tuple[0], tuple[1]);
					}

					String desc = appendTitlePart("", data, "01");
					desc = appendTitlePart(desc, data, "02");
					desc = appendTitlePart(desc, data, "03");
					desc = appendTitlePart(desc, data, "04");
					item.put("title", desc);
				} else {
					item.put("title", ticket.getDescription());
				}
				// validFrom is parsed as an XML date and shown with seconds.
				Calendar gueltigVon = DateUtil.parseXmlDate(ticket.getValidFrom());
				item.put("gueltigVon", DateUtil.formatDateTimeSeconds(gueltigVon));
				item.put("preis", ticket.getPrice());
				rows.add(item);
			}
		} else if (currentTab == 2) {
			rows = new ArrayList();
			sections = TicketDatabase.getInstance(getActivity()).getSections(getActiveKvp());
			for (Iterator iterator1 = sections.iterator(); iterator1.hasNext();) {
				Section section = (Section) iterator1.next();
				HashMap item = new HashMap();
				item.put("icon", Integer.valueOf(R.drawable.ic_ticket_new));
				String title = section.getTitle();
				int idx = title.indexOf("#01=");
				if (idx != -1) {
					HashMap data = new HashMap();
					String parts[] = title.split("#");
					for (int i = 1; i < parts.length; i++) {
						String tuple[] = parts[i].split("=");
						if (tuple.length != 2) {
							tuple = (new String[] { tuple[0], "" });
						}
						data.put(tuple[0], tuple[1]);
					}

					String desc = appendTitlePart("", data, "01");
					desc = appendTitlePart(desc, data, "02");
					desc = appendTitlePart(desc, data, "03");
					desc = appendTitlePart(desc, data, "04");
					item.put("title", desc);
				} else {
					item.put("title", section.getTitle());
				}
				// Remaining equals from minus current, so from 10 and current 3 gives "<noch> 7 /
				// 10 <verfuegbar>".
				item.put(
						"verf",
						(new StringBuilder(String.valueOf(getString(R.string.abschnitte_noch)))).append(" ").append(
								section.getFrom() - section.getCurrent()).append(" / ").append(section.getFrom())
								.append(" ").append(getString(R.string.abschnitte_verfuegbar)).toString());
				rows.add(item);
			}
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		if (dialog == stornoDialog) {
			// -1 is DialogInterface.BUTTON_POSITIVE. A PIN shorter than four characters sends
			// nothing.
			if (which == -1) {
				pin = stornoDialog.getPinEdit2().getText().toString();
				if (pin.length() > 3) {
					String s = (new StringBuilder("<ticket>")).append(stornoTicketId).append("</ticket>").toString();
					startServerCall("web.ManageTicketsProzess", s, "storniereTicket", pin, true);
				}
			}
		} else if (dialog == multiTripDialog) {
			// When the user unticks show-again, DO_NOT_SHOW_MEHRFAHRTEN is stored as true; commit
			// writes it synchronously.
			if (!((HtdDialog) multiTripDialog).isShowAgain()) {
				SharedPreferences prefs = getActivity().getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
				android.content.SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("DO_NOT_SHOW_MEHRFAHRTEN", true);
				editor.commit();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tab1Button)
			setTab(1);
		else if (v == tab2Button) {
			// Each switch to tab 2 also opens the multi-trip hint, with its preference key passed
			// to HtdDialog.
			setTab(2);
			multiTripDialog = HtdDialog.showMessageDialogWithImage(getActivity(), getString(R.string.title_Hinweis),
					getString(R.string.msg_Mehrfahrtenkarten), R.drawable.ic_info_2, R.string.polish_command_ok, this,
					true, "DO_NOT_SHOW_MEHRFAHRTEN", 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Tab 1 uses main_menu_update in place of the base main_menu.
		if (currentTab == 1)
			inflater.inflate(R.menu.main_menu_update, menu);
		else
			super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called only for the base lifecycle log; its null view is ignored.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = null;
		view = inflater.inflate(R.layout.frag_list_tabs, container, false);
		ticketList = (ListView) view.findViewById(R.id.main_listview);
		ticketList.setOnItemClickListener(this);
		ticketList.setOnItemLongClickListener(this);
		tab1Button = (Button) view.findViewById(R.id.btn_tab_1);
		tab2Button = (Button) view.findViewById(R.id.btn_tab_2);
		// The tabs are wired only when the active KVP has sections; otherwise the tab strip
		// ll_reiter is hidden and currentTab stays 1. setTab needs ticketList, which is assigned
		// above.
		sections = TicketDatabase.getInstance(getActivity()).getSections(getActiveKvp());
		if (sections != null && sections.size() > 0) {
			tab1Button.setOnClickListener(this);
			tab2Button.setOnClickListener(this);
			setTab(currentTab);
		} else {
			View v = view.findViewById(R.id.ll_reiter);
			v.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (currentTab == 1) {
			// The placeholder row maps to no ticket or section, so clicks on it are ignored.
			if (showingPlaceholder)
				return;
			openTicket(position);
		} else if (currentTab == 2) {
			if (showingPlaceholder)
				return;
			selectedSection = (Section) sections.get(position);
			// A result of 0 means the section loaded, and its next parameters drive Navigator. Any
			// other result shows the tariff-version hint and deletes the section from the
			// database.
			if (TicketNavigator.getConnectionState().loadTicket(selectedSection.getXml()) == 0) {
				Bundle nextParameters = new Bundle();
				nextParameters.putIntArray("nextParams", TicketNavigator.getConnectionState().getNextParams());
				nextParameters.putString("currTicket", TicketNavigator.getConnectionState().getCurrentTicket());
				Fragment nextFragment = Navigator.create(nextParameters, null);
				showFragment(nextFragment);
			} else {
				HtdDialog.showIconTitleDialog(getActivity(), R.string.title_Hinweis,
						R.string.err_abschnitt_alte_tarifversion, R.string.polish_command_ok, null, true);
				TicketDatabase.getInstance(getActivity()).deleteAbschnitt(selectedSection);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// Always returns true, so every long press is consumed. labels and params are parallel
		// vectors, with parameter 0 for each option.
		if (currentTab == 1) {
			Vector labels = new Vector();
			Vector params = new Vector();
			String regMob = GlobalUtil.getPrefs(getActivity()).getString("REG_MOB", "");
			if (showingPlaceholder) {
				if (regMob.length() > 0) {
					startServerCall("generic.SyncTicketStoreProzess", null, "syncStore", null, true);
				} else {
					String msg = getString(R.string.msg_FunktionErstNachLogin);
					showError(msg, "Diese Funktion steht erst nach dem Login zur Verfügung.");
				}
			} else {
				selectedTicket = (Permit) tickets.get(position);
				if (selectedTicket.getFavorite().length() != 0) {
					labels.add(Integer.valueOf(R.string.polish_command_tick_nochmal));
					params.add(Integer.valueOf(0));
					labels.add(Integer.valueOf(R.string.lbl_zu_Favoriten));
					params.add(Integer.valueOf(0));
				}
				if (selectedTicket.getBarcode().length() == 0) {
					labels.add(Integer.valueOf(R.string.polish_command_delete));
					params.add(Integer.valueOf(0));
				} else {
					// The storno option is offered only while the parsed cancellation end lies in
					// the future; an unparsable date gives no option.
					Calendar endDate = DateUtil.parseXmlDate(selectedTicket.getCancellationEnd());
					Calendar currentDate = Calendar.getInstance();
					if (endDate != null && currentDate.getTimeInMillis() < endDate.getTimeInMillis()) {
						labels.add(Integer.valueOf(R.string.polish_command_tick_storno));
						params.add(Integer.valueOf(0));
					}
				}
				if (regMob.length() > 0) {
					labels.add(Integer.valueOf(R.string.mi_UpdateList));
					params.add(Integer.valueOf(0));
				}
				// The menu opens only when at least one option applies.
				if (labels.size() != 0) {
					optionsDialog = HtdDialog.showVectorContextMenu(getActivity(), labels, params, "", this);
					optionsDialog.show();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The base items go first; menu_item_UpdateList is checked only when the base did not
		// handle the item.
		handled = super.onOptionsItemSelected(item);
		if (!handled)
			if (item.getItemId() == R.id.menu_item_UpdateList) {
				if (currentTab == 1) {
					startServerCall("generic.SyncTicketStoreProzess", null, "syncStore", null, true);
					handled = true;
				} else if (currentTab == 2) {
					showInfoMessage(getString(R.string.title_Hinweis), getString(R.string.msg_Mehrfahrtenkarten));
					handled = true;
				}
			}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Updates the notification with an empty text before the list is rebuilt.
		NotificationHelper.getInstance(getActivity().getApplicationContext()).updateNotification("");
		loadEntries();
		refreshList();
	}

	@Override
	public void onStart() {
		super.onStart();
		String regMob = getActivity().getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getString("REG_MOB", "");
		if (regMob.length() > 0) {
			// A background sync without a wait dialog; its result arrives in onDataAvailable.
			startServerCall("generic.SyncTicketStoreProzess", null, "syncStore", null, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TicketDatabase.getInstance(getActivity()).reduceBerechtigungen();
	}

	public TicketsFragment() {
		ticketList = null;
		tickets = null;
		sections = null;
		selectedTicket = null;
		selectedSection = null;
		optionsDialog = null;
		stornoDialog = null;
		multiTripDialog = null;
		pin = "";
		stornoTicketId = "";
		useDirectPurchase = true;
		tab1Button = null;
		tab2Button = null;
		// rows starts as an empty list, so refreshList can call rows.size() before the first
		// loadEntries.
		currentTab = 1;
		rows = new ArrayList();
	}
}
