/*
 * Lists saved favorites from the ticket database and turns a tap or long press into a restore of
 * the favorite's stored state, followed by a switch to another page. Types 1, 2 and 4 first start
 * a tariff selection through TarifDownloader for the favorite's kvp id. Type 1 cannot open at
 * once, so the fragment records pendingMode and finishes the job in continueTask, where the
 * favorite's stored ticket XML is loaded. A long press builds a context menu whose choice arrives
 * in onResult, and selectedFavorite carries the entry from the tap or long press into these later
 * callbacks. The list is rebuilt on each resume and after every reorder or delete.
 */
package unnamed;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnResultListener, ActivityTask {

    /**
     * Looked up from the activity in onActivityCreated, so refreshList can only run after that, as
     * it does from onResume.
     */
    private ListView listView = null;
    private List       favorites = null;
    /**
     * Each dialog field holds the menu shown for one favorite type, so onResult can tell by
     * identity which type a choice belongs to.
     */
    private HtdDialog selectDialog = null;
    private HtdDialog actionDialog = null;
    private HtdDialog longPressDialog = null;
    private FormTemplate selectedFavorite = null;
    // 1: open the selected favorite once its region has been loaded
    private int pendingMode = 0;

    /**
     * This fragment is passed along to the downloader both as context owner and as the third
     * argument.
     */
    private void searchFavorite(final FormTemplate favorite)
    {
       final TarifDownloader td = new TarifDownloader(getActivity(),getActivity(), this);
       td.selectTarif(favorite.getKvpId());
    }
    

    private void refreshList() {
    
        favorites = (List) TicketDatabase.getInstance(getActivity()).getAllFavoriten();
        
        
        // With no favorites, a plain menu built from the entries prepared by ensureEntries is
        // shown instead. Both item listeners are removed so these rows never reach the handlers
        // that index favorites and cast to FormTemplate.
        if (favorites.size() == 0) {
        	ensureEntries();    
            
            SimpleAdapter adapter =  new SimpleAdapter(getActivity(), entries,
					R.layout.menu_row, new String[] { "title", "icon" }, new int[] {
            R.id.txt_title, R.id.img_user } );
            
            
            listView.setAdapter(adapter);
            listView.setFocusable(false);

            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
        } else {
            FavoriteAdapter adapter = new FavoriteAdapter(getActivity(), favorites,
                    R.layout.favoriten_listitem);
            listView.setAdapter(adapter);
              
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

    }
    
	@Override
	protected String getLogTag() {
		return "Favoriten";
	}
    
	@Override
	public void onResult(final Dialog dialog, final int id,
			final int result, final String resultText) {
		
		// Delete, up and down are checked before dialog identity, so these three choices behave
		// the same from any of the three menus. Each rebuilds the list and clears the selection.
		if (result == R.string.polish_command_delete) {
			TicketDatabase.getInstance(getActivity()).deleteFavorit(selectedFavorite);
        	refreshList();
        	selectedFavorite = null;
		}
		else if (result == R.string.lbl_nach_oben) {
		    TicketDatabase.getInstance(getActivity()).moveFavoritUp(selectedFavorite);
            refreshList();
            selectedFavorite = null;
        }
		else if (result == R.string.lbl_nach_unten) {
		    TicketDatabase.getInstance(getActivity()).moveFavoritDown(selectedFavorite);
            refreshList();
            selectedFavorite = null;
        }
		else if (dialog == selectDialog) {
		    // Selecting a type 1 favorite defers opening until continueTask, just as a plain tap
		    // does in onItemClick.
		    if (result == R.string.polish_command_select) {
        	pendingMode = 1;
        	searchFavorite(selectedFavorite);    
		    }
		}
		else if (dialog == actionDialog) {

		    searchFavorite(selectedFavorite);           
			AuskunftManager.restoreFavoriteFull(selectedFavorite);

			// The saved-result choice keeps the restored state untouched, and current time only
			// resets date and time. Every choice other than saved result and current location
			// clears the stored connections.
			if (result != R.string.sel_gespeichertes_erg) {
				if (result == R.string.sel_aktueller_ort) {
					
					AuskunftManager.restoreFavoriteFull(selectedFavorite);
					
					if (((HTDActivity) getActivity()).isLocationAvailable()) {
					    Location location = ((HTDActivity) getActivity()).getLastLocation();
						if (location == null)
							showError(getString(R.string.err_no_gps),
									"GPS nicht verf\u00fcgbar");
						else {
							// The current position takes the start's pv id, or the destination's
							// when the start has 0. It replaces the start only when the start's
							// name equals the current-location label, and otherwise replaces the
							// destination.
							int pvId = AuskunftManager.getStart().getPvId();
							if (pvId == 0)
								pvId = AuskunftManager.getZiel().getPvId();

							final Place newPos = new Place(location, pvId);
							if (AuskunftManager.getStart().getPointName()
									.compareTo(getActivity().getString(R.string.aktueller_Ort)) == 0)
								AuskunftManager.setStart(newPos);
							else
								AuskunftManager.setZiel(newPos);
							AuskunftManager.setDateTime(Calendar.getInstance());
							AuskunftManager.clearConnections();
						}
					} else {
					    showError(getString(R.string.err_no_loc),
								"GPS nicht verf\u00fcgbar");
					}
				} else {
					if (result == R.string.sel_aktuelle_zeit)
						AuskunftManager.setDateTime(Calendar.getInstance());
					AuskunftManager.clearConnections();
				}
			}
			
		   super.showFragment(AuskunftManager.getProvider(14));
		   selectedFavorite = null;
		} else if (dialog == longPressDialog) {

		    searchFavorite(selectedFavorite);           
			AuskunftManager.restoreFavorite(selectedFavorite);
			super.showFragment(AuskunftManager.getProvider(22));
			selectedFavorite = null;
	
	    }

		dialog.dismiss();
	}

    @Override
    public void continueTask()
    {
        Log.e("Favoriten", "onHtdRegionChanged");
        ((HTDActivity) getActivity()).selectButton(R.id.btn_Favoriten);
          // Only mode 1 has work here. pendingMode is reset afterwards in every case, so a later
          // call does nothing unless a new type 1 tap or selection sets it again.
          switch (pendingMode)
          {
          case 1:      
              // A return of 0 means the stored ticket loaded, and its next parameters and current
              // ticket are handed to the navigator page. Any other value shows a notice dialog and
              // deletes the favorite from the database.
              if (TicketNavigator.getConnectionState().loadTicket(selectedFavorite.getXmlData()) == 0){
        		  final Bundle bundle = new Bundle();
        		  bundle.putIntArray("nextParams", TicketNavigator.getConnectionState().getNextParams());
        		  bundle.putString("currTicket", TicketNavigator.getConnectionState().getCurrentTicket());
        		  super.showFragment(Navigator.create(bundle, null));        	  
              }              
              else {
            	  HtdDialog.showIconTitleDialog(getActivity(), R.string.title_Hinweis,
            			  R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, null, true);           
            	  TicketDatabase.getInstance(getActivity())
            	  .deleteFavorit(selectedFavorite);
              }
              break;  
          }
          
        pendingMode = 0;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (ListView) getActivity().findViewById(R.id.main_listview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		selectedFavorite = (FormTemplate) favorites.get(position);
		BaseFragment nextPage = null;
		
		// Types 2 and 4 restore the favorite and navigate right away, with type 4 also setting the
		// date to now. Type 1 waits for continueTask, and any other type only clears the
		// selection.
		switch (selectedFavorite.getType()) {
		
		case 1:
        	pendingMode = 1;
        	searchFavorite(selectedFavorite);            	
			break;
		case 2:
			searchFavorite(selectedFavorite);           
			AuskunftManager.restoreFavoriteFull(selectedFavorite);
			nextPage = AuskunftManager.getProvider(14);
			selectedFavorite = null;
			break;
		case 4:
			searchFavorite(selectedFavorite);           
			AuskunftManager.restoreFavorite(selectedFavorite);
			AuskunftManager.setDateTime(Calendar.getInstance());
			nextPage = (AuskunftManager.getProvider(22));
			selectedFavorite = null;
			break;
		default:
			selectedFavorite = null;
			break;
		}
		
		if (nextPage != null)
			super.showFragment(nextPage);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectedFavorite = (FormTemplate) favorites.get(position);

		// These are parallel vectors: each string id added to commands has a matching 0 added to
		// results.
		Vector commands = new Vector();
		Vector results = new Vector();
		
		
		switch (selectedFavorite.getType()) {
		case 2:
			commands.add(R.string.sel_gespeichertes_erg);
			commands.add(R.string.sel_aktuelle_zeit);
			results.add(0);
			results.add(0);
	         AuskunftManager.restoreFavoriteFull(selectedFavorite);
		     // Current location is offered only when the restored start or destination is a
		     // locality.
		     if (AuskunftManager.getStart().isLocalityType() || AuskunftManager.getZiel().isLocalityType()) {
	                commands.add(R.string.sel_aktueller_ort);
	                results.add(0);
	         }
			break;
		case 4 :
		case 1 :
		    commands.add(R.string.polish_command_select);
		    results.add(0);
		    break;
		}
		
        // Move entries depend on position. With three favorites, position 0 gets only down, 1 gets
        // both and 2 gets only up; a single favorite gets neither.
        if (position != 0 && favorites.size() > 1) {
		    commands.add(R.string.lbl_nach_oben);
		    results.add(0);   
        }

		if (position != favorites.size() - 1){
			commands.add(R.string.lbl_nach_unten);
			results.add(0);
		}
		
		commands.add(R.string.polish_command_delete);
		results.add(0);
		
		// Types other than 1, 2 and 4 build the menu but show no dialog, and the long press is
		// still reported as handled.
		switch (selectedFavorite.getType()) {
		case 1:
		    selectDialog = HtdDialog.showVectorContextMenu(getActivity(),commands,results,"", this);
		    selectDialog.show();
            break;
		case 2:
			actionDialog = HtdDialog.showVectorContextMenu(getActivity(),commands,results,"", this);
			actionDialog.show();
			break;
		case 4:
			longPressDialog = HtdDialog.showVectorContextMenu(getActivity(),commands,results,"", this);
			longPressDialog.show();
			break;
		}
		
		return true;
	}

    @Override
    public void onResume() 
    {
    	super.onResume();
    
    	refreshList();

    	setTitle(getString(R.string.menu_Favoriten));  
    }

}
