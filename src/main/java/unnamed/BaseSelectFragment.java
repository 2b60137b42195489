/*
 * Lists the products of one selection type from TariffStore and records the choice. onResume loads
 * the ticket named by the "currTicket" argument into the connection state, rebuilds the rows and
 * binds them to the list. A tap stores the row position as the parameter for the selection type.
 * It then opens the fragment that Navigator creates for this screen.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** List screen that chooses the entry of one product type (the selection type) of the ticket. */
public abstract class BaseSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private final int selectionType;
	/**
	 * Each row is a map with "title" (the product name) and "icon", which SimpleAdapter binds to
	 * the row's title text and image.
	 */
	protected List rows = new ArrayList();

	public BaseSelectFragment(int selectionType) {
		this.selectionType = selectionType;
	}

	protected abstract String getFragmentName();

	@Override
	protected String getLogTag() {
		return getFragmentName();
	}

	public int getSelectionType() {
		return selectionType;
	}

	/** Fills rows with the names of the products of the selection type. */
	protected void populateData(Context context) {
		// A new list is made each time, so rows from an earlier resume do not pile up. A count of
		// zero leaves it empty.
		rows = new ArrayList();
		TariffStore ts = TariffStore.getInstance(context);
		for (int i = 0; i < ts.getCategoryCount(selectionType); i++) {
			HashMap map = new HashMap();
			map.put("icon", Integer.valueOf(R.drawable.ic_eintrag));
			map.put("title", ts.getProduct(selectionType, i).getName());
			rows.add(map);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the argument, the connection state keeps whatever ticket it already had.
		String ticket = getArguments() != null ? getArguments().getString("currTicket") : null;
		if (ticket != null)
			TicketNavigator.getConnectionState().loadTicket(ticket);
		populateData(getActivity());
		ListView list = (ListView) findView(R.id.main_listview);
		list.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user }));
		list.setOnItemClickListener(this);
		setTitle(TariffStore.getInstance(getActivity()).getTariffName());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is the product index, because rows were added in index order starting from
		// 0.
		TicketNavigator.getConnectionState().setParam(selectionType, position);
		showFragment(Navigator.create(null, this));
	}
}
