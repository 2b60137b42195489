/*
 * Shows the ticket summary for the current connection state, asks for a price quote and then runs
 * the purchase. onCreateView binds the views and keeps buy and favourite disabled.
 * onActivityCreated draws the state's parameters and starts the price request. onDataAvailable
 * acts on each result by process name. A quote may ask for one more choice, which the list
 * collects before the price is requested again; otherwise it fills the price and enables the
 * buttons. The buy button and the PIN or login dialog fill the pin and phonePin fields, which
 * later results read and onPause clears.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class ProductReadyFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener, DataListener {
	
	
	public ProductReadyFragment(){
		
	}
	
	private TextView ticketParamsText = null;
	private TextView priceText = null;
	private TextView tariffNoteText = null;
	private TextView validFromText = null;
	private Button buyButton = null;
	private ImageButton favoriteButton = null;
	
	/**
	 * Set when the buy click opens the PIN or login dialog; the dialog handler reads its two edit
	 * fields from it.
	 */
	private HtdDialog pinDialog = null;
	
	
	private ScrollView scrollView = null;
	private ListView listView = null;
	private SimpleAdapter adapter = null;
	/**
	 * One map per selectable option, keyed title, icon and filterpos; fillMenuItems rebuilds it
	 * and onItemClick reads it by list position.
	 */
	private ArrayList menuItems = new ArrayList();
	/**
	 * Non-null only while a price quote asks for a further choice; it supplies the filter string,
	 * parameter id, title and hint for the list.
	 */
	ParamSelectionRequest selection = null;
	/**
	 * Set to 1 by the buy click; the dialog handler acts on positive and negative buttons only in
	 * that case.
	 */
	private int activeScreen = 0;
	private TextView ticketHeader;
	
	/**
	 * Fills one of six fixed traveller rows from a title#value pair and returns the next row
	 * number, so callers chain calls starting at row 1. The row becomes visible only when lines is
	 * non-null and its title is non-empty. Example: {"A","2"} at row 1 shows "A:" and "2" in the
	 * first row and returns 2.
	 */
	private int addParamRow(String[] lines,int row) {
		int llID = 0;int tvTitleRow=0;int tvRow=0;
		switch (row) {
		case 1:
			llID = R.id.ll_param_user1;
			tvTitleRow = R.id.tv_param_user_1_title;
			tvRow = R.id.tv_param_user_1;
			break;
		case 2:
			llID = R.id.ll_param_user2;
			tvTitleRow = R.id.tv_param_user_2_title;
			tvRow = R.id.tv_param_user_2;
			break;
		case 3:
			llID = R.id.ll_param_user3;
			tvTitleRow = R.id.tv_param_user_3_title;
			tvRow = R.id.tv_param_user_3;
			break;
		case 4:
			llID = R.id.ll_param_user4;
			tvTitleRow = R.id.tv_param_user_4_title;
			tvRow = R.id.tv_param_user_4;
			break;
		case 5:
			llID = R.id.ll_param_user5;
			tvTitleRow = R.id.tv_param_user_5_title;
			tvRow = R.id.tv_param_user_5;
			break;
		case 6:
			llID = R.id.ll_param_user6;
			tvTitleRow = R.id.tv_param_user_6_title;
			tvRow = R.id.tv_param_user_6;
			break;	
		default:
			break;
		}
		if (lines!=null && lines[0].length()!=0){
			findView(llID).setVisibility(View.VISIBLE);
			((TextView)findView(tvTitleRow)).setText(lines[0]+":");
			((TextView)findView(tvRow)).setText(lines[1]);
		}

		// The counter advances even when the row stays hidden, so such a pair still uses up a row
		// number.
		return row+1;
	}
	
	/**
	 * Reads a params map keyed by integer id, whose values are {title, value} string arrays. Id 2
	 * fills the header and id 1 the area. Id 7, or else 9, fills the start row; id 8 the
	 * destination, 11 the route, 4 the comfort text and 3 the traveller groups. Any exception,
	 * such as a missing id 1, 2 or 3, jumps to the catch block. That block hides the structured
	 * rows and shows the block's own text instead. The price views are bound at the end on both
	 * paths, and onDataAvailable writes to them later.
	 */
	private void showTicketParams(final ParityBlock p){
		
		try{
			
			HashMap map = p.getParams();
			
			// Logs ids 0 to 11 for diagnosis only; the display does not depend on it.
			for(int i=0;i<12;i++){
				if (map.containsKey(i)){
					Log.d(getLogTag(),((String[])map.get(i))[0]+": "+((String[])map.get(i))[1]+" (param "+i+")");
				}
			}
				ticketHeader.setText(((String[])map.get(2))[1]);

			//Area
			TextView tv=(TextView) (findView(R.id.tv_param_area));
			// A non-empty id 5 value is trimmed and put before the id 1 value with one space;
			// otherwise the area shows id 1 alone.
			String title = hasParam(map, 5)?((String[])map.get(5))[1].trim()+" ":"";
			tv.setText(title+((String[])map.get(1))[1]);

			//Depart or Useby
			tv=(TextView)  findView(R.id.tv_param_start);
			View group = null;
			// Id 7 wins over id 9 for the start row; with neither, the whole row group is hidden.
			if (hasParam(map, 7)){
				((TextView) findView(R.id.tv_param_start_title)).setText(((String[])map.get(7))[0]+":");
				tv.setText(((String[])map.get(7))[1]);
			}else if (hasParam(map, 9)){
				((TextView) (findView(R.id.tv_param_start_title))).setText(((String[])map.get(9))[0]+":");
				tv.setText(((String[])map.get(9))[1]);
			}else{
				group=findView(R.id.ll_param_start);
				group.setVisibility(View.GONE);
			}

			//Ziel
			tv=(TextView) findView(R.id.tv_param_ziel);
			if (hasParam(map, 8)){
				((TextView) (findView(R.id.tv_param_ziel_title))).setText(((String[])map.get(8))[0]+":");
				tv.setText(((String[])map.get(8))[1]);
			}else{
				group=findView(R.id.ll_param_ziel);
				group.setVisibility(View.GONE);
			}

			//Route
			tv=(TextView) findView(R.id.tv_param_route);
			if (hasParam(map, 11)){
				((TextView)findView(R.id.tv_param_route_title)).setText(((String[])map.get(11))[0]+":");
				tv.setText(((String[])map.get(11))[1]);
			}else{
				group=findView(R.id.ll_param_route);
				group.setVisibility(View.GONE);
			}
			

			//komf
			tv= (TextView) findView(R.id.tv_param_komf);
			if (hasParam(map, 4)){
				tv.setText(((String[])map.get(4))[1]);
			}else{
				tv.setVisibility(View.GONE);
			}
			

				//groups
			    String params = ((String[])map.get(3))[1];
			    // Id 3 holds groups as title#value pairs joined by semicolons. One replace pass
			    // does not collapse runs of separators, so the loop repeats until nothing changes.
			    // Example: "A#1;;;B#2;" becomes "A#1;;B#2;", then "A#1;B#2;".
			    String tmp = params.replace(";;", ";");
			    while (tmp.compareTo(params)!=0){
			    	params=tmp;
			    	tmp = params.replace(";;", ";");
			    }
			    // Stripping the edge separators keeps the split free of empty edge entries; after
			    // this, a remaining semicolon means at least two groups.
			    if (params.startsWith(";")) params=params.substring(1);
			    if (params.endsWith(";")) params=params.substring(0, params.length()-1);
			    // Several groups: the single-row layout is hidden and each pair fills the next
			    // traveller row.
			    if (params.contains(";")){
			    	findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
			    	String[] lines = params.split(";");
			    	int row=1;
			    	for (int i =0;i<lines.length;i++){
			    		if (lines[i].length()==0) continue;
			    		String[] item = lines[i].split("#");
			    		row = addParamRow(item, row);			    		
			    	}
			    }else{
			    	// One group: the multi-row block is hidden, and a title#value pair is shown as
			    	// separate title and value texts.
			    	findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
			    	if (params.contains("#")){
				    	String[] section = params.split("#");
				    	((TextView) findView(R.id.tv_param_1_user_title)).setText(section[0]);
						((TextView) findView(R.id.tv_param_1_user)).setText(section[1]);
			    	}else{
			    		
			    		// A bare "Anzahl" hides the title too; any other bare text becomes the
			    		// title while the value text is hidden.
			    		if (params.compareTo("Anzahl")==0){
			    			findView(R.id.tv_param_1_user_title).setVisibility(View.GONE);

			    		}else{
			    			((TextView) findView(R.id.tv_param_1_user_title)).setText(params);
			    		}
			    		findView(R.id.tv_param_1_user).setVisibility(View.GONE);
			    	}
				}
			    
                
		}catch(Exception e){
			
			// Falls back to the block's text after its first line break. The two replaceAll calls
			// make "a,b" and "a, b" both read "a, b", since the second call undoes the double
			// space the first adds after an existing comma.
			String tl=p.toString();
			tl=tl.substring(tl.indexOf('\n')).trim().replaceAll(",", ", ").replaceAll(",  ", ", ");
			ticketParamsText.setVisibility(View.VISIBLE);
			ticketParamsText.setText(tl);
			findView(R.id.tv_param_area).setVisibility(View.GONE);
			findView(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
			findView(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
			findView(R.id.tv_param_komf).setVisibility(View.GONE);
			findView(R.id.ll_param_start).setVisibility(View.GONE);
			findView(R.id.ll_param_ziel).setVisibility(View.GONE);
			findView(R.id.ll_param_route).setVisibility(View.GONE);
			
		}
		priceText = (TextView)findView(R.id.preis);
		validFromText = (TextView)findView(R.id.gueltigAb);
		tariffNoteText = (TextView)findView(R.id.tarifhinweis);

	}
	
	/**
	 * True only when the id maps to a non-null array with a non-empty value element (index 1); the
	 * title element is not checked.
	 */
	private boolean hasParam(HashMap map2, int paramId) {
		return (map2.containsKey(paramId) && map2.get(paramId)!=null && !TextUtils.isEmpty(((String[])map2.get(paramId))[1]));
		
	}

	/**
	 * Requires selection to be set, as onDataAvailable does just before calling this.
	 */
	private void setupList() {
		fillMenuItems();
		adapter = new SimpleAdapter(this.getActivity(),menuItems, R.layout.menu_row,new String[]{"title","icon"},
				new int[]{R.id.txt_title,R.id.img_user});
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setTitle(selection.getTitle());
		showInfo(selection.getHint());
		
	}

	/**
	 * Each '1' at position i of the filter string adds an entry named after product i of the
	 * selection's parameter, with i stored as text under filterpos. Example: filter "0110" yields
	 * two rows with filterpos "1" and "2", so list position 0 maps back to option 1.
	 */
	private void fillMenuItems() {
		menuItems=new ArrayList();
		for (int i=0;i<selection.getFilter().length();i++){
			if (selection.getFilter().charAt(i)=='1'){
				HashMap item = new HashMap();
				item.put("icon",R.drawable.ic_eintrag);
				item.put("filterpos", ""+i);
				item.put("title", TariffStore.getInstance(getActivity()).getProduct(selection.getParam(), i).getName());
				menuItems.add(item);
			}
		}
	}

	private boolean isCreditCardAvailable(){
		return false;
	}

	private boolean isDirectPurchase() {
		return false;
	}

	@Override
	protected String getLogTag() {
		return "ProduktReady";
	}

	/**
	 * The pending message is taken once for every branch, and an empty message counts as success.
	 * The summary is shown and the list hidden first; the price branch may swap them.
	 */
	@Override
	public void onDataAvailable(String dataCid) {
		Log.i(getLogTag(),"onDataAvailable("+dataCid+")");
		scrollView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		String msg = ProcessDataHandler.takePendingMessage();
		if (dataCid.compareTo("generic.PreisAuskunftProzess")==0){
			setTitle(getString(R.string.title_SieMoechten));
			if (msg.length()==0 ){
			 	PriceQuote priceQuote = ProcessDataHandler.getPriceResponse();
			 	// A non-null selection means a further choice is needed: the list replaces the
			 	// summary, no price is shown and the buttons stay disabled.
			 	selection = priceQuote.getSelection();
				if (selection!=null){
					scrollView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					setupList();	
				}else{
					
					// Each choice index other than -1 is written into the connection state under
					// the matching parameter id before the summary is redrawn from that state.
					if (priceQuote.getPriceChoice() !=null){
						ParityBlock parityBlock = TicketNavigator.getConnectionState();
						PriceChoice choice = priceQuote.getPriceChoice();
						if (choice.area!=-1) parityBlock.setParam(ParamSelectionRequest.parseParam("area"), choice.area);
						if (choice.time!=-1) parityBlock.setParam(ParamSelectionRequest.parseParam("time"), choice.time);
						if (choice.user!=-1) parityBlock.setParam(ParamSelectionRequest.parseParam("user"), choice.user);
						if (choice.qual!=-1) parityBlock.setParam(ParamSelectionRequest.parseParam("qual"), choice.qual);
						if (choice.comf!=-1) parityBlock.setParam(ParamSelectionRequest.parseParam("comf"), choice.comf);

						TicketNavigator.setConnectionState(parityBlock);
						showTicketParams(parityBlock);
					}

			        // An empty validity XML shows the "immediately" text; otherwise the parsed
			        // date is formatted after the label.
			        String validFrom = getText(R.string.msg_GueltigAb)+" ";
					if (priceQuote.getValidFromXml().length()!=0){
						Calendar cal = DateUtil.parseXmlDate(priceQuote.getValidFromXml());
						validFrom+= DateUtil.formatDateTime(cal);
					}else{
						validFrom+= getText(R.string.msg_Sofort);
					}
					
					validFromText.setText(validFrom);
					priceText.setText(getString(R.string.lbl_Preis)+" "+priceQuote.getPrice()+" "+priceQuote.getUnit());
					tariffNoteText.setText(priceQuote.getTariffNote());
					// The buttons were disabled in onCreateView and become usable only once a full
					// quote has arrived here.
					buyButton.setEnabled(true);
					buyButton.setOnClickListener(this);
					favoriteButton.setEnabled(true);
					favoriteButton.setOnClickListener(this);
				}
			 }else{
				 showError(msg, getString(R.string.msg_FehlerVerarb));
				 tariffNoteText.setText(""); 
			 }
		}else if (dataCid.compareTo("generic.TicketErwerbsProzess")==0){
			if (msg.length()==0){			
			 // Each permit is tagged with the session key and stored in the database and via
			 // TicketNavigator. Each also gets its own confirmation process, with no wait dialog.
			 // The notification is updated once after the loop.
			 TicketOrder order = ProcessDataHandler.getTicketResponse();
			 Log.i(getLogTag(),String.valueOf(order.getOrderId())+order.getOrderDate());
			 Log.i(getLogTag(),order.getOrderMessage());
			 //persistiere ggf Favoriten, Tickets, 
			 for (Permit permit : (Collection<Permit>) order.getPermits()){
				 permit.setFavorite(TicketNavigator.getConnectionState().getSessionKey());
				 TicketDatabase.getInstance(getActivity()).storeBerechtigung(permit);
				 TicketNavigator.storeTicket(this.getActivity(), permit);
				 startProcess("generic.TicketBestaetigungProzess",permit.getTicketId(), "confirmTicket", null, false);
			 }
             NotificationHelper.getInstance(this.getActivity().getApplicationContext()).updateNotification(getString(R.string.notify_new_ticket));

		 }else{
			 showError(msg, getString(R.string.msg_FehlerVerarb));
		 }
		}else if (dataCid.compareTo("generic.FreischaltenProzess")==0){
			if (msg.length()!=0){
				// A failed registration clears the uid that the dialog handler stored, so the next
				// buy click opens the login dialog again.
				TicketDatabase.getInstance(this.getActivity()).setConfigItem("uid", "");
				showError(msg,msg);
			}else{
				// On success, the number typed into the dialog is saved and the purchase is
				// started with the PIN still held in pin.
				new LoginFragment().saveRegMobile(this.getActivity(),phonePin);
				startProcess("generic.TicketErwerbsProzess", "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+TicketNavigator.getConnectionState().buildXml()+"</fbe>", null, pin, true);
			}
		}else if (dataCid.compareTo("generic.TicketBestaetigungProzess")==0){
			 Log.d(getLogTag(),"Ticketkauf bestätigt");
			((HTDActivity)getActivity()).showScreen(R.id.btn_GekaufteTickets);

		}
	}
	/**
	 * Creates a FetchTask bound to this fragment and the process name, and passes the request XML,
	 * state and PIN to execute. A wait dialog is created only when refreshBar is true.
	 * onDataAvailable branches on these same process names.
	 */
	protected void startProcess(String screen, String paramDocXml,
			     String state, String pin,boolean refreshBar) {
				Dialog wd = null;
				if (refreshBar){
					wd = HtdDialog.showWaitDialog(getActivity());
				}
				FetchTask  ft = new FetchTask(this,wd,screen);
				ft.execute(paramDocXml,state,pin);

			}

		
		/**
		 * showTicketParams must run before the price request, because it binds the views that the
		 * quote result writes to. The favourite icon turns yellow when the current form template
		 * is already stored.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			showTicketParams(TicketNavigator.getConnectionState());
			FormTemplate template = TicketNavigator.getConnectionState().getFormTemplate();
			if (TicketDatabase.getInstance(this.getActivity()).favoritExists(template)){
				favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
			}
			startProcess("generic.PreisAuskunftProzess", "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+TicketNavigator.getConnectionState().buildXml()+"</fbe>", null, null, true);
			
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Tells an HtdDialog whether to close; it becomes false when input is rejected, so the
			// dialog stays open for correction.
			boolean dismiss = true;
			super.onClick(dialog, which);
			// Error and info dialogs are simply closed, with no screen logic.
			if (dialog==errorDialog || dialog==infoDialog){
				dialog.dismiss();
				return;
			}
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.i(getLogTag(),"onClick() - Ok Button on Screen "+activeScreen);
				switch (activeScreen) {
				
				// Without a stored uid the dialog is in login mode. There, a non-empty number and
				// PIN store the number as uid and start registration, and the purchase follows
				// once registration succeeds. With a uid, only a PIN of at least four characters
				// is needed to buy directly.
				case 1:   pin = (String) pinDialog.getPinEdit2().getText().toString();
												if (TicketDatabase.getInstance(getActivity()).getConfigValue("uid").length()==0){
											phonePin = (String) pinDialog.getPinEdit1().getText().toString();	
											// The number field shows its error when the number has
											// nine characters or fewer.
											dismiss=phonePin.length()>9;     
											pinDialog.getPinEdit1().setError(dismiss?"":getActivity().getString(R.string.msg_TelPinEingeben));
											if (phonePin != null && phonePin.length() > 0
													&& pin != null && pin.length() > 0) {
												TicketDatabase.getInstance(getActivity()).setConfigItem(
														"uid", phonePin);
												startProcess("generic.FreischaltenProzess", null,"nutzerFreischalten", pin, true);
											}else{
												dismiss = false;
												if (pin == null || pin.length()<4){
													pinDialog.getPinEdit2().setError(getActivity().getString(R.string.msg_TelPinEingeben));
												}
												
											}
								  }else{
											if (pin!=null && pin.length()>3){
												pinDialog.getPinEdit2().setError("");
												String anfrage = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+TicketNavigator.getConnectionState().buildXml()+"</fbe>";
												startProcess("generic.TicketErwerbsProzess", anfrage, null, pin, true);
											}else{
												dismiss = false;
												pinDialog.getPinEdit2().setError(getActivity().getString(R.string.msg_TelPinEingeben));
											}
								  }
												
												break;

				default:
					break;

				}
			}else if (which == DialogInterface.BUTTON_NEGATIVE) {
				switch (activeScreen) {
				case 1:
									// In login mode the negative button leads to the registration
									// screen.
									if (TicketDatabase.getInstance(getActivity()).getConfigValue("uid").length()==0){
											Log.i(getLogTag(),"zur Registrierung");
											((HTDActivity) getActivity()).showScreen(R.id.btn_to_reg);
									}
				}
			}else if (which == DialogInterface.BUTTON_NEUTRAL){
				if (isDirectPurchase()&& isCreditCardAvailable()){
					((HTDActivity) getActivity()).showScreen(R.string.btn_direktkauf);
				}else if (isDirectPurchase()){
					((HTDActivity) getActivity()).showScreen(R.string.pay_credicard_3d);
				}else if (isDirectPurchase() && isCreditCardAvailable()){
					activeScreen=20;
					
				}
				
			}
			// An HtdDialog closes itself according to autoDismiss; any other dialog is closed
			// here.
			if (dialog instanceof HtdDialog){
				((HtdDialog) dialog).autoDismiss = dismiss;
			}else{
				dialog.dismiss();
			}
		}

	
	/**
	 * Buy with a stored uid: a PIN saved under STORED_PIN in the app preferences buys at once,
	 * otherwise the PIN dialog opens. Without a uid, the login dialog opens. Favourite stores the
	 * form template and toasts whether it was new.
	 */
	@Override
	public void onClick(View v) {
		Log.d(getLogTag(), "onClick()");
		
		if (v.getId() == R.id.btn_Kaufen) {
			Log.i(getLogTag(), "onClick() - btnKaufen");
			activeScreen = 1;
			if (TicketDatabase.getInstance(getActivity()).getConfigValue("uid").length() > 0) {
				SharedPreferences sp = (this.getActivity().getSharedPreferences(
                        GlobalUtil.prefsName,Context.MODE_PRIVATE));
				String storedPin = sp.getString( "STORED_PIN","");
				if (storedPin.length()==0) pinDialog = HtdDialog.showPinEntryDialog(getActivity(),this, true);
				else{
					pin = storedPin;
					String anfrage = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+TicketNavigator.getConnectionState().buildXml()+"</fbe>";
					startProcess("generic.TicketErwerbsProzess", anfrage, null, pin, true);
				}
												 
			} else {
				pinDialog = HtdDialog.showLoginDialog(getActivity(),this, true, isCreditCardAvailable() || isDirectPurchase());
			}

		}else if (v.getId()==R.id.btn_als_favorit){
			FormTemplate template = TicketNavigator.getConnectionState().getFormTemplate();
			int message;
			if (TicketDatabase.getInstance(getActivity()).storeFavorit(template)){
				message = R.string.msg_TicketFavoritGespeichert;
				favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
			}else{
				message = R.string.msg_TicketFavoritBereitsGespeichert;
			}
			Toast.makeText(getActivity(),  getActivity().getString(message), Toast.LENGTH_SHORT).show();
			
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Buy and favourite start disabled and are enabled only after a full price quote arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container,Bundle savedInstanceState) {
		View view = inf.inflate(R.layout.screen_produkt_ready, container, false);
		ticketHeader = (TextView)view.findViewById(R.id.tvTicketHeader);		
		ticketParamsText = (TextView)(view.findViewById(R.id.tvTicketParams));
		scrollView = (ScrollView)view.findViewById(R.id.sv_product_ready_screen);
		listView = (ListView)view.findViewById(R.id.select_listview);
		buyButton = (Button)view.findViewById(R.id.btn_Kaufen);
		buyButton.setEnabled(false);
		favoriteButton = (ImageButton)view.findViewById(R.id.btn_als_favorit);
		favoriteButton.setEnabled(false);
		return view;
	}

	/**
	 * Maps the tapped row back to its filter position through filterpos and writes that into the
	 * state under the selection's parameter. A new price quote is then requested from the updated
	 * state.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		int choice = Integer.parseInt((String)((HashMap)menuItems.get(pos)).get("filterpos"));
		ParityBlock parityBlock = TicketNavigator.getConnectionState();
		parityBlock.setParam(selection.getParam(), choice);
		TicketNavigator.setConnectionState(parityBlock);
		startProcess("generic.PreisAuskunftProzess","<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"+
                TicketNavigator.getConnectionState().buildXml()+"</fbe>",null,null,true);


	}

	
	/**
	 * Clears both the PIN and the phone number whenever the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pin="";phonePin="";
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		setTitle(getString(R.string.title_SieMoechten));

	}
	
	/**
	 * Filled from the dialog or the stored preference; the registration result reuses it to start
	 * the purchase.
	 */
	private String pin;
	private String phonePin;

	

	
}
