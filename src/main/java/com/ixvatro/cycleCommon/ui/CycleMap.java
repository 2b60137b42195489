/*
 * Wraps a MapSurfaceView in a frame view and drives it for the cycle app. onCreate builds the
 * layer stack, the gesture detector and the zoom controls, then switches to the map type saved in
 * the preferences. setCyclePath empties the route and point layers and redraws a CyclePath as an
 * official path or as a calculated trip, with colours, icons and descriptions for each leg.
 * setOrigin, setDestination and addViaPoint place single tagged points that a later call with the
 * same tag replaces. setMapType swaps the background TiledLayer on an AsyncTask and pushes the new
 * MapConfiguration into every layer. onPause empties the layers and saves the centre and zoom, and
 * onResume restores them, so onCreate and setController must run before either.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.TileMemoryProvider;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.map.layer.CycleScaleLayer;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.MapConfigListener;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives orientation readings, which rotate the map while rotation is on, and map configuration
 * updates; nearly every method reads the context or views that onCreate sets, so onCreate comes
 * first.
 */
public class CycleMap implements SensorEventListener, MapConfigListener {
		
	public static final int ERROR_INVALID_MAP_CONFIG = 998;
	
	
	/**
	 * Config for the 'map' type. mapConfigUpdated replaces it only while it is null or has no zoom
	 * levels, and switchToMapView reloads it when it has no zoom levels.
	 */
	public MapConfiguration mapConfig;
	/**
	 * Holds the config for both 'sat' and 'hyb'. Every switch to, or update of, either type
	 * overwrites it, so it holds whichever of the two was loaded last.
	 */
	public MapConfiguration satConfig;
	/**
	 * restartMapControlFadeTimer cancels this timer and replaces it on every call.
	 */
	protected Timer controlFadeTimer;
	
	private CycleMapController controller;
	
	/** frame for the internal surfaceView */
	private RelativeLayout mapFrame = null;
	
	/** surfaceView of the map */
	private MapSurfaceView mapView = null;
	
	/** Listener for this Map*/
	private CycleMapListener listener = null;
		
	/** {@link LineLayer} drawing the routes and origins, etc. */
	private LineLayer routeLayer;
	
	/** {@link SurroundingPointsLayer} showing the surrounding points and poi */
	private SurroundingPointsLayer surroundingsLayer;
	
	/** {@link PointLayer} showing the interchange points */
	private PointLayer interchangeLayer;
	
	/** 
	 * Optional! {@link PointLayer} showing Points where the user interchanges between motTypes 
	 * An example would be a bus and subway stop which are located quite far away at the same station 
	 */
	private PointLayer motPointsLayer;

	/** {@link RotatableLayer} the layer showing the background tiles, a {@link TiledLayer} */
	private RotatableLayer tileLayer;
	
	/**{@link CurrentPositionLayer} for drawing the current position and an accuracy circle */
	private CurrentPositionLayer positionLayer;
							
	/** Holds the rotation readings of orientation sensor to make rotation less sensitive and smoother */
	private final RunningAverage rotation = new RunningAverage(10);
	
	/** Indicates whether rotation mode is enabled */
	private boolean rotationEnabled = true;

	/** Indicates what kind of map view is presented. Can be one of 'map','sat', or 'hyb' */
	private String viewportType = "map";
	
	/** Indicates that we already have been created */
	private boolean created = false;
	
	// fields for onPause and onResume
	Integer zl = null;
	Odv center = null;
	/**
	 * onPause saves the zoom level here and onResume restores it. Both fields stay null until the
	 * first pause, and onPause sets them together.
	 */
	Integer lastZl = null;
	Odv lastCenter = null;
	/**
	 * onCreate builds this from the interchange layer's gesture listener. setNavigationMode
	 * detaches it while navigating and re-attaches it afterwards.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Outside listener set by setMapActionListener. The map's own action listener passes
	 * context-menu events to it and reports the event as not handled when it is null.
	 */
	private MapSurfaceView.MapActionListener contextMenuListener;

	// View objects
	private View rootView;
	
	private Context context = null;

	/**
	 * Loads the partial trips of a CyclePath on demand, before setCyclePath draws it.
	 */
	private CyclePathDBHelper dbHelper;
	/**
	 * Via points placed by addViaPoint. Its size gives the tag suffix and icon number of the next
	 * via, so clearing it restarts the numbering.
	 */
	private List<Odv> viaList;
	
	/**
	 * Set only in onCreate. zoomToCyclePath and addGPXTrack fit routes into this size.
	 */
	private int width;
	private int height;

	/**
	 * -1 means the value has not been read from AppConfig yet. onResume falls back to the initial
	 * viewport only when all three are set.
	 */
	private int initX = -1;
	private int initY = -1;
	private int initZoomlevel = -1;
	
	private LinearLayout mapControls;
	private ImageButton zoomIn;
	private ImageButton zoomOut;
	private AlphaAnimation fadeOutAnimation;

	/**
	 * When false, onCreate does not attach the gesture detector. setNavigationMode(false) still
	 * attaches it later.
	 */
	private final boolean longPressIndicatorEnabled;

	private Activity ui;

	/**
	 * Stores only the flag. The context, views and layers come later from onCreate.
	 */
	public CycleMap(boolean showLongpressIndicator) {
		this.longPressIndicatorEnabled = showLongpressIndicator;
	}
	
	public CycleMap(boolean showLongpressIndicator, Activity ui) {
		this(showLongpressIndicator);
		this.ui = ui;
	}
	
	

