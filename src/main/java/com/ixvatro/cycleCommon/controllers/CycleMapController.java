/*
 * Drives a map screen: it binds the map's control buttons, tracks the device position to recenter
 * the map, and mirrors Hermes navigation events and trip-stripe taps onto the CycleMap. The
 * constructor links the controller to its CycleMap, and init must follow with the inflated view,
 * because button setup, the quickbar and the lifecycle hooks all look up child views in it. POI
 * categories are built from two parallel resource arrays. Hidden categories are restored from an
 * app preference and saved back to it, and the remaining drawing classes are pushed to the map.
 * One position listener is created lazily, registered with GlobalDataManager and removed in
 * onPause.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.ui.views.tutor.TutorPopup;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.TabbedMyPlaceActivity;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.HermesHUD;
import com.ixvatro.cycleCommon.ui.dialogs.MapTypeSwitchDialog;
import com.ixvatro.cycleCommon.ui.dialogs.POICategorySelectionDialog;
import com.ixvatro.cycleCommon.util.POICategory;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.ITripStripeView;
import com.ixvatro.efa.ui.views.trip.TripStripeView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Receives Hermes messages through onSomethingHappened and trip-stripe taps through the three
 * TripStripeViewClickListener callbacks; most Hermes handling is posted to the activity's UI
 * thread because it touches views.
 */
public class CycleMapController implements HermesListener, TripStripeView.TripStripeViewClickListener {
    private static final String LOG_TAG = "CycleMapController";
    
    /**
     * True while the full controls layout is inflated in the controls container;
     * toggleMapControlsVisibility flips it after swapping layouts.
     */
    boolean mapControlsAreVisible = true;
    
    private CycleCommonApp app;
    private View view;
    private Context context;
    private CycleCommonActivity parentActivity;
    CycleMap cycleMap = null;
    
    private long hermesUpdateInterval = 0;
    private long hermesMaxDeviationFromRoute = 0;

    private GlobalDataManager.CurrentOdvListener currentOdvListener;
    private boolean tripStripeViewEnabled;
    private CyclePath selectedCyclePath;
    
    private List<POICategory> poiCategories = new ArrayList<POICategory>();
    /**
     * Joined form of a category whose only drawing class is 22; updateShownCategories compares
     * each category's colon-joined classes against it to decide whether stops are shown.
     */
    private static final String DRAWCLASS_STOP = "22:";
    
	private List<Odv> controlList;
    /**
     * Starts true, so a listener created in once-only mode ignores updates until the locate button
     * clears the flag; it is set back to true after the first successful recenter.
     */
    private boolean viewPortAlreadyUpdated = true;
    
    // Public Interface
    public interface ElevationButtonOnControlBarDelegate {
    	public void elevationButtonClicked();
    }
    /**
     * The elevation button's click handler calls this directly, so it must be assigned before that
     * button can be tapped.
     */
    public ElevationButtonOnControlBarDelegate elevationButtonDelegate;

    
    /*
     * Public methods
     */
    
    public CycleMapController(CycleMap cycleMap,
                        CycleCommonActivity parentActivity,
                        Context mapActivity, CycleCommonApp app) {
        this.cycleMap = cycleMap;
        this.context = mapActivity;
        this.app = app;
        this.parentActivity = parentActivity;
        // Registers this controller with the map so the map can call back; view stays null until
        // init runs.
        cycleMap.setController(this);
    }

    public void init(View view) {
        this.view = view;
        
        // Binds the buttons and POI categories against the given view; every method that looks up
        // child views depends on this having run.
        initMapControls();
    }
    
    public void centerOnCurrentPosition(long updateInterval, boolean zoomIn) {
    	// Delegates with onlyUpdateViewportOnce false, so every position update recenters the map.
    	centerOnCurrentPosition(updateInterval, zoomIn, false);
    }
    
