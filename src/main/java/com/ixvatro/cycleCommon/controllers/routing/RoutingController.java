/*
 * Holds the origin, destination and via inputs of a routing screen, keeps them in step with a
 * RoutingHistory, and turns them into a stop list for an ITripRequestPool that computes trips. The
 * constructor picks the pool class by reflection from an AppConfig setting and registers this
 * controller as the pool's callback, so results and errors come back through onNewTripsCalculated
 * and onError and go on to the registered tripRequestListener. Callers must set the origin and
 * destination inputs, the calculation button and the routing history before init(), which wires
 * the autocomplete adapters, key and touch listeners, and the button click that runs
 * calculateTrips(true) and then updateHistory(). Via data lives in four parallel lists (stops,
 * mots, interchange durations in milliseconds, text views) that share one index per via. When a
 * stop is of current-position type, calculation waits until a location listener delivers a
 * position and then runs calculateTrips(false).
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Class representing the origin/destination/vias input, 
 * manages request for routes.
 * 
 * Throws an IllegalStateException if anything is not properly initialised.
 * 
 * @see RoutingHistory
 */
public class RoutingController implements ITripRequestListener{

    private final Context context;
	/**
	 * Set to the current time on each pass of calculateTrips that gets past the precondition
	 * check; read back through getRequestDate.
	 */
	Date requestDate;
	
	private RoutingHistory routingHistory;

	/**
	 * When true, calculateTrips skips checkPreConditions, so none of the text-field checks or
	 * toasts run.
	 */
	public boolean isCalledFromMap;
    /**
     * When non-null, a touch-up on an input whose touch listener was created with true removes
     * this location listener, clears the field and restores the origin hint.
     */
    protected GlobalDataManager.CurrentOdvListener originInputCurrentOdvListener;
    /**
     * When non-null, it is aborted and cleared by the same touch-up that clears
     * originInputCurrentOdvListener.
     */
    private StopFinderRequest originInputStopFinderRequest;

    /**
     * The selected stops, which can differ from the text in the inputs; checkPreConditions
     * compares the two by full name.
     */
    Odv origin = null, destination = null;

    private final IRecentOdvsProvider recentOdvsProvider;

    /**
     * Mode of transport passed with the origin stop to addStop; starts at 107 and is replaced from
     * the history in setRoutingHistory and fillPanel, or by setMot(0, ...).
     */
    private int originMot = 107;
	
	AutoCompleteTextViewWithIcon originInput = null;
	AutoCompleteTextViewWithIcon destinationInput = null;
	/**
	 * Last result list built by onNewTripsCalculated out of CyclePath wrappers; null until the
	 * first result or a setCalculatedTrips call.
	 */
	private ArrayList<Trip> calculatedTrips;
	
	/**
	 * Required by init(); clickCalculateButton triggers its click listener.
	 */
	Button calculationButton = null;
	
	/**
	 * Downstream receiver of start, result and error events; every forward checks it for null, so
	 * it is optional.
	 */
	ITripRequestListener tripRequestListener = null;
	
	/**
	 * Created in the constructor; receives the ordered stop list, the time settings and the
	 * request options.
	 */
	ITripRequestPool tripRequestPool = null;
		
	/**
	 * The four via lists share indexes: initViaTextView appends to all four and removeVia removes
	 * from all four, so index i names one via in each.
	 */
	List<Odv> viaStops = new ArrayList<Odv>();
	List<Integer> viaMots = new ArrayList<Integer>();
	/**
	 * Milliseconds; addVia and initViaTextView take minutes and multiply by 60000, while
	 * updateInterchangeDuration takes milliseconds as given.
	 */
	List<Long> viaInterchangeDurations = new ArrayList<Long>();
	List<TextView> viaTextViews = new ArrayList<TextView>();
	
