/*
 * Shows the stored messages for the active kvp, read from the preferences, as a list. On activity
 * creation it starts a download process and shows what is already stored. When the download
 * reports back through onDataAvailable, the list is loaded again, unless a pending message reports
 * an error. With no records, placeholder rows from the base class are shown instead. Tapping a
 * record opens a detail fragment, or shows the message in a dialog when the record has neither
 * html nor url.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DisturbanceFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, DataListener {
	/**
	 * One map per record, with the keys "datetime", "text" and "stoer_obj". onItemClick reads the
	 * record back by list position, so this order must match the adapter's.
	 */
	ArrayList entries = new ArrayList();
	ListView listView = null;

	private void loadEntries() {
		entries = new ArrayList();

		// -1 when no active kvp has been stored.
		int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);
		for (MessageRecord rec : (Collection<MessageRecord>) TicketDatabase.getInstance(getActivity()).getStoerungen(activeKvp)) {
			String datetime = DateUtil.formatDateTime(rec.getCalendar());
			HashMap map = new HashMap();
			map.put("datetime", datetime);
			map.put("text", rec.getMessage());
			map.put("stoer_obj", rec);

			entries.add(map);
		}
	}

	private void showList() {
		loadEntries();

		if (entries.size() == 0) {
			// With no records, base-class placeholder rows (keys "title" and "icon") are bound,
			// and no click listener is set, because onItemClick indexes into this fragment's own
			// entries.
			ensureEntries();
			
			showingPlaceholder = true;
			
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), super.entries, R.layout.menu_row, new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user });
			listView.setAdapter(adapter);
		} else {
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), entries, R.layout.stoermeld_listitem, new String[] { "datetime", "text" }, new int[] { R.id.text1, R.id.text_stoermeld });
	
			showingPlaceholder = false;
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	protected String getLogTag() {
		return "StoerungsMeldungen";
	}

	@Override
	public void onDataAvailable(String processName) {
		// The message is taken before the check. A non-empty message means the fetch failed.
		String s = ProcessDataHandler.takePendingMessage();

		if (s.length() != 0) {
			super.showError(s, s);
		} else if (getActivity() != null) {
			showList();
		}
	}

	protected void startProcess(String name, String querySection, String targetSection, String pushPopData, boolean showWaiting) {
		Dialog d = null;
		if (showWaiting) {
			d = HtdDialog.showWaitDialog(getActivity());
		}

		new FetchTask(this, d, name).execute(querySection, targetSection,
				pushPopData);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		int activeKvp = GlobalUtil.getPrefs(getActivity()).getInt("ACTIVE_KVP", -1);
		Collection list = TicketDatabase.getInstance(getActivity()).getStoerungen(activeKvp);
		
		// The wait dialog appears only when nothing is stored, so stored records stay usable while
		// a refresh runs.
		boolean showWaiting = (list.size() == 0);
		startProcess("generic.DownloadProzess", "<downloadStoerungsmeldung kvpId=\"" + activeKvp + "\"/>", null, null, showWaiting);

		// Stored records show at once; onDataAvailable reloads them when the download has
		// finished.
		showList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) v.findViewById(R.id.main_listview);

		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object o = entries.get(position);
		MessageRecord rec = (MessageRecord) ((HashMap) o).get("stoer_obj");
		if (!StringUtils.hasContent(rec.getHtml())
				&& !StringUtils.hasContent(rec.getUrl())) {
			showInfoDialog(rec.getMessage(), false);
		} else {
			DisruptionNoticeFragment f = new DisruptionNoticeFragment(rec);
			f.setTitle(getResources().getString(R.string.lbl_Stoerungsmeldung));
			showFragment(f);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(getString(R.string.menu_Stoerungen));
	}
}