    public void centerOnCurrentPosition(long updateInterval, boolean zoomIn, final boolean onlyUpdateViewportOnce) {
        // -1 selects the default of 60000 ms; any other value goes to the location listener
        // unchanged.
        if (updateInterval == -1)
            updateInterval = 60000L;
        Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
        if (currentOdv.hasValidCoordinates()) {
        	boolean rc;
        	// Jumps to the interchange zoom level only when zooming in is requested and the map is
        	// currently farther out than the configured level; otherwise the zoom stays and only
        	// the centre moves. A false result from either call produces the outside-of-map toast.
        	if (zoomIn  &&  cycleMap.getCurrentZoomLevel() < AppConfig.getInstance().Map_DefaultZoomlevelInterchange) {
        		rc = cycleMap.updateViewportAtInterchangeZoomLevel(currentOdv.copy());
        	} else{
        		rc = cycleMap.setViewport(currentOdv.getCoordX(), currentOdv.getCoordY());
        	}
            if (!rc) {
                Toast.makeText(context, R.string.outside_of_map, Toast.LENGTH_SHORT).show();
            }
        }
        
        // The listener is built once and reused, so it keeps the zoomIn and onlyUpdateViewportOnce
        // values of the call that created it; later calls with other flags only change the
        // immediate recenter above and the interval used when the listener is registered again.
        if (currentOdvListener == null) {
            currentOdvListener = new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onUpdatesStopped() {
                }
                
                @Override
                public void onNewCurrentOdv(Odv current) {
                	// In once-only mode, updates are dropped after a successful recenter until the
                	// locate button sets the flag to false again.
                	if (onlyUpdateViewportOnce  &&  viewPortAlreadyUpdated) {
                		return;
                	}
                    boolean rc;
                    if (zoomIn  &&  cycleMap.getCurrentZoomLevel() < AppConfig.getInstance().Map_DefaultZoomlevelInterchange) {
                		rc = cycleMap.updateViewportAtInterchangeZoomLevel(current.copy());
                	} else{
                		rc = cycleMap.setViewport(current.getCoordX(), current.getCoordY());
                	}
                    if (!rc) {
                        // The toast is posted through runOnUiThread so it is shown on the UI
                        // thread, whatever thread delivers the update.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.outside_of_map, Toast.LENGTH_SHORT).show();  
                            }
                        });
                    }
                    else {
                        // Only a successful recenter marks the viewport as done, so a position
                        // outside the map lets later updates keep coming through.
                        viewPortAlreadyUpdated  = true;
                    }
                }
            };
        }
        // Skips registration when the listener is already active, so repeated calls add no
        // duplicates; after onPause removes it, the next call registers the same object again with
        // the new interval.
        if (!GlobalDataManager.getInstance().hasLocationListener(currentOdvListener)) {
            GlobalDataManager.getInstance().startLocationListeners(currentOdvListener, updateInterval);
        }
    }
    
    /**
     * Hook called by updateQuickbar with the selected path, or with null when nothing is selected;
     * it does nothing here.
     */
    protected void initDownloadButton(CyclePath cp) {
        // to be overridden
    }

    protected void initHermesButton(CyclePath cp) {
        // to be overridden
    }

    /**
     * Does nothing, not even storing cp, when the layout has no quickbar. Otherwise it shows or
     * hides the bar, lets the hooks and the trip details react to cp, and then records cp as the
     * selected path used by onTripOverviewClicked and the TURNED_ON handler.
     */
    public void updateQuickbar(CyclePath cp) {
        View quickbar = view.findViewById(R.id.routing_activity_map_quickbar);
        if (quickbar != null) {
            if (cp != null) {
                quickbar.setVisibility(View.VISIBLE);
            } else {
                quickbar.setVisibility(View.GONE);
            }
            initDownloadButton(cp);
            initHermesButton(cp);
            initTripDetailsView(cp);
            selectedCyclePath = cp;
        }
    }

    protected void initTripDetailsView(CyclePath cp) {
        // The trip stripe is only filled when setTripStripeViewEnabled(true) was called earlier;
        // this controller becomes its click listener, so taps reach the callbacks below.
        ITripStripeView hsv = (ITripStripeView)view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
        if (hsv != null  &&  tripStripeViewEnabled){
            hsv.setTripStripeListener(this);
            if (cp != null) {
                hsv.setTrip(cp);
            } else {
                hsv.clear();
            }
        }
    }
    
    /**
     * Called from init and again after each controls layout swap, so it rebuilds the category list
     * and rebinds listeners to the newly inflated buttons; each button is optional and is skipped
     * when absent from the layout.
     */
    protected void initMapControls() {
        
        // Create POI category list
        TypedArray cats = context.getResources().obtainTypedArray(R.array.map_poi_selection_names);
        // Names and values are paired by index, so the values array needs at least as many entries
        // as the names array. Each value is split on colons into drawing classes; for example, 3:7
        // gives the classes 3 and 7.
        TypedArray poiTypes = context.getResources().obtainTypedArray(R.array.map_poi_selection_values);
        // Clearing first lets repeated calls rebuild the list instead of appending duplicates;
        // visibility is then reapplied from the profile.
        poiCategories.clear();
        for (int i=0; i<cats.length(); i++) {
            POICategory poiCategory = new POICategory();
            poiCategory.setIndex(i);
            poiCategory.setName(cats.getString(i));
            String[] type = poiTypes.getString(i).split(":");
            for (String drawingClass : type) {
                poiCategory.getDrawingClasses().add(drawingClass);
            }
            poiCategories.add(poiCategory);
        }
        cats.recycle();
        poiTypes.recycle();
        
        // Hidden indices must be applied before updateShownCategories, which both pushes the
        // visible classes to the map and writes the hidden list back.
        loadVisiblePOICategoriesFromProfile();
        updateShownCategories();
        
        // Rotation button
        ToggleButton rotationButton = (ToggleButton)view.findViewById(R.id.routing_activity_map_control_rotation_button);
        if (rotationButton != null) {
            // Starts unchecked on every call; the listener is attached after setChecked, so this
            // reset does not reach the map.
            rotationButton.setChecked(false); 
            rotationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    cycleMap.setRotation(isChecked);
                }
            });
        }
        
        // Map type button
        ImageButton mapTypeButton = (ImageButton)view.findViewById(R.id.routing_activity_map_control_map_type_button);
        if (mapTypeButton != null) {
            mapTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the map and this controller so it can apply the chosen
                    // type.
                    MapTypeSwitchDialog dlg = new MapTypeSwitchDialog(parentActivity,
                            cycleMap, CycleMapController.this);
                    dlg.show();
                }
            });
        }
        
        // Select POIs button
        ImageButton selectPoisButton = (ImageButton)view.findViewById(R.id.routing_activity_map_control_select_pois);
        if (selectPoisButton != null) {
            selectPoisButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Failures while building or showing the dialog are logged instead of escaping
                    // the click handler.
                    try {
                        POICategorySelectionDialog dlg = new POICategorySelectionDialog(parentActivity, 
                            CycleMapController.this, poiCategories);
                        dlg.show();
                    }
                    catch (Exception e) {
                        MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
                    }
                }
            });
        }
        
        // Locate button
        ImageButton myLocation = (ImageButton)view.findViewById(R.id.routing_activity_map_control_current_position);
        if (myLocation != null) {
            myLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (GlobalDataManager.getInstance().locationServicesEnabled()) {
                		// Clearing the flag lets the once-only listener take exactly one
                		// successful update; the call asks for 30-second updates and zooming in.
                		viewPortAlreadyUpdated = false;
                		centerOnCurrentPosition(30000, true , true);	
                	}
                    else {
                        Toast.makeText(parentActivity, R.string.no_location_services, Toast.LENGTH_SHORT).show();
                    }                        
                }
            });
        }
        
        // Map controls handle
        ImageButton mapControlsHandle = (ImageButton)view.findViewById(R.id.routing_activity_map_control_handle);
        if (mapControlsHandle != null) {
            mapControlsHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMapControlsVisibility();
                }
            });
        }
        
        //Elevation Profile Button if not on Tabbed map and if not use one Map
        if(AppConfig.getInstance().Map_ElevationProfileButton_ControlBar){
        	
        		ImageButton elevationButton = (ImageButton)view.findViewById(R.id.routing_activity_map_control_elevation_profile);
        		ImageView elevationButtonDivider = (ImageView)view.findViewById(R.id.routing_activity_map_control_elevation_profile_divider); 
        		// Visibility is only switched on here, in two cases: without one-map mode on a
        		// non-tabbed activity, or with one-map mode when the tabbed activity's mapState is
        		// 0 or 1. Any other case keeps the layout's own visibility. mapState is -1 for
        		// non-tabbed activities.
        		if (elevationButton != null) {
        			int mapState = parentActivity instanceof TabbedMyPlaceActivity
        			        ? ((TabbedMyPlaceActivity)parentActivity).mapState : -1;
        			if(!AppConfig.getInstance().Map_UseOneMap && !(parentActivity instanceof TabbedMyPlaceActivity)){
        			    elevationButton.setVisibility(View.VISIBLE);
        			    elevationButtonDivider.setVisibility(View.VISIBLE);
        			}
        			else if(AppConfig.getInstance().Map_UseOneMap && (mapState == 0 || mapState == 1)){
        			    elevationButton.setVisibility(View.VISIBLE);
                        elevationButtonDivider.setVisibility(View.VISIBLE);
        			}
        			elevationButton.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        				    elevationButtonDelegate.elevationButtonClicked();
        				}
        			});
        		}
        	
        }
    }
     
    /**
     * Swaps the container's content between the full and the empty controls layouts and flips the
     * flag. It then reruns initMapControls, because the inflated buttons are new views without
     * listeners.
     */
    private void toggleMapControlsVisibility() {
        LinearLayout container = (LinearLayout)view.findViewById(R.id.cycle_map_controls_container); 
        
        if (mapControlsAreVisible) {
            container.removeAllViews();
            View.inflate(context, R.layout.cycle_map_controls_empty, container);
        }
        else {
            container.removeAllViews();
            View.inflate(context, R.layout.cycle_map_controls, container);
        }
                
        mapControlsAreVisible =! mapControlsAreVisible;
        initMapControls();
    }

    /**
     * Adds one selectable entry to a TutorPopup; resid chooses both the label icon and the map
     * type code. Any resid other than mapview or satelliteview gets the hybrid icon.
     */
    protected void createMapTypeView(ImageButton mapTypeButton,
            final TutorPopup parent, final int resid) {
        TextView tv = new TextView(context);
        tv.setText(resid);
        tv.setTextAppearance(context, R.style.MapSelectionTextView);
        tv.setCompoundDrawablePadding(10);
        if (resid == R.string.mapview) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_map,0,0,0);
        }
        else if (resid == R.string.satelliteview) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_sat,0,0,0);
        }
        else {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_hybrid,0,0,0);
        }
        tv.setOnClickListener(new View.OnClickListener() {
            String mapType;
            
            @Override
            public void onClick(View v) {
                // Dismisses the popup first, then applies the type to the map and stores it as the
                // EFA preference prefs_key_map_type.
                parent.dismiss();
                if (resid == R.string.mapview) {
                    mapType = "map";
                }
                else if (resid == R.string.satelliteview ) {
                    mapType = "sat";
                }
                else if (resid == R.string.hybridview) {
                    mapType = "hyb";
                }
                cycleMap.setMapType(mapType, true);
                ProfileManager.getInstance().setEfaPreference("prefs_key_map_type",  mapType);
            }
        });
        parent.addView(tv);
    }

    /**
     * Stops position updates, pauses the trip stripe, hides the HUD and leaves navigation mode;
     * the listener object is kept for the next centerOnCurrentPosition.
     */
    public void onPause() {
        if (currentOdvListener != null) {
            GlobalDataManager.getInstance().removeLocationListener(currentOdvListener);
        }
        ITripStripeView hsv = (ITripStripeView)view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
        if (hsv != null) {
            hsv.onPause();
        }
        HermesHUD hermesHud = (HermesHUD)view.findViewById(R.id.routing_activity_hermes_hud);
        if (hermesHud != null) {
            hermesHud.setVisibility(View.GONE);
        }
        cycleMap.setNavigationMode(false);

    }

    /**
     * Restores what onPause cleared, but only while Hermes is running; position tracking is not
     * restarted here. Navigation mode is only changed when the HUD view exists.
     */
    public void onResume() {
        ITripStripeView hsv = (ITripStripeView)view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
        if (hsv != null) {
            if (app.isHermesRunning()) {
                hsv.onResume(); 
            }
        }
        HermesHUD hermesHud = (HermesHUD)view.findViewById(R.id.routing_activity_hermes_hud);
        if (hermesHud != null) {
            if (app.isHermesRunning()) {
                hermesHud.setVisibility(View.VISIBLE);
                cycleMap.setNavigationMode(true);
            }
            else {
                cycleMap.setNavigationMode(false);
            }
        }
    }

    public void addContextMenuIndicator(Odv odv, double topLeftX, double topLeftY) {
        cycleMap.contextMenuOpened(odv, topLeftX, topLeftY);
    }

    public void removeContextMenuIndicator() {
        cycleMap.contextMenuClosed();
    }

    public void setMapCenter(Odv odv) {
        cycleMap.setViewport(odv.copy());
    }
    
    public void setMapCenter(float x, float y) {
        cycleMap.setViewport(x, y);
    }

    /**
     * Must be set before updateQuickbar for the trip stripe to be filled.
     */
    public void setTripStripeViewEnabled(boolean enabled) {
        tripStripeViewEnabled = enabled;
    }

    /**
     * Starts from the global POI drawing classes in AppConfig, falling back to the hierarchy
     * setting when none are configured, and removes the classes of every hidden category. For
     * example, global 5:22:9 with a hidden category whose only class is 22 gives 5:9: for the map,
     * showStops false, and that category's index saved as hidden.
     */
    public void updateShownCategories() {
        boolean showStops = true;
        StringBuilder profileString = new StringBuilder();
        // A TreeSet drops duplicates and orders the classes as strings, so 10 sorts before 9 in
        // the joined result.
        TreeSet<String> drawingClasses = new TreeSet<String>();
        String globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
        if (globalDrawingClasses == null) {
            globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIHierarchies;
        }
        if (globalDrawingClasses != null) {
            for(String part: globalDrawingClasses.split(":")) {
                drawingClasses.add(part);
            }
        }
        for (POICategory poiCategory : poiCategories) {
            StringBuilder sb = new StringBuilder();
            for (String drawingClass : poiCategory.getDrawingClasses()) {
                sb.append(drawingClass).append(":");
            }
            // Stop visibility follows the category whose joined classes are exactly 22:; a
            // category with 22 plus other classes does not match.
            if (sb.toString().equals(DRAWCLASS_STOP)) {
                showStops = poiCategory.isVisible();
            }
            if (!poiCategory.isVisible()) {
                drawingClasses.removeAll(poiCategory.getDrawingClasses());
                // Hidden indices are saved space-separated, for example 1 4, which
                // loadVisiblePOICategoriesFromProfile reads back.
                profileString.append(poiCategory.getIndex()).append(" ");
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String drawingClass : drawingClasses) {
            sb.append(drawingClass).append(":");
        }
        // Each class gets a trailing colon, and an empty set gives an empty string.
        cycleMap.poiDrawingClassesChanged(sb.toString(), showStops);
        ProfileManager.getInstance().setAppPreference("Map.POICategoriesSelection.HiddenCategories", profileString.toString().trim());
    }

    /**
     * Marks categories hidden by index from the space-separated preference; an empty preference
     * hides nothing. A non-numeric part throws, is logged, and leaves the remaining parts
     * unapplied. Indices that match no category are ignored.
     */
    protected void loadVisiblePOICategoriesFromProfile() {
        try {
            String profile = ProfileManager.getInstance().getAppPreference("Map.POICategoriesSelection.HiddenCategories", "");
            if (profile.length() > 0) {
                String[] ss = profile.split(" ");
                for (String part : ss) {
                    int profileIndex = Integer.valueOf(part);
                    for (POICategory category : poiCategories) {
                        if (profileIndex == category.getIndex()) {
                            category.setVisible(false);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            MDVLogger.e(LOG_TAG, e.getMessage(), e);
        }
    }
    /* (non-Javadoc)
     * @see com.ixvatro.common.hermes.HermesListener#onSomethingHappened(com.ixvatro.common.hermes.HermesListener.MessageHeaders, java.lang.Object[])
     */
    @Override
    public void onSomethingHappened(MessageHeaders msg, Object... data) {
        // Dispatches on the message header. Only CLOSEST_POINT_ON_ROUTE_CALCULATED acts on the
        // calling thread; the other handlers post their view and toast work to the UI thread.
        if (msg.equals(MessageHeaders.STATUS_OFF_TRACK)) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parentActivity, R.string.hermes_off_track, Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (msg.equals(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
            // data[0] is expected to hold the closest route point paired with a Double; only the
            // point is used for zooming.
            TwoReturnValues<RoutePoint, Double> result = (TwoReturnValues<RoutePoint, Double>)data[0];
            cycleMap.zoomToRoute(result.firstValue);
        }
        else if (msg.equals(MessageHeaders.POWER_SAVE_MODE_ON)) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Long sleep = (Long)data[0];
                        // data[0] is a sleep time in milliseconds, and Long.MAX_VALUE means no
                        // toast. The minutes come from integer division, so 150000 ms gives 2,
                        // which is inserted at the $MINUTES$ placeholder. A wrong type in data[0]
                        // is caught and logged.
                        if (sleep != Long.MAX_VALUE) { 
                            String minutes = String.valueOf(sleep/60000);
                            String text = context.getString(R.string.hermes_powersave_on).replace("$MINUTES$", minutes);
                            Toast.makeText(parentActivity, text, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e) {
                        MDVLogger.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            });
        }
        else if (msg.equals(MessageHeaders.TURNED_ON)) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ITripStripeView hsv = (ITripStripeView)view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
                    if (hsv != null) {
                        hsv.onResume();
                    }
                    HermesHUD hermesHud = (HermesHUD)view.findViewById(R.id.routing_activity_hermes_hud);
                    if (hermesHud != null) {
                        hermesHud.setVisibility(View.VISIBLE);
                        // The HUD is registered for Hermes messages only while navigation runs;
                        // TURNED_OFF unregisters it.
                        app.addHermesListener(hermesHud);
                    }
                    cycleMap.setNavigationMode(true);
                    // Recenters on the origin of the path stored by updateQuickbar or
                    // setCyclepath.
                    cycleMap.updateViewportAtInterchangeZoomLevel(selectedCyclePath.getOrigin());
                }
            });
        }
        else if (msg.equals(MessageHeaders.TURNED_OFF)) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ITripStripeView hsv = (ITripStripeView)view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
                    if (hsv != null) {
                        hsv.onPause();
                    }
                    HermesHUD hermesHud = (HermesHUD)view.findViewById(R.id.routing_activity_hermes_hud);
                    if (hermesHud != null) {
                        hermesHud.setVisibility(View.GONE);
                        app.removeHermesListener(hermesHud);
                    }
                    cycleMap.setNavigationMode(false);
                }
            });
        }
    }
    
    /**
     * Replaces the selected path without touching the quickbar.
     */
    public void setCyclepath(CyclePath cp) {
        selectedCyclePath = cp;
    }

    /* (non-Javadoc)
     * @see com.ixvatro.efa.ui.views.trip.TripStripeView.TripStripeViewClickListener#onTripOverviewClicked(com.ixvatro.efa.basic.Trip)
     */
    @Override
    public void onTripOverviewClicked(Trip trip) {
        // Ignores the tapped trip and zooms to the stored path; it does nothing when no path is
        // selected.
        if (selectedCyclePath != null) {
            cycleMap.zoomToCyclePath(selectedCyclePath);
        }
    }

    /* (non-Javadoc)
     * @see com.ixvatro.efa.ui.views.trip.TripStripeView.TripStripeViewClickListener#onTripStripePartialTripClicked(com.ixvatro.efa.basic.PartialTrip)
     */
    @Override
    public void onTripStripePartialTripClicked(PartialTrip pt) {
        setMapCenter(pt.getOrigin());
    }

    /* (non-Javadoc)
     * @see com.ixvatro.efa.ui.views.trip.TripStripeView.TripStripeViewClickListener#onTripStripeTurnInstructionClicked(com.ixvatro.efa.basic.TurnInstruction)
     */
    @Override
    public void onTripStripeTurnInstructionClicked(TurnInstruction ti) {
        setMapCenter(ti.getX(), ti.getY());
    }
    
    public void addVias(List<Odv> viaStops){
    	// Clears first, so the map shows exactly the given vias, added in list order.
    	cycleMap.clearVias();
    	for (Odv via : viaStops) {
    		cycleMap.addViaPoint(via);
		}
    }
    
    public void setControlList(List<Odv> controloptions){
    	// Stored as given and returned by getControlList; nothing else here reads it.
    	this.controlList = controloptions;
    }
    
    public List<Odv> getControlList(){
    	return this.controlList;
    }
}