	/**
	 * Completes a calculation deferred for a position: copies the new coordinates into every stop
	 * of current-position type, unregisters itself and reruns calculateTrips(false).
	 */
	GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {
		
		@Override
		public void onNewCurrentOdv(Odv current) {
			if(Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(origin.getType())){
				origin.setCoordX(current.getCoordX());
				origin.setCoordY(current.getCoordY());
			}
			if(Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(destination.getType())){
				destination.setCoordX(current.getCoordX());
				destination.setCoordY(current.getCoordY());
			}
			for(Odv via:viaStops){
				if(Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(via.getType())){
					via.setCoordX(current.getCoordX());
					via.setCoordY(current.getCoordY());
				}
			}
			// Unregistering before the rerun means one position leads to one request, and passing
			// false makes calculateTrips skip the location branch and build the stop list.
			GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
			calculateTrips(false);
		}
		
		@Override
		public void onUpdatesStopped() {
			// Location updates ended without a position; the error goes to the listener and the
			// deferred calculation is not retried.
			if(tripRequestListener!=null){
				tripRequestListener.onError(context.getString(R.string.determine_current_position_failed));
			}
		}
	};
	
	public RoutingController(final Context context, final IRecentOdvsProvider recentOdvsProvider) {
	    this.context = context;
	    this.recentOdvsProvider = recentOdvsProvider;

        // "sequential" and "normal" (case-insensitive) select specific pool classes; any other
        // value, null included, selects the default class.
        String routingClass = AppConfig.getInstance().RoutingActivity_RoutingControllerType;

		// The pool is loaded by class name with newInstance, so it needs a public no-argument
		// constructor; any failure, including a ClassCastException, is only logged and
		// tripRequestPool stays null.
		try {
			if(routingClass != null && routingClass.equalsIgnoreCase("sequential")) {
				tripRequestPool = (ITripRequestPool) Class.forName("com.ixvatro.VVSCyclePlanner.TripRequestPoolVVS").newInstance();
				tripRequestPool.setCallback(this);
			} else if (routingClass != null && routingClass.equalsIgnoreCase("normal")) {
				tripRequestPool = (ITripRequestPool) Class.forName("com.ixvatro.bayernnetz.TripRequestPoolBfR").newInstance();
				tripRequestPool.setCallback(this);
			} else {
                tripRequestPool = (ITripRequestPool) Class.forName("com.ixvatro.bayernnetz.TripRequestPool").newInstance();
                tripRequestPool.setCallback(this);
            }
		} catch (Exception e) {
			MDVLogger.e("RoutingController", "TripRequestPool could not be cerated:" + routingClass);
		}
	}
	
	public void abortTripCalculation() {
		tripRequestPool.abort();
	}

    /**
     * Does nothing when the controller was built without a provider.
     */
    public void addToRecentOdvsProvider(final Odv odv) {
        if (recentOdvsProvider != null) {
            recentOdvsProvider.updateLastOdv(odv);
        }
    }

	/**
	 * Inserts at index, shifting later vias, in stops, mots and durations. Duration is in minutes,
	 * and -1 takes the profile preference with default "10": 5 gives 300000 ms, and -1 with
	 * nothing stored gives 600000 ms.
	 */
	public void addVia(int index, Odv via, int mot, long interchangeDuration) {
		viaStops.add(index, via);
		viaMots.add(index, mot);
		
		if(interchangeDuration==-1){
			String defaultInterchangeDuration = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_interchange_duration", "10");
			// Long.valueOf throws NumberFormatException if the stored preference is not a number.
			viaInterchangeDurations.add(index, Long.valueOf(defaultInterchangeDuration)*60000);
		}else{
			viaInterchangeDurations.add(index, interchangeDuration*60000);
		}
	}
	