	/**
	 * Draws each leg of a calculated path: its route line in a colour chosen by mode, icons on the
	 * interchange points, a copied point for the mode layer, and a description.
	 * Map_ShowLetterBased_Points and Map_UseMotIcons decide which icons are used. The last leg
	 * also adds its destination with an arrival time.
	 */
	private void addCalculatedCyclePath(CyclePath cp) {		
		int cycleRouteColor = context.getResources().getColor(R.color.route_color_official_cycle_path);
		int publicTransportColor = context.getResources().getColor(R.color.route_color_calculated_route);
		boolean useMotColors = AppConfig.getInstance().Map_UseMotColors;
		for(int i = 0; i<cp.getPartialTripCount();i++) {
			PartialTrip pt = (PartialTrip) cp.getPartialTrips().get(i);
			// motPt holds copies of the leg's origin, and on the last leg its destination, with
			// the icon and tags cleared and the type set to 'mot' plus the mode number. This lets
			// the mode marker be styled apart from the shared interchange point.
			PartialTrip motPt = new PartialTrip();
			motPt.setOrigin(pt.getOrigin().copy());
			motPt.getOrigin().setIcon(null);
			motPt.getOrigin().setType("mot" + pt.getMot());
			motPt.getOrigin().getTags().clear();
			motPt.setMot(pt.getMot());

			if(i==cp.getPartialTripCount()-1) {
				motPt.setDestination(pt.getDestination().copy());
				motPt.getDestination().setIcon(null);
				motPt.getDestination().setType("mot" + pt.getMot());
				motPt.getDestination().getTags().clear();
			}
			int color = cycleRouteColor;
			// Modes 107 and 102 keep the cycle-path colour; every other mode gets the public
			// transport colour.
			boolean isCycling = (pt.getMot() == 107 || pt.getMot() == 102);
			if(!isCycling)
				color = publicTransportColor;
			// With mode colours on, the colour comes from a colour resource named 'mot' plus the
			// mode number and replaces the choice above. Every mode number drawn therefore needs
			// such a resource.
			if(useMotColors) {
				int resId = context.getResources().getIdentifier("mot"+pt.getMot(), "color", context.getPackageName());
				color = context.getResources().getColor(resId);				
			}

			routeLayer.addPath(pt.getRoute(),color,false);
			
			// set icons of odv's
			if(AppConfig.getInstance().Map_ShowLetterBased_Points) { // set via icons		
				if(i==0) {
					pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "origin"));
				}
				else {
					int index = 0;
					char letterChar;
 					// The via letter is the leg's position in getViaIndices plus one, offset from
 					// 'a'. For via indices [2,4], leg 4 gives indexOf 1, index 2 and letter 'c',
 					// so icon 'via_c'. The first via gets 'b' because the origin holds 'a'.
 					if(cp.getViaIndices().contains(i)) {
						index = cp.getViaIndices().indexOf(i)+1;
						letterChar = (char)((index) + 'a');
						String viaPoint = "via_"+letterChar;
							pt.getOrigin().setIcon(ImageHelper.getBitmap(context, viaPoint));
						pt.getOrigin().addTag("TAG_VIA");
					}
 					// override the via icon with motType icon if don't have via icon
					if(index==0) {
						pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "mot"+pt.getMot()));												
					}
					
