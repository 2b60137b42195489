/*
 * Requests the routes that match the current connection state and lets the user pick one.
 * onActivityCreated reads ACTIVE_KVP from preferences, builds a SelectionOption from the state and
 * starts the price-level process. onDataAvailable turns AuskunftManager's routes into list rows. A
 * tap applies the route to the connection state and moves on. If selectRoute returns false, the
 * route is saved and a tariff download for its version starts, with this fragment passed to the
 * downloader.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SelectErmittelnFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener, ActivityTask {

	private ListView listView = null;
	
	public SelectErmittelnFragment(){
		
	}
	

	/**
	 * -1 when no ACTIVE_KVP preference exists; used as the request total and as the tariff to
	 * download.
	 */
	private int activeKvp;
	
	/**
	 * Shows a wait dialog and runs the price-level request with state "inf" and no PIN;
	 * onDataAvailable handles the result by that process name.
	 */
	private void loadPriceLevels(SelectionOption selectionDetails){
		Dialog wd = HtdDialog.showWaitDialog(this.getActivity());
		FetchTask ft = new FetchTask(this,wd,"generic.PreisstufenAuskunftProzess");

		String anfrage = AuskunftManager.buildSearchParams(selectionDetails);
		ft.execute(anfrage, "inf", null);
	}
	
	
	@Override
	protected String getLogTag() {
		return "SelectErmitteln";
	}

	@Override
	public void onDataAvailable(String dataCid) {
		if (dataCid.compareTo("generic.PreisstufenAuskunftProzess")==0){
			String msg = ProcessDataHandler.takePendingMessage(); 
			if (msg.length() > 0){
				// The message taken above is shown as the error text.
				showError(msg,getString(R.string.err_keine_Ergebnisse));
			}else {
				Log.e("SelectErmitteln","PSA done!");
				items = new ArrayList(); 
				// Rows follow route order, so a list position equals the route index that
				// onItemClick looks up.
				for (RouteInfo routeInfo : (Vector<RouteInfo>) AuskunftManager.getRoutes()){
					HashMap item = new HashMap();
					item.put("icon",new Integer(R.drawable.ic_eintrag));
					item.put("title",routeInfo.getTitle());
					items.add(item);
				}
				populateList();
			}

		}
		
	}
	
	private RouteInfo selectedItem;
	@Override
	public void continueTask(){
		TicketNavigator.getConnectionState().selectRoute(selectedItem.getProductParameter(), selectedItem.getPv(), selectedItem.getVias(),2);
		showFragment(Navigator.create(null, this));
	}

	protected ArrayList items = new ArrayList();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView)this.findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		activeKvp=getActivity().getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);
		loadPriceLevels(buildPriceRequest());
	}
	
	/**
	 * onResume also calls this, possibly before any routes arrive, so the list and listener are
	 * looked up again each time. The title comes from the lowest set bit of the first bit mask.
	 */
	private void populateList(){
		listView = (ListView)this.findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),items, R.layout.menu_row_2_lines, new String[]{"title","icon"},
				new int[]{R.id.txt_title,R.id.img_user});
		listView.setAdapter(adapter);

		setTitle(TariffStore.getInstance(this.getActivity()).getSubName(GlobalUtil.lowestBitIndex(TicketNavigator.getConnectionState().bitMasks[0]),1));

		
	}
	
	/**
	 * Later setters replace earlier ones. Page size 4 becomes ids[7], group 4 becomes the block's
	 * group, and the route limit becomes ids[8]. Flags become log2 of bitMasks[1] plus one when
	 * enabled[1] is set. Mode is always 2.
	 */
	private SelectionOption buildPriceRequest() {
		ParityBlock parityBlock=TicketNavigator.getConnectionState();
		TicketProp baseProduct = TariffStore.getInstance(getActivity()).getProduct(0, 0);
		TicketProp subProduct = TariffStore.getInstance(getActivity()).getProduct(1, GlobalUtil.log2(parityBlock.bitMasks[1]));

		

		int secondaryParams = baseProduct.needsFromTo();
		
		SelectionOption selectionDetails = new SelectionOption();
		selectionDetails.setTotal(activeKvp);
		selectionDetails.setCount(secondaryParams);
		selectionDetails.setLimit(subProduct.needsRoute());
		selectionDetails.setPageSize(4);
		selectionDetails.setGroup(4);
		selectionDetails.setPageSize(parityBlock.ids[7]);
		selectionDetails.setGroup(parityBlock.group);
		selectionDetails.setLimit(parityBlock.ids[8]);
		selectionDetails.setFlags(parityBlock.flags);
		selectionDetails.setMode(2);
		if (parityBlock.enabled[1]){
			selectionDetails.setFlags(GlobalUtil.log2(parityBlock.bitMasks[1])+1);	
		}
		return selectionDetails;
	}


	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inf, container, savedInstanceState);
		Log.i("SelectErmitteln","onCreateView()");
		View rv = inf.inflate(R.layout.frag_list, container, false);
		return rv;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Log.e("SelectErmitteln", ((RouteInfo) AuskunftManager.getRoutes().get(position)).getTitle());
		RouteInfo selectedItem  = (RouteInfo) AuskunftManager.getRoutes().get(position);
		// When selectRoute returns false, the route is kept for continueTask and the tariff
		// matching its version is requested first; otherwise navigation goes on at once.
		if (!TicketNavigator.getConnectionState().selectRoute(selectedItem.getProductParameter(), selectedItem.getPv(), selectedItem.getVias(),2)){
			this.selectedItem=selectedItem;
			TarifDownloader td = new TarifDownloader(this.getActivity(), this.getActivity(),this);
			td.selectTarifWithVersion(this.activeKvp, selectedItem.getPv());				
		}else{
			showFragment(Navigator.create(null,this));
		}	
	}
	
	/**
	 * A currTicket argument, when present, is loaded into the connection state before the list is
	 * rebuilt.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v("SelectErmitteln", "onResume");
		Bundle args = this.getArguments();
		String ticket=null;
		if (args!=null){ 
			ticket = args.getString("currTicket");
		}
		if (ticket!=null){
			TicketNavigator.getConnectionState().loadTicket(ticket);
		}
		populateList();	 
	}
	

	

	
}