	/**
	 * checks the pre-conditions with {@link #checkPreConditions()} unless called from the map.
	 * Requests the list of completed trips from TripCalcuationPool.
	 * 
	 * If {@link ITripRequestListener} is not null, inform it about the calculation start.
	 * 
	 * If updateCurrentPositionIfNecessary all coordinates where the origin, vias or destination is of type CurrentPosition
	 * are replaced with the current position.
	 */
    public void calculateTrips(final boolean updateCurrentPositionIfNecessary) {
		if(isCalledFromMap || checkPreConditions()){
			// History storage runs on each pass that gets past the checks, including the rerun
			// from currentPositionListener.
			if(AppConfig.getInstance().Profile_LastTripsEnabled){
				// store vias also in the history
				if (AppConfig.getInstance().Routing_Show_Vias_In_History) {
					// A nonzero id with at least one via stores the via list as JSON in the
					// history preferences, keyed by that id, so it can be matched to the stored
					// trip.
					long lastId = ProfileManager.getInstance().updateLastTripWithVias(origin, destination, viaStops);
					if (lastId != 0 && viaStops != null && viaStops.size() > 0) {
						SharedPreferences.Editor ed = ProfileManager.getInstance().getHistoryPreferences().edit();
						ed.putString(String.valueOf(lastId),new Gson().toJson(viaStops));
						// commit writes the preferences synchronously before the request goes out.
						ed.commit();
					} 
				} else {
					ProfileManager.getInstance().updateLastTrip(origin, destination);
				}
			}
			requestDate = Calendar.getInstance().getTime();
			// Time and arrival flag come from routingHistory on every call, replacing any earlier
			// setDepartureTimestamp values; setRoutingHistory must have been called first.
			tripRequestPool.setDepartureTime(routingHistory.getTimestamp());
			tripRequestPool.setIsArrival(routingHistory.isArrival());
			
			// Only the first pass (true) reports the start, so the rerun after a position fix does
			// not report it twice.
			if(tripRequestListener != null && updateCurrentPositionIfNecessary){
				tripRequestListener.onTripCalculationStarted();
			}
			
			//check via for type == currentposition
			boolean isViaCurrentPosition = false;
			for(Odv via: viaStops) {
				if(Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(via.getType())) {
					isViaCurrentPosition = true;
					break;
				}
			}
			
			// With updating requested and any stop of current-position type, the method starts
			// location listeners with 60*1000 = 60000 and returns; the request continues from
			// currentPositionListener. If location services are off, the listener gets
			// no_location_services and nothing is requested.
			if(updateCurrentPositionIfNecessary && (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(origin.getType()) || 
					Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(destination.getType()) || 
					isViaCurrentPosition )){
				//update current position first.
				if(GlobalDataManager.getInstance().locationServicesEnabled()){
					GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 60*1000);
				}else{
					if(tripRequestListener!=null){
						tripRequestListener.onError(context.getString(R.string.no_location_services));
					}
				}
				return;
			}else
				tripRequestPool.clearStops();
			
			// Stop order sent to the pool: origin with originMot, then each non-placeholder via,
			// then the destination. Vias equal to new Odv() are skipped, so vias [B, placeholder,
			// C] between A and D give stops A, B, C, D.
			tripRequestPool.addStop(origin, originMot, 0);
			for(int i=0;i<viaStops.size();i++)
				if(!viaStops.get(i).equals(new Odv())){
					// a via mot of -1 means none was entered, fall back to the default mot
					tripRequestPool.addStop(viaStops.get(i), viaMots.get(i)==-1?107:viaMots.get(i), viaInterchangeDurations.get(i));
				}
			
			// The destination always goes in with mot -1 and a zero interchange duration.
			tripRequestPool.addStop(destination, -1, 0);
			
			
			// pass the origin mot along
			if(AppConfig.getInstance().Map_ShowLetterBased_Points){
				HashMap<String, String> options = new HashMap<String, String>();
				options.put("MOT_ORIGIN", String.valueOf(originMot));
				tripRequestPool.request(options);
			} else {
				tripRequestPool.request(new HashMap<String, String>());
			}
		}
	}
	
	/**
	 * Checks if the following pre conditions are met:
	 * <ul>
	 * <li>{@link #origin} is not null and text of {@link #originInput} has correct content</li>
	 * <li>{@link #destination} is not null and text of {@link #destinationInput} has correct content</li>
	 * <li>!origin.equals(destination)</li>
	 * </ul>
	 */
	private boolean checkPreConditions() {
		// Checks run in order (origin, destination, vias, then identity) and stop at the first
		// failure, which shows exactly one toast. A stop of current-position type passes even when
		// its name differs from the field text.
		boolean ret = true;
		
		// A null origin with text means the user typed but picked nothing; the next branch also
		// catches a set origin whose field is empty.
		if(origin == null && originInput.getText().length()>0){
			Toast.makeText(context, R.string.no_origin_selected, Toast.LENGTH_LONG).show();
			ret = false;
		}else if(origin== null || originInput.getText().length() == 0){
			Toast.makeText(context, R.string.no_origin_set, Toast.LENGTH_LONG).show();
			ret = false;
		}else if(origin != null && !origin.getFullName().equals(originInput.getText().toString()) && 
				!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			Toast.makeText(context, R.string.no_origin_selected, Toast.LENGTH_LONG).show();
			ret = false;
		}else if(destination == null && destinationInput.getText().length()>0){
			Toast.makeText(context, R.string.no_destination_selected,Toast.LENGTH_LONG).show();
			ret = false;
		}else if(destination==null || destinationInput.getText().length() == 0){
			Toast.makeText(context, R.string.no_destination_set,Toast.LENGTH_LONG).show();
			ret = false;
		} else if(destination != null && !destination.getFullName().equals(destinationInput.getText().toString())  && 
				   !destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			Toast.makeText(context, R.string.no_destination_selected,Toast.LENGTH_LONG).show();
			ret = false;
		}	
		else{
			// i pairs each via with its text view; a placeholder via fails when its field shows
			// other text, and a via with an empty full name fails with no_via_set.
			int i = 0;
			for(Odv via: viaStops) {
				if (via.equals(new Odv()) && 
					  !viaTextViews.get(i).getText().toString().equals(via.getFullName())){
					Toast.makeText(context, R.string.no_via_selected, Toast.LENGTH_LONG).show();
					return false;
				}
				else if(via.getFullName().equals("")){
					Toast.makeText(context, R.string.no_via_set, Toast.LENGTH_LONG).show();
					return false;
				}
				i++;
			}
			
			
			// Identical origin and destination are rejected only without vias, so a round trip
			// through a via is allowed.
			if(origin.equals(destination)&&viaStops.size()==0){
				Toast.makeText(context,R.string.identical_origin_destination, Toast.LENGTH_LONG).show();
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * simulate a click on calculateButton
	 */
	public void clickCalculateButton() {
		if(calculationButton != null)
			calculationButton.performClick();
	}

	/**
	 * Unlike setRoutingHistory, this overwrites origin, destination and mot from the history even
	 * when they are already set, then rewrites a field only when its text differs from the stop
	 * name.
	 */
	public void fillPanel(TabbedRoutingActivity ctx){
		origin = routingHistory.getOrigin();
		destination = routingHistory.getDestination();
		originMot = routingHistory.getOriginMot();

		if (this.origin != null && originInput.getText() != null && !originInput.getText().toString().equals(origin.getFullName())) {
            // The cast expects the adapter installed by init(), so fillPanel must run after
            // init().
            OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();

		    // detach the adapter so that setting the text does not trigger filtering
		    originInput.setAdapter((OdvListAdapterWithFiltering) null);
            originInput.setText(this.origin.getFullName());
            originInput.setAdapter(adapter);
        }

		if (this.destination != null && destinationInput.getText() != null && !destinationInput.getText().toString().equals(destination.getFullName())) {
            OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destinationInput.getAdapter();
            destinationInput.setAdapter((OdvListAdapterWithFiltering) null);

            destinationInput.setText(this.destination.getFullName());
            destinationInput.setAdapter(adapter);
        }

		    ctx.setOriginMot(originMot);
	}

	public ArrayList<Trip> getCalculatedTrips() {
		return calculatedTrips;
	}

	public String getCurrentTripRequestURL() {
		return tripRequestPool.getCurrentRequestURL();
	}
	public Odv getDestination() {
		return destination;
	}
	public AutoCompleteTextViewWithIcon getDestinationInput() {
		return destinationInput;
	}
	
	/**
	 * Value is in milliseconds, as stored by the via methods.
	 */
	public long getInterchangeDuration(int viaIndex){
		return viaInterchangeDurations.get(viaIndex);
	}
	
	public int getNumberOfVias() {
		return viaStops.size();
	}
	public Odv getOrigin() {
		return origin;
	}
	public AutoCompleteTextViewWithIcon getOriginInput() {
		return originInput;
	}

	public int getOriginMot() {
		return originMot;
	}

	public Date getRequestDate() {
		return requestDate;
	}
	public RoutingHistory getRoutingHistory() {
		return routingHistory;
	}

	public int getViaMot(int viaIndex){
		return viaMots.get(viaIndex);
	}
	
	/**
	 * Returns the live list, so changes by the caller affect the next calculation.
	 */
	public List<Odv> getViaStops() {
		return viaStops;
	}

	public List<TextView> getViaTextViews() {
		return viaTextViews;
	}

	public void init() {
		init(null);
	}

	/**
	 * All three views must be set or an IllegalStateException is thrown before any listener is
	 * attached. A non-null handler replaces the default selection handler for both the origin and
	 * the destination suggestions.
	 */
	public void init(final OdvSelectionHandler handler) {
		if(originInput == null)
			throw new IllegalStateException("no origin input set!");
		if(destinationInput == null)
			throw new IllegalStateException("no destination input set!");
		if(calculationButton == null)
			throw new IllegalStateException("no calculate button set");
		
		originInput.addTextChangedListener(new OdvInputTextWatcher(originInput));

        // Favorite toggles are stored through recentOdvsProvider, and filtering with "" refreshes
        // the suggestion list to show the new state.
        final OdvListAdapterWithFiltering adapter = new OdvListAdapterWithFiltering(context, originInput, recentOdvsProvider);
        adapter.setToggleFavoriteListener(new OdvView.ToggleFavoriteListener() {
            @Override
            public void onStateToggled(OdvView source, boolean isFavorite) {
                recentOdvsProvider.updateFavouriteOdv(source.getOdv(), isFavorite);
                adapter.getFilter().filter("");
            }

            @Override
            public void onLongPressed(OdvView source) {
            }
        });

        if (handler == null) {
            adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new OriginSelectedHandler(), originInput, adapter));
        } else {
            adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, handler, originInput, adapter));
        }

		originInput.setAdapter(adapter);
		originInput.setOnTouchListener(new OdvInputOnTouchListener(true));
		// Enter on key-up refilters and takes item 0 only when getCount() is above 1; it always
		// applies OriginSelectedHandler, even when init got a custom handler. Returning false lets
		// the key event continue.
		originInput.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode== KeyEvent.KEYCODE_ENTER &&
						  event.getAction() == KeyEvent.ACTION_UP){
					OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();
				
					adapter.getFilter().filter(null);
					Odv odv = null;
					//simulate click on first item in list
					if(adapter.getCount()>1){
						odv = adapter.getItem(0);
					}	
					if(odv!=null){
						// The null is cast only to pick the setAdapter overload; the adapter comes
						// back after setText, so the text change starts no filtering.
						originInput.setAdapter((CyclePathCursorAdapter)null);
						originInput.setText(odv.getFullName());
			            originInput.setAdapter(adapter);
            
			            OriginSelectedHandler osh = new OriginSelectedHandler();
			            osh.onClick(odv, null);
					}
				}
				return false;
		}});
		
		destinationInput.addTextChangedListener(new OdvInputTextWatcher(destinationInput));

        final OdvListAdapterWithFiltering destinationAdapter = new OdvListAdapterWithFiltering(context, destinationInput, recentOdvsProvider);
        destinationAdapter.setToggleFavoriteListener(new OdvView.ToggleFavoriteListener() {
            @Override
            public void onStateToggled(OdvView source, boolean isFavorite) {
                recentOdvsProvider.updateFavouriteOdv(source.getOdv(), isFavorite);
                destinationAdapter.getFilter().filter("");
            }

            @Override
            public void onLongPressed(OdvView source) {
            }
        });

        destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new DestinationSelectedHandler(), destinationInput, destinationAdapter));

        // The final click listener for the destination suggestions follows the same handler choice
        // as the origin.
        if(handler == null){
        	destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new DestinationSelectedHandler(), destinationInput, destinationAdapter));
        }else{
        	destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, handler, destinationInput, destinationAdapter));
        }
        destinationInput.setAdapter(destinationAdapter);
		destinationInput.setOnTouchListener(new OdvInputOnTouchListener(false));
		// Same Enter handling as the origin field, but the pick goes through
		// DestinationSelectedHandler.
		destinationInput.setOnKeyListener(new View.OnKeyListener() {public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode== KeyEvent.KEYCODE_ENTER &&
						  event.getAction() == KeyEvent.ACTION_UP){
					OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destinationInput.getAdapter();
					adapter.getFilter().filter(null);
					Odv odv = null;
					//simulate click on first item in list
					if(adapter.getCount()>1){
						odv = adapter.getItem(0);
					}	
					if(odv!=null){
						destinationInput.setAdapter((CyclePathCursorAdapter)null);
						destinationInput.setText(odv.getFullName());
			            destinationInput.setAdapter(adapter);
			            
			            DestinationSelectedHandler destSelHandler = new RoutingController.DestinationSelectedHandler();
			            destSelHandler.onClick(odv, null);
					}
				}
				return false;
		}});
		
		// updateHistory runs after calculateTrips even when the checks fail or the calculation
		// waits for a position, so the typed-in state is always stored.
		calculationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculateTrips(true);
				updateHistory();
			}
		});

		// Only null stops are filled from the history, so routingHistory must be set before
		// init().
		if(origin == null)
			origin = routingHistory.getOrigin();

		if(destination == null)
			destination = routingHistory.getDestination();
	}
	
	public void initViaTextView(AutoCompleteTextViewWithIcon viaTextView, Odv via, int mot, long interchangeDuration)
	{
		initViaTextView(viaTextView, via, mot, interchangeDuration, null);
	}
	
	/**
	 * Appends one via at the end of all four lists. A placeholder via (equal to new Odv()) leaves
	 * the field text alone. Duration is in minutes, and -1 takes the preference with default "0":
	 * 15 gives 900000 ms.
	 */
	public void initViaTextView(AutoCompleteTextViewWithIcon viaTextView, Odv via, int mot, long interchangeDuration, final OdvSelectionHandler handler)
	{
		
		if(!via.equals(new Odv())){
			viaTextView.setText(via.getFullName());
		}
		
		viaTextView.addTextChangedListener(new OdvInputTextWatcher(viaTextView));
		
        final OdvListAdapterWithFiltering adapter = new OdvListAdapterWithFiltering(context, viaTextView, recentOdvsProvider);
        adapter.setToggleFavoriteListener(new OdvView.ToggleFavoriteListener() {
            @Override
            public void onStateToggled(OdvView source, boolean isFavorite) {
                recentOdvsProvider.updateFavouriteOdv(source.getOdv(), isFavorite);
                adapter.getFilter().filter("");
            }

            @Override
            public void onLongPressed(OdvView source) {
            }
        });

        if (handler == null) {
            // The handler captures viaStops.size() before the add below, which is the index this
            // via will occupy; it looks up its text view on each selection so that removing an
            // earlier via does not leave it pointing at the old position.
            ViaSelectedHandler viaHandler = new ViaSelectedHandler(viaStops.size());
            viaHandler.textView = viaTextView;
            adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, viaHandler, viaTextView, adapter));
        } else {
            adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, handler, viaTextView, adapter));
        }

		viaTextView.setAdapter(adapter);
		// Passing true makes a touch-up here also clear the origin location listener and
		// stop-finder request, just as on the origin field.
		viaTextView.setOnTouchListener(new OdvInputOnTouchListener(true));
		
		viaStops.add(via);
		viaMots.add(mot);
		viaTextViews.add(viaTextView);
		
		if(interchangeDuration==-1){
			String defaultInterchangeDuration = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_interchange_duration", "0");
			viaInterchangeDurations.add(Long.valueOf(defaultInterchangeDuration)*60000);
		}else{
			viaInterchangeDurations.add(interchangeDuration*60000);
		}
	}
	
	@Override
	public void onError(String exception) {
		if(tripRequestListener != null)
			tripRequestListener.onError(exception);
	}
	
	@Override
	public void onNewTripsCalculated(List<Trip> trips) {
		// A fresh list is built on every call, so with no listener set getCalculatedTrips returns
		// an empty list. The first trip is appended; after that, cycle or walk paths go to the
		// front and others to the end: [transit T1, bike T2, walk T3] gives [T3, T2, T1].
		calculatedTrips = new ArrayList<Trip>();
		if(tripRequestListener != null){
			for (Trip trip : trips) {
				CyclePath cp = new CyclePath(trip, context);
				if (!(cp.isCycleTrip() || cp.isWalk()) || calculatedTrips.size() <= 0)
					calculatedTrips.add(cp);
				else
					calculatedTrips.add(0, cp);
			}
			tripRequestListener.onNewTripsCalculated(calculatedTrips);
		}
		
		// The raw trips, not the CyclePath wrappers, go to the history whether or not a listener
		// is set.
		routingHistory.saveLastTripResults(trips);
	}
	
	@Override
	public void onRequestStarted(long timestamp, Odv origin, Odv destination) {
		if(tripRequestListener != null)
			tripRequestListener.onRequestStarted(timestamp,origin,destination);
		
	}

	@Override
	public void onTripCalculationStarted() {
	}

	/**
	 * Removes from the stop, mot, interchange-duration and text-view lists, so indexes in all
	 * of them stay in line after this call.
	 */
	public void removeVia(int viaIndex){
		this.viaStops.remove(viaIndex);
		this.viaMots.remove(viaIndex);
		this.viaInterchangeDurations.remove(viaIndex);
		this.viaTextViews.remove(viaIndex);
	}
	
	/**
	 * Replacing with a placeholder instead of removing keeps the via lists aligned, and
	 * calculateTrips then skips the entry. Indexes outside the list are ignored.
	 */
	public void removeViaStopData(int viaIndex, boolean updateHistory){
		if(viaIndex>-1 && viaIndex<viaStops.size()){
			viaStops.set(viaIndex, new Odv());
			
			if(updateHistory){
				routingHistory.removeViaStop(viaIndex);
			}
		}
	}
	
	/**
	 * all vias will get a interchange duration of 0
	 */
	public void resetViaInterchangeDurations(){
		// Sets every stored duration to 0 ms; the routing history is not touched.
		for(int i=viaInterchangeDurations.size()-1;i>=0;i--){
			viaInterchangeDurations.set(i, 0l);
		}
	}
	
	public void setCalculatedTrips(ArrayList<Trip> calculatedTrips) {
		this.calculatedTrips = calculatedTrips;
	}

	public void setCalculationButton(Button calculationButton) {
		this.calculationButton = calculationButton;
	}

	public void setCurrentTripRequestURL(String currentTripRequestURL) {
		this.tripRequestPool.setCurrentRequestURL(currentTripRequestURL);
	}

	/**
	 * Holds only until the next calculateTrips, which sets both values again from the routing
	 * history.
	 */
	public void setDepartureTimestamp(long timestamp, boolean arrive) {
		tripRequestPool.setDepartureTime(timestamp);
		tripRequestPool.setIsArrival(arrive);
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}
	public void setDestinationInput(AutoCompleteTextViewWithIcon destinationInput) {
		this.destinationInput = destinationInput;
	}
	
	/**
	 * changes the mot for viaIndex, if viaIndex is 0 for origin, if viaIndex > 0 for via.
	 */
	public void setMot(int viaIndex, int mot){
		// Index 0 is the origin, so via mots are shifted by one: setMot(2, m) writes viaMots[1]
		// and history via 1. When viaMots has no slot at viaIndex-1, it inserts there, which needs
		// viaIndex-1 to equal the list size.
		if(viaIndex == 0){
			originMot = mot;
			routingHistory.setOriginMot(mot);
		}else{ //0 stands for origin
			if(viaMots.size()>viaIndex-1){
				viaMots.set(viaIndex-1, mot);
				routingHistory.vias.get(viaIndex-1).mot = mot;
			}else{
				viaMots.add(viaIndex-1, mot);
				routingHistory.vias.get(viaIndex-1).mot = mot;
			}
		}
		routingHistory.saveUserInput();
	}
	
	public void setOrigin(Odv origin) {
		this.origin = origin;
	}
	public void setOriginInput(AutoCompleteTextViewWithIcon originInput) {
		this.originInput = originInput;
	}
	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}
	
	/**
	 * Fills only stops that are still null; the origin mot is taken only together with a missing
	 * origin.
	 */
	public void setRoutingHistory(RoutingHistory routingHistory) {
		this.routingHistory = routingHistory;
		
		if(this.origin == null){
			this.origin = routingHistory.origin;
			originMot = routingHistory.getOriginMot();
		}
		if(this.destination == null){
			this.destination = routingHistory.destination;
		}
	}
	
	public void setTripRequestListener(ITripRequestListener listener) {
		this.tripRequestListener = listener;
	}
	
	/**
	 * sets the via stop at index and optionally stores it to the routing history
	 */
	public void setViaStop(int index, Odv via, boolean updateHistory){
		// -1 is ignored. The history entry copies the mot and duration already stored at index, so
		// those lists must hold that slot.
		if(index != -1) {
			viaStops.set(index, via);
			if(updateHistory){
				ViaStop viastop = new ViaStop();
				viastop.index = index;
				viastop.stop = via;
				viastop.mot = viaMots.get(index);
				viastop.interchangeDuration = viaInterchangeDurations.get(index);
				routingHistory.insertVia(index, viastop);
			}
		}
	}

	public void setViaTextViews(List<TextView> viaTextViews) {
		this.viaTextViews = viaTextViews;
	}
	
	// stores the current input to the routing history
	public void updateHistory(){
		// Rebuilds the history from scratch, placeholder vias included, so it mirrors the current
		// lists exactly.
		routingHistory.clear();
		routingHistory.setOrigin(origin);
		routingHistory.setDestination(destination);
		
		for(int i=0;i<viaStops.size(); i++){
			routingHistory.addStop(viaStops.get(i), viaMots.get(i), viaInterchangeDurations.get(i));
		}
		
		routingHistory.setOriginMot(originMot);
	}
	
	public void updateInterchangeDuration(int viaIndex, long millis){
		updateInterchangeDuration(viaIndex, millis, false);
	}

	/**
	 * The history entry changes only when viaIndex is within its via list, but saveUserInput runs
	 * whenever updateHistory is true.
	 */
	public void updateInterchangeDuration(int viaIndex, long millis, boolean updateHistory){
		viaInterchangeDurations.set(viaIndex, millis);
		
		if(updateHistory){
			if(viaIndex>-1 && viaIndex<routingHistory.getVias().size()){
				((ViaStop) routingHistory.getVias().get(viaIndex)).interchangeDuration=millis;
			}
			routingHistory.saveUserInput();
		}
	}
	
	public void updateMot(int viaIndex, int mot){
		updateMot(viaIndex, mot, false);
	}
	
	/**
	 * The history entry changes only when storeToHistory is set and viaIndex is within the
	 * history's via list.
	 */
	public void updateMot(int viaIndex, int mot, boolean storeToHistory){
		viaMots.set(viaIndex, mot);
		
		if(storeToHistory && viaIndex>-1 && viaIndex<routingHistory.getVias().size()){
			((ViaStop) routingHistory.getVias().get(viaIndex)).mot = mot;
		}
	}
	
	/**
	 * Stores a copy, so later changes to the suggestion object do not alter the destination, and
	 * records the pick as a recent stop.
	 */
	class DestinationSelectedHandler implements OdvSelectionHandler{
		@Override
		public void onClick(Odv selectedOdv, View v) {
			destination = selectedOdv.copy();

            if (recentOdvsProvider != null) {
                recentOdvsProvider.updateLastOdv(selectedOdv);
            }
        }
	}
	
	/**
	 * On touch-up, an origin-flagged listener cancels the pending location and stop-finder
	 * lookups; any empty field then filters with "" so the suggestion list appears.
	 */
	class OdvInputOnTouchListener implements View.OnTouchListener{
		
		boolean originInputListener = false;
		
		public OdvInputOnTouchListener(boolean originInputListener) {
			this.originInputListener = originInputListener;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP){
				
				if(originInputListener){
					if(originInputCurrentOdvListener != null ){
						GlobalDataManager.getInstance().removeLocationListener(originInputCurrentOdvListener, false);
						originInputCurrentOdvListener = null;
						originInput.setHint(R.string.routing_activity_origin_input_hint);
					}
					if(originInputStopFinderRequest != null ){
						originInputStopFinderRequest.abort();
						originInputStopFinderRequest = null;
					}
				}
				
				final AutoCompleteTextViewWithIcon textview = ((AutoCompleteTextViewWithIcon)v);
				int length = textview.length();
				
				if(length == 0){
					((OdvListAdapterWithFiltering)textview.getAdapter()).getFilter().filter("");
				}
			}
			return false;
		}
	};
	
	class OriginSelectedHandler implements OdvSelectionHandler{
		@Override
		public void onClick(Odv selectedOdv, View v) {
			// Stores a copy of the picked stop, as the destination handler does.
			origin = selectedOdv.copy();

            if (recentOdvsProvider != null) {
                recentOdvsProvider.updateLastOdv(selectedOdv);
            }
        }
	};
	
	class ViaSelectedHandler implements OdvSelectionHandler{
		int index = 0;
		TextView textView = null;
		
		public ViaSelectedHandler(int index) {
			super();
			this.index = index;
		}

		@Override
		public void onClick(Odv selectedOdv, View v) {
			// Example: a handler built with index 2 whose field now sits at position 1 after
			// removeVia(0) writes viaStops[1]; if the field is no longer in viaTextViews, it falls
			// back to index 2.
			int current = textView == null ? -1 : viaTextViews.indexOf(textView);
			viaStops.set(current < 0 ? index : current, selectedOdv.copy());

            if (recentOdvsProvider != null) {
                recentOdvsProvider.updateLastOdv(selectedOdv);
            }
        }
	};
}
