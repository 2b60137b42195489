/*
 * Lists top-selling products by title. On a pick, it starts a fresh connection state from that
 * product's parameters and six values, then moves to the next fragment with the remaining
 * parameters and the current ticket. onResume first compares the stored tariff version with the
 * store's, and builds the list only when they match or the version check does not apply.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TopSellerFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private ListView listView = null;
	/**
	 * Product objects in display order; row i of the list corresponds to items.get(i).
	 */
	private List items = new ArrayList();
	/**
	 * One map per product with keys "title" and "icon", which refreshList binds to the row's text
	 * and image views.
	 */
	private ArrayList rows = new ArrayList();

	/**
	 * For the system, which makes the fragment anew when the screen is recreated; the list comes
	 * from the tariff store again in onCreate.
	 */
	public TopSellerFragment() {
	}

	public TopSellerFragment(List list) {
		items.addAll(list);
	}

	/**
	 * Needs the listView set in onActivityCreated; it rebuilds rows and sets the title to the
	 * tariff name.
	 */
	private void refreshList() {
		buildRows();
		SimpleAdapter simpleadapter = new SimpleAdapter(getActivity(), rows,
				R.layout.menu_row, new String[] { "title", "icon" }, new int[] {
						R.id.txt_title, R.id.img_user });
		listView.setAdapter(simpleadapter);
		String s = TariffStore.getInstance(getActivity()).getTariffName();
		setTitle(s);
	}

	@Override
	protected String getLogTag() {
		return "TopsellerAuswahl";
	}

	protected void buildRows() {
		rows = new ArrayList();
		Product product;
		HashMap hashmap;
		for (Iterator iterator = items.iterator(); iterator.hasNext(); rows
				.add(hashmap)) {
			product = (Product) iterator.next();
			hashmap = new HashMap();
			hashmap.put("icon", new Integer(R.drawable.ic_eintrag));
			hashmap.put("title", product.getTitle());
		}

	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A first start, with a null bundle, keeps only the list handed to the constructor.
		if (bundle != null)
			items.addAll(TariffStore.getInstance(getActivity()).getTopsellers());
	}

	@Override
	public View onCreateView(LayoutInflater layoutinflater,
			ViewGroup viewgroup, Bundle bundle) {
		super.onCreateView(layoutinflater, viewgroup, bundle);
		return layoutinflater.inflate(R.layout.frag_list, viewgroup, false);
	}

	@Override
	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
		Product product = (Product) items.get(i);
		int ai[] = product.getParams();
		// The new state is installed first and then read back, so the values below go into the
		// instance the navigator holds.
		ParityBlock parityblock = new ParityBlock();
		TicketNavigator.setConnectionState(parityblock);
		parityblock = TicketNavigator.getConnectionState();
		parityblock.setParams(ai);
		// Copies values 0 to 5, so each product needs at least six values.
		for (int k = 0; k <= 5; k++) {
			parityblock.setValue(k, product.getValues()[k]);
		}

		// drop the first parameter when the state already covers it
		int[] ai1 = new int[ai.length - 1];
		// ai[0] is read, so a product needs at least one parameter. With params {1, 2, 3} and flag
		// 1 already set, the next fragment gets {2, 3}; otherwise it gets all three.
		if (parityblock.hasFlag(ai[0])) {
			for (int i1 = 0; i1 < ai.length - 1; i1++) {
				ai1[i1] = ai[i1 + 1];
			}
		} else {
			ai1 = ai;
		}
		Bundle bundle = new Bundle();
		bundle.putIntArray("nextParams", ai1);
		String s = TicketNavigator.getConnectionState().getCurrentTicket();
		bundle.putString("currTicket", s);
		showFragment(Navigator.create(bundle, null));
	}

	@Override
	public void onResume() {
		super.onResume();
		int ai[] = GlobalUtil.getTarifVersion(getActivity());
		// The check applies from tariff version 5.5 on: 6.0 and 5.5 pass, 5.4 does not.
		if (ai[0] > 5 || ai[0] == 5 && ai[1] > 4) {
			SharedPreferences sharedpreferences = GlobalUtil
					.getPrefs(getActivity());
			String s = sharedpreferences.getString("ACTIVE_TM_VERSION", "");
			int i = sharedpreferences.getInt("ACTIVE_KVP", -1);
			TariffStore tariffstore = TariffStore.getInstance(getActivity());
			// The first run only records the store's version and shows no list.
			if (TextUtils.isEmpty(s)) {
				SharedPreferences.Editor editor = sharedpreferences
						.edit();
				editor.putString("ACTIVE_TM_VERSION",
						tariffstore.getVersion());
				editor.commit();
			} else if (!tariffstore.getVersion().equals(s)) {
				try {
					// Each version is split into three dot-separated numbers. Favorites for the
					// active kvp are deleted and an inbox notice is added when the stored major
					// number is higher, or the majors match and the stored minor is higher, for
					// example stored 5.6.0 against 5.5.1. A parse failure skips this step
					// silently.
					String as[] = s.split("\\.");
					int ai1[] = {
							Integer.parseInt(as[0]), Integer.parseInt(as[1]),
							Integer.parseInt(as[2])
					};
					as = tariffstore.getVersion().split("\\.");
					int ai2[] = {
							Integer.parseInt(as[0]), Integer.parseInt(as[1]),
							Integer.parseInt(as[2])
					};
					boolean flag1;
					if (ai1[0] > ai2[0]) {
						flag1 = true;
					} else {
						flag1 = ai2[0] == ai1[0] && ai1[1] > ai2[1];
					}
					if (flag1) {
						TicketDatabase.getInstance(getActivity())
								.deleteFavoritesForKvp(i);
						TicketDatabase.getInstance(getActivity())
								.insertMitteilung(
										new InboxMessage(
												getString(R.string.title_Tarifupdate),
												getString(R.string.msg_del_fav_on_update), false));
					}
				} catch (Exception exception) {
				}
				// Any version mismatch deletes the tariff data of the active kvp, and no list is
				// built in this pass.
				TicketDatabase.getInstance(getActivity()).deleteTarifData(i);
			} else {
				refreshList();
			}
		} else {
			refreshList();
		}
	}
}