					// it's only the last via so set it as destination
					letterChar = (char)((controller.getControlList().size()+'a')-1);
					String destination = "destination_"+letterChar;
						pt.getDestination().setIcon(ImageHelper.getBitmap(context, destination));
				}
					
				if(AppConfig.getInstance().Map_UseMotIcons) {			
					// set mot icons on the map							
					if(i==0) {
						motPt.getOrigin().setIcon(ImageHelper.getBitmap(context, "mot"+motPt.getMot()));
					} 
					
					// The mode copy of the last leg's destination gets the plain destination icon
					// for mode 107 and the mode icon for any other mode.
					if(i==cp.getPartialTripCount()-1 && pt.getMot()==107) {
						motPt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
					}
					else if (i==cp.getPartialTripCount()-1) {
						motPt.getDestination().setIcon(ImageHelper.getBitmap(context, "mot"+motPt.getMot()));
					}
				}
			}
			else { // end showVia option -> use normal icons
				// origin, via and destination
				if(i==0) {
					pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "origin"));
				}
				else if(cp.getViaIndices().contains(i)) {
					// Without letters, vias are numbered from 1. The first via asks for 'via_1'
					// and falls back to the generic 'via' bitmap when that is missing.
					Bitmap bm = ImageHelper.getBitmap(context, "via_"+(cp.getViaIndices().indexOf(i)+1));
					if(bm == null) {
						bm = ImageHelper.getBitmap(context, "via");
					}
					pt.getOrigin().setIcon(bm);
					pt.getOrigin().addTag("TAG_VIA");
				}
				
				if(i==cp.getPartialTripCount()-1) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
				}

				// the mot icons
				if(AppConfig.getInstance().Map_UseMotIcons) {
					// This icon is built from the line name, network and mode rather than loaded
					// as a named bitmap.
					motPt.getOrigin().setIcon(ImageHelper.getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot()));
				}				
			}
			
			
			
			// set description for the points
			String description = "";
			
			// departure and arrival string
			if(pt.getMot() < 96) {
				description += DateTimeHelper.getTimeAndOptionalDateString(pt.getDepartureStamp());
				description += " ";
				description += I18n.get("TripAction."+ TripEvent.Action.ENTER_VEHICLE);
				description += " ";
				description += pt.getLineName();
				description += " "+pt.getTowardsText();
			}
			
			if(pt.getMot() == 99 || pt.getMot() == 100) {
				description += I18n.get("TripAction."+ TripEvent.Action.WALK);
				description += " ";
				description += pt.getDestination().getName();
			}
			
			if(pt.getMot() == 107) {
				description += I18n.get("TripAction."+ TripEvent.Action.CYCLING) + " " +
								I18n.get("towards")+
								" "+pt.getDestination().getName();
			}
			
			if(pt.getMot() == 102) {
				description += I18n.get("TripAction."+ TripEvent.Action.CYCLING) + " " +
								I18n.get("towards")+
								" "+pt.getDestination().getName();
			}
			
			if(pt.getMot() == 106) {
				description += I18n.get("TripAction."+ TripEvent.Action.DRIVING) + " " +
								I18n.get("towards")+
								" "+pt.getDestination().getName();
			}
		
			
			// The description goes to the interchange point when it has an icon, and otherwise to
			// the mode copy.
			if(pt.getOrigin().getIcon()==null) { 
				motPt.getOrigin().setDescription(description);
			}
			else {
				pt.getOrigin().setDescription(description);
			}	
			
			// In letter mode both origins are added. onCreate creates motPointsLayer under the
			// same flag. Otherwise the mode origin goes to motPointsLayer when it exists, else to
			// the interchange layer, and the interchange origin is added only when it has an icon.
			if (AppConfig.getInstance().Map_ShowLetterBased_Points) { // add letter based points to the map
				interchangeLayer.addPoint(pt.getOrigin(),false); 
				if(motPt!=null) motPointsLayer.addPoint(motPt.getOrigin(),false); 
			} else { // add points to the map
				if(motPointsLayer!=null) motPointsLayer.addPoint(motPt.getOrigin(),false);
				else interchangeLayer.addPoint(motPt.getOrigin(),false);
				
				if(pt.getOrigin().getIcon()!=null) interchangeLayer.addPoint(pt.getOrigin(),false,0.4f,1.0f);
			}

			// Only the last leg adds a destination point; every other leg adds only its origin.
			if(i==cp.getPartialTripCount()-1) {
				// Without mode colours, this resets the destination icon to 'destination',
				// replacing the letter icon set above.
				if(!useMotColors)
					pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
				description = I18n.get("Arrival") + " " 
						+ I18n.get("atTime").toLowerCase()  + " "
						+ DateTimeHelper.getTimeAndOptionalDateString(pt.getArrivalStamp());
				pt.getDestination().setDescription(description);
				if (AppConfig.getInstance().Map_ShowLetterBased_Points) {
					interchangeLayer.addPoint(pt.getDestination());
					if(motPt != null && motPointsLayer != null) motPointsLayer.addPoint(motPt.getDestination(),false);
				}
				else {
					interchangeLayer.addPoint(pt.getDestination(),false,0.4f,1.0f);
					if(motPt != null && motPointsLayer != null) motPointsLayer.addPoint(motPt.getDestination(),false);
				}
			}
		}
		
		// update
		mapView.updateAllLayers();
	}

	/**
	 * Picks the drawing style from isOfficialCyclePath. Neither branch clears the layers;
	 * setCyclePath does that before calling this.
	 */
	private void addCyclePath(CyclePath cp) {
		if (cp.isOfficialCyclePath()) {
			addOfficialCyclePath(cp);
		} else {
			addCalculatedCyclePath(cp);
		}
	}

	/**
	 * Adds a GPX track to the map
	 * @param gpx the GPX track. will be converted to a single Trip internally.
	 */
	public void addGPXTrack(GPX gpx) {
		// Only the first Trip from toTrips is drawn; an empty list makes get(0) throw. Every leg
		// uses the GPX track colour. Only the first origin and the last destination get markers,
		// renamed to the localized Origin and Destination, and each waypoint becomes a point with
		// the waypoint icon.
		int cycleRouteColor = this.context.getResources().getColor(R.color.route_color_gpx_track);		
		
		List<Trip> trips = gpx.toTrips();
		Trip trip = trips.get(0);
		
		for(int i = 0; i<trip.getPartialTripCount();i++) {
			PartialTrip pt = (PartialTrip) trip.getPartialTrips().get(i);
			int color = cycleRouteColor;
			routeLayer.addPath(pt.getRoute(),color,false);
			
			if(i==0) {
				pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "origin"));
				pt.getOrigin().setName(I18n.get("Origin"));
				interchangeLayer.addPoint(pt.getOrigin(),false,0.4f,1.0f);
			}

			if(i==trip.getPartialTripCount()-1) {
				pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
				pt.getDestination().setName(I18n.get("Destination"));
				interchangeLayer.addPoint(pt.getDestination(),false,0.4f,1.0f);
			}
		}
		
		for(Odv waypoint: gpx.waypointsToOdvs()) {
			waypoint.setIcon(ImageHelper.getBitmap(context, "gpx_waypoint"));
			interchangeLayer.addPoint(waypoint,false,0.5f,1.0f);
		}
		
		// Fits the map using the width and height saved in onCreate.
		mapView.zoomToRoute(trip,width,height);
	}

	/**
	 * Every leg's origin gets the cycle-path origin icon and is added to the interchange layer. A
	 * point with neither name nor description gets the localized origin and cycling text.
	 */
	private void addOfficialCyclePath(CyclePath cp) {
		
		for(int i = 0; i<cp.getPartialTripCount();i++) {
			PartialTrip pt = (PartialTrip) cp.getPartialTrips().get(i);

			int color = context.getResources().getColor(R.color.route_color_official_cycle_path);
			routeLayer.addPath(pt.getRoute(),color,false);
			
			pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "cyclepath_origin"));
			
			Odv origin = pt.getOrigin();
			if((origin.getName()==null || origin.getName().length() == 0) && (origin.getDescription() == null || origin.getDescription().length() == 0)) {
				origin.setName(context.getString(R.string.origin));
				origin.setDescription(context.getString(R.string.cycling));
			}
			interchangeLayer.addPoint(pt.getOrigin(),false,0.5f,1.0f);
			if(i==cp.getPartialTripCount()-1) {
				pt.getDestination().setIcon(ImageHelper.getBitmap(context, "cyclepath_destination"));
				// The destination is added first, and its fallback name and description are set
				// after that.
				interchangeLayer.addPoint(pt.getDestination(),false,0.5f,1.0f);
		
				Odv dest = pt.getDestination();
				
				if((dest.getName()==null || dest.getName().length() == 0) && (dest.getDescription() == null || dest.getDescription().length() == 0)) {
					dest.setName(context.getString(R.string.destination));
					dest.setDescription(context.getString(R.string.cycling));
				}				 
			}
		}
		// update
		mapView.updateAllLayers();
	}

	/**
	 * Icons follow list position. Index 0 is 'origin', the last is 'destination_' plus its letter,
	 * and the rest are 'via_' plus their letter. For 3 points, index 1 gets 'via_b' and index 2
	 * gets 'destination_c'. Only the last point gets TAG_VIA, and nothing triggers a redraw.
	 */
	public void addPinIconsToMap(List<Odv> pointsList) {
		interchangeLayer.getPoints();

		for(int i = 0;i<pointsList.size();i++) {
			Odv point = pointsList.get(i);
			
			char letterChar = (char)(i + 'a');
			
			if(i==0) {
				point.setIcon(ImageHelper.getBitmap(context, "origin"));
				interchangeLayer.addPoint(point,false);
			}
			else if(i==pointsList.size()-1) {
				String destination = "destination_"+letterChar;
				point.setIcon(ImageHelper.getBitmap(context, destination));
				interchangeLayer.addPoint(point,false);

				point.addTag("TAG_VIA");
			}
			else {
				String via = "via_"+letterChar;
				point.setIcon(ImageHelper.getBitmap(context, via));
				interchangeLayer.addPoint(point,false);
			}
		}
	}
	
	/**
	 * Icons count from 1 but tags count from 0. The first via gets icon 'via_1', or 'via' when
	 * that is missing, and tag 'TAG_VIA0'. Any existing point with that tag is removed first, so
	 * adding again after clearVias replaces the point instead of stacking a second one.
	 */
	public void addViaPoint(Odv via) {
		if(viaList==null) viaList = new ArrayList<Odv>();

		Bitmap bm = ImageHelper.getBitmap(context, "via_"+(viaList.size()+1));
		if(bm == null) {
			bm = ImageHelper.getBitmap(context, "via");
		}
		via.setIcon(bm);
		via.addTag("TAG_VIA"+viaList.size());
		interchangeLayer.removePointWithTag("TAG_VIA"+viaList.size());
		interchangeLayer.addPoint(via,false,0.4f,1.0f);
		viaList.add(via);
	}

	/**
	 * Empties the route and point layers. viaList and the surroundings layer are left as they are.
	 */
	public void clearTrip() {
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		if(motPointsLayer!=null) motPointsLayer.removeAll();
	}
	
	/**
	 * Removes tags TAG_VIA0 to TAG_VIA(n-1), the tags addViaPoint assigned, then empties the list
	 * so numbering restarts at 0.
	 */
	public void clearVias() {
		if(viaList!=null) {
			for(int i = 0; i < viaList.size();i++) {
				interchangeLayer.removePointWithTag("TAG_VIA" + i);
			}			
			viaList.clear();
		}	
	}
	
	/**
	 * Removes the marker that contextMenuOpened added.
	 */
	public void contextMenuClosed() {
		interchangeLayer.removePointWithTag("TAG_CONTEXT_MENU_PIVOT");
	}
	
	public void contextMenuOpened(Odv odv,double topLeftX,double topLeftY) {
		// A copy of the pressed location carries the long-press indicator and the pivot tag, so
		// contextMenuClosed can find and remove it.
		Odv viewportCenter = odv.copy();
		viewportCenter.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.long_press_indicator));
		viewportCenter.addTag("TAG_CONTEXT_MENU_PIVOT");
		interchangeLayer.addPoint(viewportCenter,false);
	}

	public Context getContext() {
		return context;
	}

	public int getCurrentZoomLevel() {
		return mapView.getZoomlevel();
	}
	
	public PointLayer getInterchangeLayer() {
		return interchangeLayer;
	}

	public MapSurfaceView getMapView() {
		return mapView;
	}

	/**
	 * Reads the initial viewport from AppConfig into the init fields that onResume falls back to.
	 * It also sends map-view clicks to the CycleMapListener when one is set. Each call resets the
	 * viewport to that initial position.
	 */
	protected void initMap() {
		initX = AppConfig.getInstance().Map_InitX;
		initY = AppConfig.getInstance().Map_InitY;
		
		initZoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
		
		mapView.setViewport(initX, initY,initZoomlevel);
		mapView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MDVLogger.d("CycleMap", "Click on MapView. Will inform listener.");
				if(listener!=null)listener.onClicked();
			}

		});
	}
	
	/**
	 * Runs only when zoom buttons are configured. The fair version puts the controls bottom-right
	 * and keeps them visible. Otherwise they go at the top, each button click restarts the fade
	 * timer, and the fade animation that the timer needs is built.
	 */
	public void initMapControls() {
		if (AppConfig.getInstance().Map_UseZoomButtons) {
			// inflate a linear layout to contain zoom in and zoom out buttons
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mapControls = (LinearLayout)inflater.inflate(R.layout.map_controls, null);
			
			// add the linear layout to the mapFrame LayoutView
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (AppConfig.getInstance().IsFairVersion) {
				// put mapControls at the bottom right of the window
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mapControls.setGravity(Gravity.RIGHT);
			}
			else {
				// put mapControls at the top of the window
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			// onCreate adds mapView to the frame before calling this, so the controls are the
			// later child and sit over the map.
			mapFrame.addView(mapControls,params);

			
			// fetch the zoom in button from the layout 
			zoomIn = (ImageButton)mapFrame.findViewById(R.id.zoom_in_button);
			zoomIn.setVisibility(View.VISIBLE);
			zoomIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!AppConfig.getInstance().IsFairVersion)
						restartMapControlFadeTimer();

					mapView.zoomIn();
				}
			});
			
			zoomOut = (ImageButton)mapFrame.findViewById(R.id.zoom_out_button);
			zoomOut.setVisibility(View.VISIBLE);
			zoomOut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!AppConfig.getInstance().IsFairVersion)
						restartMapControlFadeTimer();

					mapView.zoomOut();
				}
			});
			
			if (!AppConfig.getInstance().IsFairVersion) {
				// Fades from opaque to transparent over 1000 ms. An alpha animation does not keep
				// its end state by default, so the end callback hides the whole controls layout.
				fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnimation.setDuration(1000);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// set the mapControls to invisible 
						mapControls.setVisibility(View.INVISIBLE); 
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});


			}
		}
	}
	
	/**
	 * The config reaches the view only when its type matches the one shown. A 'map' config is kept
	 * only if no usable one is stored, while 'sat' and 'hyb' both overwrite satConfig. After
	 * onCreate, a matching config goes to every layer. While 'map' is shown, initMap resets the
	 * viewport on any update, even one for 'sat'.
	 */
	@Override
	public void mapConfigUpdated(MapConfiguration config, String type) {
		if (viewportType.equals(type) && (mapView != null) )
			mapView.setMapConfiguration(config);

		if (type.equals("map")) { 
			if (mapConfig == null || mapConfig.getZoomlevels().size() == 0)
				mapConfig = config; 
		}
		else if (type.equals("sat")) { 
			satConfig = config; 
		}
		else if (type.equals("hyb")) { // NOSONAR
			satConfig = config; 
		}
		
		if (viewportType.equals(type) && created) {
			for (RotatableLayer layer : mapView.getLayers()) {
				layer.setMapConfig(config);
				
			}
			mapView.updateAllLayers();
		}
		
		if(viewportType.equals("map") && created) {
			initMap();
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are ignored; only readings matter.
		return;
	}

	/**
	 * Stores the context, db helper and root view, and builds mapView and all layers. Nearly every
	 * other method relies on these, so this must run before them.
	 */
	public void onCreate(CyclePathDBHelper dbHelper, Context context, View root,int width, int height) {
		this.context = context;
		this.rootView = root;
		this.dbHelper = dbHelper;
				
		// The frame is looked up only the first time; resetRootView can replace it later.
		if(this.mapFrame == null) {
			mapFrame = (RelativeLayout)rootView.findViewById(R.id.map_frame);
		}
		
		// Initial config for every layer. setMapType at the end may replace it with the config of
		// the saved type.
		mapConfig = CycleCommonApp.getMapConfig("map");
		
		mapView = new MapSurfaceView(context, mapConfig, true);

		mapView.setMapActionListener(new MapSurfaceView.MapActionListener() {
			
			@Override
			public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel) {
			}
			
			@Override
			public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX, double topLeftY) {
				boolean handled = false;

				if(contextMenuListener!=null)
					handled = contextMenuListener.onContextMenuShown(mapView,odv,topLeftX,topLeftY);

				return handled;
			}

			@Override
			public void onAvailableLevelsUpdated(MapSurfaceView mapView, ArrayList<Integer> availableLevels) {
			}
		});
		
		// Returns false so the map view still handles the touch. In the full version with zoom
		// buttons, each touch also restarts the fade timer.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (AppConfig.getInstance().Map_UseZoomButtons) {
					if (!AppConfig.getInstance().IsFairVersion) { // Full Version
						restartMapControlFadeTimer();
					}
				}

				return false;
			}
		});
		

		
		routeLayer = new LineLayer(context, mapConfig);
		routeLayer.setMapView(mapView);
		mapView.getLayers().add(routeLayer); // the routeLayer is added before the point layers
		
		// add the surroundingsLayer
		String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;

		surroundingsLayer = new SurroundingPointsLayer(context, mapConfig, 
														poiDrawClasses,
														gisPointDrawClasses, 
														R.style.TooltipView,
														false);  
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);

		// add the interchangeLayer
		interchangeLayer = new PointLayer(context, mapConfig, R.style.TooltipView,true);
		interchangeLayer.setMyMapView(mapView);	
		interchangeLayer.setTooltipHasNavigationLinks(false);
		
		// motPointsLayer exists only with letter-based points, and the uses outside the
		// letter-based branches check it for null.
		if (AppConfig.getInstance().Map_ShowLetterBased_Points) {
			// add motPointsLayer
			motPointsLayer = new PointLayer(context, mapConfig,R.style.TooltipView,false);
			motPointsLayer.setMyMapView(mapView);
			motPointsLayer.setTooltipHasNavigationLinks(true);
			mapView.getLayers().add(motPointsLayer);
		}

		mapView.getLayers().add(interchangeLayer);

		// add the positionLayer
		positionLayer = new CurrentPositionLayer(context, mapConfig,0x1100C3FF,0xFF00C3FF,false);
		mapView.getLayers().add(positionLayer);
		
		// Set the scaleview to the mapView
		if (AppConfig.getInstance().Map_ScaleLayerEnabled) {
			CycleScaleLayer scaleLayer = new CycleScaleLayer(mapConfig,
			this.context.getResources().getColor(R.color.scalelayer_backgroundcolor), this.context);
			mapView.getLayers().add(scaleLayer);
		}
		
		// Set the area for the TileCache
		int diagonal = (int) Math.sqrt((width * width) + (height * height));
		int maxNumTiles = ((diagonal / 256) + 3) * ((diagonal / 256) + 3);
		TileMemoryProvider.MAX_MEMORY_BYTES = 1 * maxNumTiles * 1024 * 64 * 3;


		// Add a Gesturedetector
		gestureDetector = new GestureDetector(context, interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		if(this.longPressIndicatorEnabled)
			mapView.setGestureDetector(gestureDetector);
		
		// Add the mapView as childView to the mapFrame
		mapFrame.addView(mapView);
			
		this.height = height;
		this.width = width;
		
		// initMap and the controls run before created is set. The map type then comes from the
		// 'prefs_key_map_type' preference, defaulting to 'map', with no dialog.
		this.initMap();
		
		initMapControls();

		// mark that we have been created
		created = true;

		// get the last maptype stored in the preferences or map as default
		String mapType = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_map_type", "map");

		// set the type of map to the view 
		setMapType(mapType, false);      
	}

	/**
	 * Sensors go off and rotation is reset, then drawing pauses. The centre and zoom are saved
	 * before the layers are emptied and memory is freed. Finally the view is hidden, the quickbar
	 * is cleared and the view leaves the MainLoop. onResume redraws the path, since the layers are
	 * empty afterwards.
	 */
	public void onPause() {
		unRegisterOrientationSensor(positionLayer, this);
		
		// reset rotation
		positionLayer.resetRotation();
		mapView.turnRotationOff();
		
		// call the pause method for the mapView
		mapView.pauseDrawing();
		mapView.onPause();
		
		// remember center and zoomlevel
		lastCenter = mapView.getCenter().copy();
		lastZl = mapView.getZoomlevel();
		
		// remove all layers
		interchangeLayer.removeAll();
		if(motPointsLayer!=null) motPointsLayer.removeAll();
		
		routeLayer.removeAll();
		surroundingsLayer.removeAll();
		mapView.freeMemory();
		
		mapView.setVisibility(View.GONE);
		controller.updateQuickbar(null);
		controller.onPause();
		
		MainLoop.getInstance().removeListener(mapView);
	}

	/**
	 * Reverses onPause. setCyclePath redraws the path, or clears it when cp is null. The viewport
	 * then comes from the saved centre and zoom, else from fitting cp, else from the initial
	 * viewport in AppConfig.
	 */
	public void onResume(CyclePath cp) {
		MainLoop.getInstance().addListener(mapView);
		
		// Only the position layer is registered here. The map itself gets orientation readings
		// only through setRotation(true).
		registerOrientationSensor(positionLayer);
		
		mapView.onResume();
		mapView.resumeDrawing();		
		mapView.setVisibility(View.VISIBLE);
		interchangeLayer.reset();
		if(motPointsLayer!=null) motPointsLayer.reset();
		surroundingsLayer.resetPointIcons();
		setCyclePath(cp);
		controller.setCyclepath(cp);
		// onPause sets lastZl together with lastCenter, so lastZl has a value to unbox whenever
		// lastCenter is non-null.
		if(lastCenter!=null && lastZl>=0) {
			int x = (int)lastCenter.getCoordX();
			int y = (int)lastCenter.getCoordY();
			mapView.setZoomlevel(lastZl);
			mapView.setViewport(x, y);
			mapView.updateAllLayers();
		} else {
			if (cp != null) {
				this.zoomToCyclePath(cp);
			} else if (initX != -1 && initY != -1 && initZoomlevel != -1) {
				mapView.setZoomlevel(initZoomlevel);
				mapView.setViewport(initX, initY);
			}
			
		}

		controller.onResume();
		
	}

	/* 
	 * what to do as the orientation changes
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth from 0 to 360, folded to -180..180, so 350 becomes -10. When a
		// reading and the average have opposite signs, the average is reset so that 170 and -170
		// do not average to 0. The reset also happens around 0 degrees.
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float rot = event.values[0];
			// map the angle to the range -180..180
			if(rot > 180f)
				rot =  (rot - 360f);
			
			if(rot < 0f && rotation.get() > 0 || rot > 0f && rotation.get() < 0)
				rotation.reset();
			
			rotation.addValue(rot);
			mapView.setMapRotation((float)rotation.get());
		} 
	}
	
	/**
	 * Changes the POI drawing classes immediately. This method will not check the information stored in the efaPreferences!
	 * @param poiDrawClasses the POI drawing classes to use
	 * @param showStops whether stops are shown
	 */
	public void poiDrawingClassesChanged(String poiDrawClasses, boolean showStops) {
		// When AppConfig defines POI draw classes, the string is used as draw classes; otherwise
		// it is used as POI hierarchies.
		boolean drawingClassesPresent = AppConfig.getInstance().Map_Surroundings_POIDrawClasses != null;
		if (drawingClassesPresent) {
			surroundingsLayer.setPoiDrawClasses(poiDrawClasses,showStops);
		}
		else {
			surroundingsLayer.setPOIHierarchies(poiDrawClasses, showStops);
		}
	}
	
	/**
	 * Each listener is registered for TYPE_ORIENTATION at game rate. A failed registration is only
	 * logged.
	 */
	protected void registerOrientationSensor(SensorEventListener... listeners) {
		if(listeners!=null) {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			for(SensorEventListener sel : listeners) {
				if (!sm.registerListener(sel, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_GAME)) {
					MDVLogger.d("Map", "Could not register a sensor listener! " + sel.toString());
				}
			}
		}
	}
	
	/**
	 * The map view must leave its old parent before joining another, so the old frame is emptied,
	 * zoom controls included. Only mapView is added to the new frame, at index 0.
	 */
	public void resetRootView(LinearLayout ll) {
		mapFrame.removeAllViews();
		
		mapFrame = (RelativeLayout)ll.findViewById(R.id.map_frame);
		mapFrame.addView(mapView, 0);
	}
	
	/**
	 * Must run only after initMapControls has created the controls, since the timer callback
	 * posts to the map view. Each call cancels the previous timer, so only the last
	 * interaction counts.
	 */
	protected void restartMapControlFadeTimer() {
		// show the map controls and fade the zoom buttons out after 2 seconds without interaction
		mapControls.setVisibility(View.VISIBLE);

		if (controlFadeTimer != null)
			controlFadeTimer.cancel();

		controlFadeTimer = new Timer();
		controlFadeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so post moves the animation start onto
				// the view's UI thread.
				mapView.post(new Runnable() {
					public void run() {
						zoomIn.startAnimation(fadeOutAnimation); 
						zoomOut.startAnimation(fadeOutAnimation); 
					}
				});
			}
		}, 2000);
	}

	/**
	 * Clamps the zoom level to the smallest and largest key of the config's zoom level map; with
	 * levels 3..17, a current level of 20 becomes 17. An empty map makes Collections.min throw.
	 * The error is then logged and the level is set unchanged.
	 */
	protected void restrictCurrentZoomlevelToMapconfig() {
		int zoomlevel = mapView.getZoomlevel();
		int minZoomlevel = 0;
		int maxZoomlevel = 0;
		try {
			minZoomlevel = Collections.min(mapView.getMapConfiguration().getZoomlevels().keySet());
			maxZoomlevel = Collections.max(mapView.getMapConfiguration().getZoomlevels().keySet());

			if (zoomlevel < minZoomlevel)
				zoomlevel = minZoomlevel;
			if (zoomlevel > maxZoomlevel)
				zoomlevel = maxZoomlevel;
		} catch (NoSuchElementException e) {
			try {
				Exception ex = new Exception("trouble restricting the zoom level min:"
					+ minZoomlevel + " max:" + maxZoomlevel + " for mapConfig: "
					+ mapView.getMapConfiguration(), e);
				MDVLogger.e("CycleMap", ex.getMessage(), ex);
			} catch (Exception e2) {
				// eat this, if we can't create the extended exception
			}
		}

		mapView.setZoomlevel(zoomlevel);
		mapView.updateAllLayers();
	}
	
	/** Sets the context menu items and their click listener on the interchangeLayer */
	public void setContextMenuItems(List<TooltipItem> items, TooltipItemClickListener listener) {
		interchangeLayer.setContextMenuItems(items);
		interchangeLayer.setTooltipListener(listener);
	}
	
	/** Sets the controller of this map */
	public void setController(CycleMapController cycleMapController) {
		this.controller = cycleMapController;
	}

	public void setCycleMapListener(CycleMapListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Updates the quickbar first, even for null, so setController must have run. Partial trips are
	 * loaded from the database when missing. Routes, points and vias are cleared so the new path
	 * replaces the old one, while surroundings stay.
	 */
	public void setCyclePath(CyclePath cp) {
		controller.updateQuickbar(cp);

		if(cp==null) {
			clearTrip();
		}
		else {
			if (!cp.isPartialTripsLoaded()) dbHelper.loadPartialTrips(cp);
			
			routeLayer.removeAll();
			interchangeLayer.removeAll();
			if(motPointsLayer!=null) motPointsLayer.removeAll();
			
			if(viaList!=null) {
				viaList.clear();
			}
			
			addCyclePath(cp);
		}
	}
	
	public void setDestination(Odv destination) {
		// The tag lets the next call replace this point. zoomToPointsInInterchangeLayer also uses
		// it to put the point last in its fitted route.
		destination.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.destination));
		destination.addTag("TAG_DESTINATION");
		interchangeLayer.removePointWithTag("TAG_DESTINATION");
		interchangeLayer.addPoint(destination,false,0.4f,1.0f);
	}

	public void setMapActionListener(MapSurfaceView.MapActionListener listener) {
		this.contextMenuListener = listener;
	}
	
	/** 
	 * calls the creation of the selected map
	 * @param typeMap the kind of map, which needs to be shown - map, sat or hyb
	 */
	public void setMapType(final String typeMap, boolean showDialog) {
		// In the background: swaps the tile layer and config, sizes the tile layer once the view
		// has been measured, reapplies the rotation flag and clamps the zoom. An unknown type
		// throws there. The optional progress dialog opens before the work and closes after it.
		AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
			Dialog dialog = null; 

			@Override
			protected Void doInBackground(Void... params) {
			    // 3 different cases, if statements
				if (typeMap.equals("map"))
					switchToMapView();
				else if (typeMap.equals("sat"))
					switchToSatelliteView();
				else if (typeMap.equals("hyb"))
					switchToHybridView();
				else {
					throw new IllegalArgumentException("Unsupported map type: " + typeMap);
				}

				// An unmeasured view reports 0, and then the size is skipped.
				if (mapView.getWidth() > 0 && mapView.getHeight() > 0)
					tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
					
				mapView.setMapRotationEnabled(rotationEnabled);
				mapView.updateAllLayers();

				// Restrict current zoomlevel to current MapConfig
				restrictCurrentZoomlevelToMapconfig();

				mapView.updateAllLayers();

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (dialog != null)
					dialog.dismiss();
			}
			
			protected void onPreExecute() {

				// Names 'map' and 'sat'; any other type gets the hybrid name.
				if (showDialog) {
					String message = rootView.getContext().getString(R.string.switching_to);
					if (typeMap.equals("map"))
						message += " " + rootView.getContext().getString(R.string.mapview);
					else if (typeMap.equals("sat"))
						message += " " + rootView.getContext().getString(R.string.satelliteview);
					else
						message += " " + rootView.getContext().getString(R.string.hybridview);
					message += ". " + rootView.getContext().getString(R.string.please_wait);

					CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
						rootView.getContext());
					builder.setMessage(message);
					builder.setShowProgress(true);

					dialog = builder.create();

					dialog.show();
				}
			}
		};
		switcher.execute();		
	}
	
	public void setNavigationMode(boolean enabled) {
		MDVLogger.d("CycleMap", "putting cycle map into navigation mode: "+enabled);

		// While navigating, gestures are off and keep-screen-on follows the preference string,
		// defaulting to 'true'. Leaving navigation re-attaches the detector even when long-press
		// was disabled in the constructor.
		if (enabled) {
			rootView.setKeepScreenOn(Boolean.parseBoolean(ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_keepscreenonoption_enabled", "true")));
			mapView.setGestureDetector(null);
		}
		else {
			mapView.setGestureDetector(gestureDetector);
			rootView.setKeepScreenOn(false);
		}

		mapView.setNavigationMode(enabled);

	}
	
	public void setOrigin(Odv origin) {
		origin.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.origin));
		origin.addTag("TAG_ORIGIN");
		interchangeLayer.removePointWithTag("TAG_ORIGIN");
		interchangeLayer.addPoint(origin,false,0.4f,1.0f);
	}
	
	/**Activates or de-activates rotation of the map*/
	public void setRotation(boolean rotationEnabled) {
		// Exactly one of this map and positionLayer receives orientation readings. When rotation
		// is off, the position layer uses them and the map stays unrotated. When on, this class
		// rotates the map and the position layer's rotation is reset. setMapType reapplies the
		// flag.
		this.rotationEnabled = rotationEnabled;
		MDVLogger.d("ROTATION", "new rotationEnabled value="+rotationEnabled);
		if(!rotationEnabled) {
			unRegisterOrientationSensor(this);
			registerOrientationSensor(positionLayer);
			mapView.turnRotationOff();
			MDVLogger.d("ROTATION", "unregisterOrientationSensor");
		}
		else {
			registerOrientationSensor(this);
			unRegisterOrientationSensor(positionLayer);
			positionLayer.resetRotation();
			mapView.turnRotationOn();
			MDVLogger.d("ROTATION", "registerOrientationSensor");
		}
	}
	
	public void setTooltipItems(List<TooltipItem> items, TooltipItemClickListener listener) {
		surroundingsLayer.setTooltipItems(items);
		surroundingsLayer.setTooltipListener(listener);
	}

	public boolean setViewport(double x, double y) {
		// Returns the map view's result, which tells the caller whether the viewport was set.
		return mapView.setViewport(x, y);
	}
	
	public void setViewport(Odv center) {
		mapView.setViewport(center);
	}
	
	protected void switchToHybridView() {
		// 'hyb' shares satConfig. An empty config only posts a toast and the switch goes on with
		// it. The old tile layer is detached and its caches dropped. The new one goes to index 0,
		// ahead of the overlay layers, and every layer gets the config and a rotation centre in
		// the middle of the view.
		viewportType = "hyb";
		
		satConfig = CycleCommonApp.getMapConfig("hyb");
		if (satConfig == null || satConfig.getZoomlevels().size() == 0) {
			// Posted because this runs on setMapType's background thread.
			mapView.post(new Runnable() {
				public void run() {
					Toast.makeText(context, "No valid map config!", Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (tileLayer != null) {
			tileLayer.setVisible(false);
			mapView.removeLayer(tileLayer);

			tileLayer.reset();

			((TiledLayer) tileLayer).removeCaches();
		}

		mapView.setMapConfiguration(satConfig);
		String satBaseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
		String satExtension = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
		tileLayer = new TiledLayer(context, mapView, satConfig, satBaseUrl, satExtension, true,
			"hyb", true);

		if (mapView.hasLayers())
			mapView.addLayer(0, tileLayer);
		else
			mapView.addLayer(tileLayer);

		int h = mapView.getHeight();
		int w = mapView.getWidth();
		for (RotatableLayer layer : mapView.getLayers()) {
			layer.setMapConfig(satConfig);
			layer.setRotationCenter(w / 2, h / 2);
		}

	}

	/**Initializes the schematic map view*/
	protected void switchToMapView() {
		// Loads the config when it is missing and retries once when it has no zoom levels. A toast
		// is posted if it is still empty.
		viewportType = "map";
		
		if (mapConfig == null) {
			mapConfig = CycleCommonApp.getMapConfig("map");
		}

		if (mapConfig == null || mapConfig.getNumberOfZoomlevels() == 0) {
			//retry fetching the map config
			mapConfig = CycleCommonApp.getMapConfig("map");
			if (mapConfig == null || mapConfig.getNumberOfZoomlevels() == 0) {
				mapView.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, "No valid map config!", Toast.LENGTH_SHORT).show();
					}
					
				});
				
				
			}
		}

		// remove current TileLayer
		if(tileLayer!=null) {
			tileLayer.setVisible(false);
			mapView.getLayers().remove(tileLayer);
			
			tileLayer.reset();
			
			((TiledLayer)tileLayer).removeCaches();
			tileLayer = null;
		}		

		mapView.setMapConfiguration(mapConfig);
		
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		
		if(AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null) {
			// With an Hdpi URL configured, densities 211..299 or 420 and above use it; 240 and 480
			// dpi do, 160 and 320 do not.
			if((metrics.densityDpi > 210 && metrics.densityDpi < 300) || metrics.densityDpi >= 420) {
				mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
			}
		}
		
		String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
		tileLayer = new TiledLayer(context, mapView, mapConfig, mapBaseUrl,
				mapExtension, true,"map",true);
		int h = mapView.getHeight();
		int w = mapView.getWidth();
		if(mapView.hasLayers()) mapView.addLayer(0,tileLayer);
		else mapView.addLayer(tileLayer);

		for (RotatableLayer layer : mapView.getLayers()) {
			layer.setMapConfig(mapConfig);
			layer.setRotationCenter(w/2, h/2);
		}
	}
	
	/**Initializes the satellite view*/
	protected void switchToSatelliteView() {
		// Same steps as the hybrid switch, but with the satellite config and the satellite tile
		// URL settings.
		viewportType = "sat";
		
		satConfig = CycleCommonApp.getMapConfig("sat");
		if (satConfig == null || satConfig.getZoomlevels().size() == 0) {
			mapView.post(new Runnable() {
				public void run() {
					Toast.makeText(context, "No valid map config!", Toast.LENGTH_SHORT).show();
				}
			});
		}

		// remove current TileLayer
		if (tileLayer != null) {
			tileLayer.setVisible(false);
			mapView.removeLayer(tileLayer);

			tileLayer.reset();

			((TiledLayer) tileLayer).removeCaches();
			tileLayer = null;
		}
		
		mapView.setMapConfiguration(satConfig);
		String satBaseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
		String satExtension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
			tileLayer = new TiledLayer(context, mapView, satConfig, satBaseUrl, satExtension, true,
				"sat", true);

		if (mapView.hasLayers())
			mapView.addLayer(0, tileLayer);
		else
			mapView.addLayer(tileLayer);


		int h = mapView.getHeight();
		int w = mapView.getWidth();
		for (RotatableLayer layer : mapView.getLayers()) {
			layer.setMapConfig(satConfig);
			layer.setRotationCenter(w / 2, h / 2);
		}
	}
	
	/**
	 * Each listener is unregistered from every sensor of the manager.
	 */
	protected void unRegisterOrientationSensor(SensorEventListener... listeners) {
		if(listeners!=null) {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			for(SensorEventListener sel : listeners) {
				sm.unregisterListener(sel);
			}
		}
	}
	
	/**
	 * Zooms to a specified location and changes its zoomlevel to a pre-defined value
	 */
	public boolean updateViewportAndZoomToOdv(Odv center) {
		boolean updated = false;
		// Centres on the point at the configured default zoom level and returns whether the
		// viewport was set.
		int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelCenteredOdv;

		updated = mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);

		return updated;
	}
	
	/**
	 * Zooms to a specified location and changes its zoomlevel to a pre-defined value
	 */
	public boolean updateViewportAtInterchangeZoomLevel(Odv center) {
		boolean updated = false;
		// Like updateViewportAndZoomToOdv, but uses the interchange zoom level.
		int zoomlevel = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;

		updated = mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);

		return updated;
	}
	
	public void zoomIn() {
		mapView.zoomIn();
	}
	
	public void zoomOut() {
		mapView.zoomOut();
	}

	/**
	 * Zooms to the area covered by a specified cyclePath
	 */
	public void zoomToCyclePath(CyclePath cp) {
		zoomToCyclePath(cp, Integer.MAX_VALUE);
	}
	
	/**
	 * Zooms to the area covered by a specified cyclePath
	 * @param cp the CyclePath
	 * @param minZoomlevel the minimum zoomlevel, to which is auto-zoomed.
	 */
	public void zoomToCyclePath(CyclePath cp,int minZoomlevel) {
		// Scans from the last zoom index down to 0 and stops at the first level where the scaled
		// box fits: width under width-10 and height under height-50. With width 1080, a box of
		// 1069 px fits and 1070 does not. An index above minZoomlevel is replaced by it, so
		// MAX_VALUE means no cap. If no level fits, the map centres on the origin without changing
		// zoom.
		boolean zoomlevelChanged = false;
		boolean fitX = false;
		boolean fitY = false;
		
		Rect bb = cp.getBoundingBox();
		
		// find zoomlevel with highest resolution so that trip fits onto screen
		for(int i = mapView.getMapConfiguration().getNumberOfZoomlevels()-1; i>=0;i--) {
			MapConfiguration.ZoomlevelConfiguration zoom = mapView.getMapConfiguration().getZoomlevel(i);

			int bbWidth = (int)(zoom.getPixelToWorldFactorX()*(Math.abs(bb.right-bb.left)));
			int bbHeight = (int)(zoom.getPixelToWorldFactorY()*(Math.abs(bb.bottom-bb.top)));
			
			fitX = bbWidth<width-10;
			fitY = bbHeight<height-50; // fake 50 to fit route above slidePanel
			
			if(fitX && fitY) {
					zoomlevelChanged = true;
					int centerX = bb.left + ((bb.right-bb.left)/2);
					int centerY = bb.bottom + ((bb.top-bb.bottom)/2);
					
					// if the zoom level is higher than the minZoomlevel specified as parameter then use minZoomLevel instead
					if(i>minZoomlevel)
						mapView.setViewport(centerX, centerY, minZoomlevel);
					else
						mapView.setViewport(centerX, centerY, i);
					
					mapView.updateAllLayers();
					break;
			}
		}
		
		if(!zoomlevelChanged && cp.getOrigin() != null && cp.getOrigin().hasValidCoordinates()) {
			Odv origin = cp.getOrigin();
			mapView.setViewport(origin.getCoordX(), origin.getCoordY());
		}
		
	}

	
	public void zoomToPointsInInterchangeLayer() {
		zoomToPointsInInterchangeLayer(Integer.MAX_VALUE);
	}

	public void zoomToPointsInInterchangeLayer(int minZoomlevel) {
		// Does nothing when the layer is empty. Otherwise it builds a one-leg path whose route
		// runs origin, other points, destination, and reuses zoomToCyclePath. Any point tagged
		// neither origin nor destination counts as a via, including pivots and waypoints. The
		// origin Odv, used for the fallback, exists only with a TAG_ORIGIN point, and the last
		// such point wins.
		if(!interchangeLayer.getPoints().isEmpty()) {
			CyclePath fakeCP = new CyclePath();
			
			RoutePoint originRP = null;
			RoutePoint destinationRP = null;
			List<RoutePoint> vias = new ArrayList<RoutePoint>();
			
			Odv origin = null;
			
			for(int i = 0; i<interchangeLayer.getPoints().size();i++) {
				double[] coords = ((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointCoords();
				
				// origin
				if(((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointTags().contains("TAG_ORIGIN")) {
					origin = new Odv(coords[0],coords[1]);
					originRP = new RoutePoint(coords[0],coords[1]);
				}
				// destination
				else if(((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointTags().contains("TAG_DESTINATION")) {
					destinationRP = new RoutePoint(coords[0],coords[1]);
				}
				// via
				else {
					RoutePoint via = new RoutePoint(coords[0],coords[1]);
					vias.add(via);
				}
			}
			
			PartialTrip parTrip = new PartialTrip();
			parTrip.setOrigin(origin);
			Route route = new Route();
			if(originRP!=null) route.addPoint(originRP);
			for(RoutePoint rp: vias)
				route.addPoint(rp);
			if(destinationRP!=null) route.addPoint(destinationRP);
			
			parTrip.setRoute(route);
			
			fakeCP.addPartialTrip(parTrip);
			
			zoomToCyclePath(fakeCP, minZoomlevel);
		}
	}

	
	public void zoomToRoute(RoutePoint routePoint) {
		// Zooms to the single route point's x and y.
		mapView.zoomToPoint(routePoint.x,routePoint.y);
	}
	
	
	/**
	 * onClicked fires on map-view clicks through the listener set in initMap.
	 */
	public interface CycleMapListener {
		public void onClicked();
		public void onTooltipClicked(Tooltip tooltip);		
	}


}
