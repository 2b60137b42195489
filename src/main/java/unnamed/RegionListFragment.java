/*
 * Lets the user pick a region Item from the tariff items stored in TicketDatabase. buildList folds
 * items that share a tag into Group entries, sorts everything with a TreeSet and binds it to a
 * MenuAdapter. Typing filters stored items locally. Enter, the search button or the location
 * button start a ListOrganisationProzess FetchTask, whose result arrives in onDataAvailable, is
 * written to the database and is shown. The filtering flag decides whether buildList keeps the
 * current items or reloads all stored ones. Choosing an Item with a label activates it at once;
 * one without a label starts downloads first.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class RegionListFragment extends BaseFragment implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DataListener, OnResultListener {
	private ListView listView = null;
	/**
	 * Holds Item and Group entries in adapter order, so the click handlers index into it by
	 * position.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Set on long click, used by onResult, then cleared.
	 */
	private Item selectedRegion = null;
	private HtdDialog dialog = null;
	private ImageButton localizeButton = null;
	private ImageButton searchButton = null;
	private EditText filterInput = null;
	/**
	 * When true, buildList keeps the current items (a local filter or server search result)
	 * instead of reloading every stored item.
	 */
	private boolean filtering = false;

	private void selectRegion(Item item) {
		// Set before the branch, so the downloads and later long-click menus see the new id.
		ActiveSelection.activeKvp = item.getId();
		// With a label, the label initializes the ticket store and the id is saved as the active
		// kvp.
		if (item.hasLabel()) {
			TicketNavigator.setTicketStore(TariffStore.getInstance(getActivity()));
			TicketNavigator.getTicketStore((Context)getActivity()).initFromString(item.getLabel());
			GlobalUtil.setActiveKvp(getActivity(), item.getId());

			KvpInfo kvpInfo = TicketDatabase.getInstance(getActivity()).getTopseller(item.getId());
			// Topsellers are cleared when none are stored, so a previous region's topsellers don't
			// remain.
			if (kvpInfo != null && StringUtils.hasContent(kvpInfo.getXmlData())) {
				TicketNavigator.getTicketStore((Context)getActivity()).initTopsellers(kvpInfo.getXmlData());
			} else {
				TicketNavigator.getTicketStore((Context)getActivity()).clearTopsellers();
			}

			refreshList("");

			setTitle(getString(R.string.menu_Regionswechsel));
			// The back stack is cleaned up with "Regionswahl", this fragment's log tag, and then a
			// fresh RegionListFragment is shown.
			cleanupBackstack("Regionswahl", false);

			super.showFragment(new RegionListFragment());
		} else {
			// Without a label, the data is fetched first; each result comes back through
			// onDataAvailable.
			startDownloads(ActiveSelection.activeKvp);
		}

		// These steps run for both branches.
		ThemeColors.reload(getActivity());
		((HTDActivity) getActivity()).selectButton(R.id.btn_Regionen);
		((HTDActivity) getActivity()).refresh();
		AuskunftManager.reset();
	}

	private void openSubFragment(Group group) {
		Log.d(getLogTag(), "openSubFragment 4 " + group.getName());
		showFragment(new RegionSubFragment(group));
	}

	/**
	 * Example: tagged A and B share tag "x", C is untagged, and C is active. A and B are removed
	 * from the top level, C stays, and group "x" with A and B is added, giving [C, x] after
	 * sorting. If A were active, A would stay at the top level and also be in "x".
	 */
	private void buildList(String filter, Vector webList) {
		Log.i("Regionswahl", "finalizeList");

		listView = (ListView) findView(R.id.main_listview);

		int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);

		// Items are reloaded from the database only when no filter or search result is being
		// shown.
		if (!filtering) {
			items.clear();
			items.addAll(TicketDatabase.getInstance(getActivity()).getTarifItems(activeKvp));
		}

		// Regionen nach Tags gruppieren
		HashMap groups = new HashMap();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof Item) {
				Item item = (Item) obj;
				item.setPosition(activeKvp);

				boolean removeRegion = false;
				// Items with an empty tag string are never grouped and stay at the top level.
				if (item.getTagString().length() > 0) {
					Vector w = item.getTags();
					Iterator witer = w.iterator();
					while (witer.hasNext()) {
						String tag = (String)witer.next();
						if (groups.containsKey(tag)) {
							((Group) groups.get(tag)).addItem(item);
						} else {
							Group f = new Group();
							f.setPosition(activeKvp);
							f.setName(tag);
							f.addItem(item);
							groups.put(tag, f);
						}

						// The active region is kept at the top level even when tagged, so it stays
						// visible outside its groups.
						if (item.getId() != activeKvp) {
							removeRegion = true;
						}
					}
				}

				if (removeRegion) {
					iter.remove();
				}
			} else {
				Log.e(getLogTag(), "Das sollte hier eigentlich NICHT m\u00f6glich sein!");
			}
		}

		Set keys = groups.keySet();
		Iterator iterKeys = keys.iterator();
		while (iterKeys.hasNext()) {
			String key = (String) iterKeys.next();
			Group group = (Group) groups.get(key);
			if (group.getItems().size() == 0) {
				Log.e(getLogTag(), "Wie ist das m\u00f6glich?");
				groups.remove(key);
			} else if (group.getItems().size() == 1) {
				Item singleItem = (Item) group.getItems().get(0);
				if (!items.contains(singleItem)) {
					items.add(singleItem);
				}
				groups.remove(group);
			} else {
				items.add(group);
			}
		}

		iterKeys = keys.iterator();
		while (iterKeys.hasNext()) {
			String key = (String) iterKeys.next();
			Group group = (Group) groups.get(key);
			// Members are sorted by natural order, and any that compare equal are dropped.
			TreeSet sub = new TreeSet();
			sub.addAll(group.getItems());

			group.getItems().clear();
			group.getItems().addAll(sub);
		}

		// When everything collapsed into a single group, its members are listed directly instead.
		if (items.size() == 1 && items.get(0) instanceof Group) {
			Group group = (Group) items.get(0);

			items.clear();
			items.addAll(group.getItems());
		}

		// Items eindeutig ermitteln
		TreeSet regionsTree = new TreeSet();
		// TreeSet sorts Items and Groups together and drops entries that compare equal, so the two
		// types must be mutually comparable or the add throws ClassCastException.
		regionsTree.addAll(items);

		items.clear();
		items.addAll(regionsTree);

		MenuAdapter adapter = new MenuAdapter(getActivity(), items, R.layout.menu_row);
		listView.setAdapter(adapter);

		// Listeners are set on every rebuild because the adapter is replaced.
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void bindViews() {
		// Views are looked up and their listeners attached. This runs from both onStart and
		// onResume.
		filterInput = (EditText) findView(R.id.frag_list_edittext);
		filterInput.setOnKeyListener(this);
		filterInput.addTextChangedListener(this);

		localizeButton = (ImageButton) findView(R.id.btnLocalizeOrt);
		localizeButton.setVisibility(View.VISIBLE);
		localizeButton.setOnClickListener(this);

		searchButton = (ImageButton) findView(R.id.btn_suche);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);
	}

	/**
	 * Each request is its own FetchTask with a wait dialog. onDataAvailable handles each result
	 * separately and refreshes the activity for every process except the list fetch.
	 */
	private void startDownloads(int kvpId) {
		startProcess("generic.DownloadProzess", "<downloadTarife kvpId=\"" + kvpId + "\"/>", null, null, true);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 240x64 applies to any density not listed. High density (240 dpi) gets 180x48, which is
		// 3/4 of that; medium gets 120x32 and low gets 90x24.
		int lw = 240;
		int lh = 64;
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH: // 240
				lw = 180;
				lh = 48;
				break;
			case DisplayMetrics.DENSITY_MEDIUM: // 160
				lw = 120;
				lh = 32;
				break;
			case DisplayMetrics.DENSITY_LOW: // 120
				lw = 90;
				lh = 24;
				break;
		}

		startProcess("generic.DownloadProzess", "<downloadLogo width=\"" + lw + "\" height=\"" + lh + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>", null, null, true);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The template is requested at the display's full pixel size.
		startProcess("generic.DownloadProzess", "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>", null, null, true);
		startProcess("generic.DownloadProzess", "<downloadTopseller kvpId=\"" + kvpId + "\"/>", null, null, true);

		MetaDataReader metaDataReader = new MetaDataReader(getActivity());
		// Style info is requested only when the metadata flag "downloadStyling" reads true; orgId
		// is given the kvp id too.
		boolean downloadStyling = metaDataReader.readBoolean("downloadStyling");
		if (downloadStyling) {
			startProcess("generic.DownloadProzess", "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>", null, null, true);
		}
	}

	private void refreshList(String filter) {
		buildList(filter, null);
	}

	@Override
	protected String getLogTag() {
		return "Regionswahl";
	}

	@Override
	public void onResult(Dialog dialog, int approved, int selectedIndex, String result) {
		// Only the context menu opened here is handled. selectedIndex is the caption string id
		// that was picked.
		if (dialog == this.dialog) {
			if (selectedIndex == R.string.polish_command_delete) {
				TicketDatabase.getInstance(getActivity()).deleteTarifData(this.selectedRegion.getId());
				refreshList("");
			} else if (selectedIndex == R.string.polish_command_select) {
				selectRegion(this.selectedRegion);
			} else if (selectedIndex == R.string.menu_Aktualisieren) {
				startDownloads(this.selectedRegion.getId());
			} else if (selectedIndex == R.string.regliste_aktualisieren) {
				// The filter is cleared and filtering reset, so after the fetch buildList shows
				// the reloaded stored items.
				filterInput.setText("");
				filtering = false;

				startProcess("generic.ListOrganisationProzess", null, "listOrganisations", null, true);
			}

			// After any choice the menu closes and the selection is cleared.
			this.dialog.dismiss();
			this.selectedRegion = null;
		}
	}

	@Override
	public void onDataAvailable(String processName) {
		Log.i("Regionswahl", "onDataAvailable(" + processName + ")");

		String s = ProcessDataHandler.takePendingMessage();
		// A non-empty pending message means an error; it is passed to showError along with the
		// timeout text.
		if (s.length() == 0) {
			Vector wt = null;

			if (processName.compareTo("generic.ListOrganisationProzess") == 0) {
				wt = ProcessDataHandler.getOrganisations();
				// With no organisations an error is shown. With exactly one, it is stored and
				// selected at once. With more, they are stored for the user to choose.
				if (wt.size() == 0) {
					showError(ProcessDataHandler.takePendingMessage(), getActivity().getString(R.string.err_keine_region));
				} else if (wt.size() == 1) {
					TicketDatabase.getInstance(getActivity()).updateTarife(wt);
					selectRegion((Item) wt.get(0));
				} else {
					TicketDatabase.getInstance(getActivity()).updateTarife(wt);
				}

				// The server result becomes the list, but buildList keeps it only when filtering
				// is true, as after a search or location request.
				items.clear();
				items.addAll(wt);
			} else {
				((HTDActivity) getActivity()).refresh();
			}

			buildList("", wt);
		} else {
			showError(s, getActivity().getString(R.string.msg_Timeout));
		}

		setTitle(getString(R.string.menu_Regionswechsel));
		((HTDActivity) getActivity()).selectButton(R.id.btn_Regionen);
	}

	protected void startProcess(String name, String querySection, String targetSection, String pushPopData, boolean showWaiting) {
		Dialog d = null;
		if (showWaiting) {
			d = HtdDialog.showWaitDialog(getActivity());
		}

		new FetchTask(this, d, name).execute(querySection, targetSection, pushPopData);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Stored items are matched case-insensitively. A single character must prefix the title,
		// while longer input may match anywhere. For example, "b" matches "Bonn" but not "Abc",
		// and "on" matches "Bonn". Empty input matches every item.
		String filter = s.toString().trim();

		int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);
		items.clear();

		ArrayList all = new ArrayList();
		all.addAll(TicketDatabase.getInstance(getActivity()).getTarifItems(activeKvp));

		Iterator iter = all.iterator();
		while (iter.hasNext()) {
			Item item = (Item) iter.next();
			String title = item.getTitle().toLowerCase(locale);
			if (filter.length() == 1) {
				if (title.startsWith(filter.toLowerCase(locale))) {
					items.add(item);
				}
			} else {
				if (title.contains(filter.toLowerCase(locale))) {
					items.add(item);
				}
			}
		}

		// With no match, filtering becomes false and buildList reloads every stored item, so a
		// filter with no hits shows the full list.
		filtering = (items.size() > 0);
		buildList(filter, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onClick(View v) {
		String s = null;
		if (v == localizeButton) {
			if (((HTDActivity) getActivity()).isLocationAvailable()) {
				Location location = ((HTDActivity) getActivity()).getLastLocation();
				if (location != null) {
					// Without a last fix, an empty query is sent. filtering is set so the server
					// result is kept.
					s = "<gps><longitude>" + location.getLongitude() + "</longitude><latitude>" + location.getLatitude() + "</latitude></gps>";
				} else {
					s = "";
				}

				filterInput.setText("");
				filtering = true;
			} else {
				showError(getString(R.string.err_no_loc), "GPS nicht verf\u00fcgbar");
			}
		} else if (v == searchButton) {
			// An empty field searches with "*". Text is HTML-encoded because it is placed inside
			// XML.
			String filter = "*";
			if (filterInput.getText().toString().length() > 0) {
				filter = TextUtils.htmlEncode(filterInput.getText().toString());
			}
			s = "<search>" + filter + "</search>";

			filtering = true;
		}

		// s stays null when location is unavailable, so no request is sent.
		if (s != null) {
			startProcess("generic.ListOrganisationProzess", s, "listOrganisations", null, true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list_filter, container, false);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object o = items.get(position);
		// A Group opens a sub-list of its members, while an Item is selected and the filter is
		// reset.
		if (o instanceof Item) {
			selectRegion((Item) o);
			filterInput.setText("");
			filtering = false;
		} else if (o instanceof Group) {
			openSubFragment((Group) o);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		int[] captions;
		int[] icons;

		Object o = items.get(position);
		if (o instanceof Item) {
			this.selectedRegion = (Item) o;
			if (this.selectedRegion.hasLabel()) {
				// The active labelled region offers refresh and reload list. Another labelled
				// region adds select and delete. An unlabelled one offers select and reload list.
				if (this.selectedRegion.getId() == ActiveSelection.activeKvp) {
					captions = new int[]{R.string.menu_Aktualisieren, R.string.regliste_aktualisieren};
					icons = new int[]{0, 0};
				} else {
					captions = new int[]{R.string.polish_command_select, R.string.menu_Aktualisieren, R.string.polish_command_delete, R.string.regliste_aktualisieren};
					icons = new int[]{0, 0, 0, 0};
				}
			} else {
				captions = new int[]{R.string.polish_command_select, R.string.regliste_aktualisieren};
				icons = new int[]{0, 0, 0};
			}

			dialog = HtdDialog.showContextMenu(getActivity(), captions, icons, "", this);
			dialog.show();
		}
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == filterInput) {
			StringUtils.format(filterInput.getText().toString());
			// Key-down returns false so the EditText still receives typing. Every key-up from the
			// field counts as handled, and Enter starts a server search.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					String filter = "*";
					if (filterInput.getText().toString().length() > 0) {
						filter = TextUtils.htmlEncode(filterInput.getText().toString());
					}

					filtering = true;
					startProcess("generic.ListOrganisationProzess", "<search>" + filter + "</search>", "listOrganisations", null, true);
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnvalue = super.onOptionsItemSelected(item) || false;

		// The base class handles the item first.
		if (!returnvalue) {
			int id = item.getItemId();
			if (id == R.id.menu_item_UpdateList) {
				returnvalue = true;
				filterInput.setText("");
				filtering = false;

				// Registration data is cleared before the whole organisation list is fetched
				// again.
				TicketDatabase.getInstance(getActivity()).clearRegistration();
				startProcess("generic.ListOrganisationProzess", null, "listOrganisations", null, true);
			}
		}

		return returnvalue;
	}

	@Override
	public void onResume() {
		super.onResume();

		int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);
		items.clear();
		items.addAll(TicketDatabase.getInstance(getActivity()).getTarifItems(activeKvp));
		// With nothing stored, the organisation list is fetched from the server.
		if (items.size() == 0) {
			startProcess("generic.ListOrganisationProzess", null, "listOrganisations", null, true);
		}

		setTitle(getString(R.string.menu_Regionswechsel));

		// bindViews must run before filterInput is read below.
		bindViews();

		String search = filterInput.getText().toString();
		buildList(search, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		bindViews();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
