/*
 * Shows the regions of one tag group built by RegionListFragment and lets the user pick or manage
 * them. Members come from the constructor, or after recreation are rebuilt in onCreate from stored
 * items tagged with the saved group name. Selecting and the long-click menu work as in
 * RegionListFragment. A labelled region opens a RegionTariffFragment, and the reload-list choices
 * open a new RegionListFragment. Fetch results return through onDataAvailable.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

public class RegionSubFragment extends BaseFragment implements AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener, DataListener, OnResultListener {
	private ListView listView = null;
	private ArrayList items = new ArrayList();
	private Item selectedRegion = null;
	private HtdDialog dialog = null;
	/**
	 * Shown as the title and saved across recreation, so onCreate can rebuild the members.
	 */
	private String groupName = "";

	/**
	 * For the system, which makes the fragment anew when the screen is recreated; the group's
	 * regions are read again in onCreate.
	 */
	public RegionSubFragment() {
	}

	/**
	 * Copies the group's name and its current members.
	 */
	public RegionSubFragment(Group group) {
		groupName = group.getName();
		items.addAll(group.getItems());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// the regions tagged with the group's name, sorted, as RegionListFragment groups them
			groupName = savedInstanceState.getString("groupName");
			// Each item gets setPosition(activeKvp) before sorting, as in RegionListFragment, so
			// the TreeSet order matches the parent list.
			int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);
			TreeSet group = new TreeSet();
			for (Object o : TicketDatabase.getInstance(getActivity()).getTarifItems(activeKvp)) {
				((Item) o).setPosition(activeKvp);
				if (((Item) o).getTags().contains(groupName))
					group.add(o);
			}
			items.addAll(group);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("groupName", groupName);
	}

	private void selectRegion(Item item) {
		ActiveSelection.activeKvp = item.getId();

		// A labelled region is activated and the tariff fragment opened. An unlabelled one
		// triggers downloads. The Kaufen button is selected afterwards.
		if (item.hasLabel()) {
			TicketNavigator.setTicketStore(TariffStore.getInstance(getActivity()));
			TicketNavigator.getTicketStore((Context)getActivity()).initFromString(item.getLabel());
			GlobalUtil.setActiveKvp(getActivity(), item.getId());

			KvpInfo kvpInfo = TicketDatabase.getInstance(getActivity()).getTopseller(item.getId());
			if (kvpInfo != null && StringUtils.hasContent(kvpInfo.getXmlData())) {
				TicketNavigator.getTicketStore((Context)getActivity()).initTopsellers(kvpInfo.getXmlData());
			} else {
				TicketNavigator.getTicketStore((Context)getActivity()).clearTopsellers();
			}

			buildList();
			setTitle(groupName);

			super.showFragment(new RegionTariffFragment());
		} else {
			startDownloads(ActiveSelection.activeKvp);
		}

		ThemeColors.reload(getActivity());
		((HTDActivity)getActivity()).refresh();
		((HTDActivity)getActivity()).selectButton(R.id.btn_Kaufen);
		AuskunftManager.reset();
	}

	/**
	 * items are bound as they are, with no grouping and no reload from the database.
	 */
	private void buildList() {
		Log.i("RegionswahlSub", "finalizeList");

		listView = (ListView)findView(R.id.main_listview);

		MenuAdapter adapter = new MenuAdapter(getActivity(), items, R.layout.menu_row);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * Same requests as in RegionListFragment without style info. Logo size by density: high gives
	 * 180x48, medium 120x32, low 90x24, and any other 240x64.
	 */
	private void startDownloads(int kvpId) {
		startProcess("generic.DownloadProzess", "<downloadTarife kvpId=\"" + kvpId + "\"/>", null, null, true);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int lw = 240;
		int lh = 64;
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:   // 240
			lw = 180;
			lh = 48;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:  // 160
			lw = 120;
			lh = 32;
			break;
		case DisplayMetrics.DENSITY_LOW:  // 120
			lw = 90;
			lh = 24;
			break;
		}
		startProcess("generic.DownloadProzess", "<downloadLogo width=\"" + lw + "\" height=\"" + lh + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>", null, null, true);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		startProcess("generic.DownloadProzess", "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>", null, null, true);
		startProcess("generic.DownloadProzess", "<downloadTopseller kvpId=\"" + kvpId + "\"/>", null, null, true);
	}

	@Override
	protected String getLogTag() {
		return "RegionswahlSub";
	}

	@Override
	public void onResult(Dialog dialog, int approved, int selectedIndex, String result) {
		// Reacts only to this fragment's own context menu.
		if (dialog == this.dialog) {
			if (selectedIndex == R.string.polish_command_delete) {
				TicketDatabase.getInstance(getActivity()).deleteTarifData(this.selectedRegion.getId());
				buildList();
			} else if (selectedIndex == R.string.polish_command_select) {
				selectRegion(this.selectedRegion);
			} else if (selectedIndex == R.string.menu_Aktualisieren) {
				startDownloads(this.selectedRegion.getId());
			} else if (selectedIndex == R.string.regliste_aktualisieren) {
				// Reloading the region list is left to a fresh RegionListFragment.
				showFragment(new RegionListFragment());
			}

			this.dialog.dismiss();
			this.selectedRegion = null;
		}
	}

	@Override
	public void onDataAvailable(String processName) {
		Log.i("RegionswahlSub", "onDataAvailable(" + processName + ")");

		String s = ProcessDataHandler.takePendingMessage();
		if (s.length() == 0) {
			if (processName.compareTo("generic.ListOrganisationProzess") == 0) {
				Vector wt = ProcessDataHandler.getOrganisations();
				if (wt.size() == 0) {
					showError(ProcessDataHandler.takePendingMessage(), getActivity().getString(R.string.err_keine_region));
				} else if (wt.size() == 1) {
					TicketDatabase.getInstance(getActivity()).updateTarife(wt);
					selectRegion((Item)wt.get(0));
				} else {
					TicketDatabase.getInstance(getActivity()).updateTarife(wt);
				}

				// A list fetch result replaces the group's members with the full organisation
				// list.
				items.clear();
				items.addAll(wt);
			} else {
				((HTDActivity)getActivity()).refresh();
			}

			buildList();
		} else {
			showError(s, getActivity().getString(R.string.msg_Timeout));
		}

		// The title goes back to the group name, and the Regionen button is selected.
		setTitle(groupName);
		
		((HTDActivity)getActivity()).selectButton(R.id.btn_Regionen);
	}

	protected void startProcess(String name, String querySection, String targetSection, String pushPopData, boolean showWaiting) {
		Dialog d = null;
		if (showWaiting) {
			d = HtdDialog.showWaitDialog(getActivity());
		}

		new FetchTask(this, d, name).execute(querySection, targetSection, pushPopData);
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
		// Items are cast directly, since this list holds no Group entries.
		selectRegion((Item)o);
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		int[] captions;
		int[] icons;

		Object o = items.get(position);
		if (o instanceof Item) {
			this.selectedRegion = (Item)o;

			if (this.selectedRegion.hasLabel()) {
				// Same menu rules as the main list: the active labelled region gets refresh and
				// reload list, other labelled ones add select and delete, and unlabelled ones
				// offer select and reload list.
				if (this.selectedRegion.getId() == ActiveSelection.activeKvp) {
					captions = new int[] { R.string.menu_Aktualisieren, R.string.regliste_aktualisieren };
					icons = new int[] { 0, 0 };
				} else {
					captions = new int[] { R.string.polish_command_select, R.string.menu_Aktualisieren, R.string.polish_command_delete, R.string.regliste_aktualisieren };
					icons = new int[] { 0, 0, 0, 0 };
				}
			} else {
				captions = new int[] { R.string.polish_command_select, R.string.regliste_aktualisieren };
				icons = new int[] { 0, 0, 0 };
			}

			this.dialog = HtdDialog.showContextMenu(getActivity(), captions, icons, "", this);
			this.dialog.show();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnvalue = super.onOptionsItemSelected(item) || false;

		if (!returnvalue) {
			int id = item.getItemId();
			if (id == R.id.menu_item_UpdateList) {
				returnvalue = true;
				// The update entry opens a new RegionListFragment instead of fetching here.
				showFragment(new RegionListFragment());
			}
		}

		return returnvalue;
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(groupName);
		// The list is rebound on each resume, so the view found by findView is current.
		buildList();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Hides the locate_tablelayout view of the shared frag_list_filter layout.
		findView(R.id.locate_tablelayout).setVisibility(View.GONE);
	}
}
