/*
 * Hosts a map tab that draws an OpenGL map and can also hold a network-plan view, routing zoom,
 * key and touch input to whichever view the state string selects. When the tab is created, the
 * code gets the map configuration from a global cache or builds it, then creates the GL view, the
 * route and interchange layers and a sprite renderer. It then shows the GL view in the map frame
 * and adds the zoom controls on top. Trips are drawn by clearing both layers and adding each leg's
 * path and stop markers. The input handlers all read the state field, so switchToMapView must run
 * before any of them.
 */
package com.ixvatro.template.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map.layer.ILayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.mapGL.GLSprite;
import com.ixvatro.common.mapGL.Grid;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.common.mapGL.TileGLRenderer;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapGL extends TabableActivity implements TooltipListener
	{
	private static final int MENU_ZOOMIN_ID = 1;
	private static final int MENU_ZOOMOUT_ID = 2;
	private static final int MENU_SATELLITE_ID = 3;
	/**
	 * The handlers test prefixes: both "Map.Map..." states send input to mapView, and
	 * "Map.NetworkPlan" sends it to networkPlan.
	 */
	private static final String STATE_MAP_SATELLITE = "Map.Map.Satellite";
	private static final String STATE_MAP_MAP = "Map.Map.Normal";
	private static final String STATE_NETWORK_PLAN = "Map.NetworkPlan";

	private ImageButton zoomIn;
	private ImageButton zoomOut;
	private ImageButton myLocation;
	private ImageButton moreButton;

	private LinearLayout rootView;
	private RelativeLayout mapFrame;

	private MapGLView mapView = null;
	private MapView networkPlan;

	private PointLayer interchangeLayer;
	private LineLayer routeLayer;
	private PointLayer networkPlanStationsLayer;
	private SurroundingPointsLayer surroundingsLayer;

	private ILayer networkPlanLayer;

	/**
	 * Holds one of the STATE_ constants. It stays null until switchToMapView sets it.
	 */
	private String state;

	private GestureDetector gestureDetector;

	private MdvTabActivity mainActivity;

	/**
	 * Each entry in "stations" is an array [id, name, bounds], where bounds holds four ints. The
	 * stop goes at the centre of that box, is hidden, and is tagged with the map name NETWORK. A
	 * JSONException ends the loop, and stations added before it stay in the layer.
	 */
	protected void addNetworkToPointLayer(JSONObject layerJSON, PointLayer layer)
		{
		try
			{
			JSONArray stations = layerJSON.getJSONArray("stations");
			for (int i = 0; i < stations.length(); ++i)
				{
				JSONArray station = stations.getJSONArray(i);
				Odv odv = new Odv();
				odv.setType(Odv.TYPE_ODV_ANY_STOP);
				odv.setID(station.getString(0));
				odv.setName(station.getString(1));
				// the coords are an array of 4 items
				JSONArray bounds = station.getJSONArray(2);
				int x1, y1, x2, y2;
				x1 = bounds.getInt(0);
				y1 = bounds.getInt(1);
				x2 = bounds.getInt(2);
				y2 = bounds.getInt(3);
				// Integer division rounds toward x1, so bounds 100..111 give x = 100 + 11/2 = 105.
				int x = x1 + ((x2 - x1) / 2);
				int y = y1 + ((y2 - y1) / 2);
				odv.setCoords(x, y);
				odv.setMapName("NETWORK");
				odv.setVisible(false);
				layer.addPoint(odv);
				}
			}
		catch (JSONException e)
			{
			e.printStackTrace();
			}

		}

	/**
	 * Draws every leg's route in cyan and marks each leg's origin as an interchange. The first
	 * origin gets the "origin" icon and later ones get "mot" plus the transport mode number, such
	 * as "mot5". Only the last leg's destination is added, so consecutive legs don't place
	 * duplicate markers at their shared stops.
	 */
	protected void addTrip(Trip trip)
		{
		for (int i = 0; i < trip.getPartialTripCount(); ++i)
			{
			PartialTrip pt = trip.getPartialTrip(i);
			routeLayer.addPath(pt.getRoute(), Color.CYAN, false);
			if (i == 0)
				pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "origin"));
			else
				pt.getOrigin().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "mot" + pt.getMot()));
			String description = "";
			// Modes below 96 count as vehicle legs: departure time, enter action, line name and
			// direction. Modes 99 and 100 count as walking. Any other mode leaves the description
			// empty.
			if (pt.getMot() < 96)
				{
				description += DateTimeHelper.getTimeString(pt.getDepartureStamp(), mainActivity.getString(R.string.timeformat));
				description += " ";
				description += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
				description += " ";
				description += pt.getLineName();
				description += " " + pt.getTowardsText();
				}
			if (pt.getMot() == 99 || pt.getMot() == 100)
				{
				description += I18n.get("TripAction." + TripEvent.Action.WALK);
				description += " ";
				description += pt.getDestination().getName();
				}
			pt.getOrigin().setDescription(description);
			interchangeLayer.addPoint(pt.getOrigin(), true);
			if (i == trip.getPartialTripCount() - 1)
				{
				pt.getDestination().setIcon(ImageHelper.getBitmap(mainActivity.getApplicationContext(), "destination"));
				interchangeLayer.addPoint(pt.getDestination());
				}
			}
		}

	/**
	 * Needs mapView to exist already, so it must follow initMapGL. The viewport comes only from
	 * AppConfig.
	 */
	protected void initMap(Intent intent)
		{
		int x = AppConfig.getInstance().Map_InitX;
		int y = AppConfig.getInstance().Map_InitY;
		int zoomlevel = AppConfig.getInstance().Map_InitZoomlevel;
		mapView.setViewport(x, y, zoomlevel);
		}

	/**
	 * Must run after switchToMapView, because that call clears mapFrame and would remove the
	 * controls. The button lookups search mapFrame, which now contains the inflated controls.
	 */
	protected void initMapControls()
		{
		LinearLayout mapControls = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.map_controls, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapFrame.addView(mapControls, params);

		zoomIn = (ImageButton) mapFrame.findViewById(R.id.zoom_in_button);
		zoomIn.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// Only the NetworkPlan state reaches networkPlan. Any other state does nothing on
				// click.
				if (state.startsWith("Map.Map"))
					mapView.zoomIn();
				else if (state.endsWith("Map.NetworkPlan")) networkPlan.zoomIn();
				}
			});

		zoomOut = (ImageButton) mapFrame.findViewById(R.id.zoom_out_button);
		zoomOut.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				if (state.startsWith("Map.Map"))
					mapView.zoomOut();
				else if (state.endsWith("Map.NetworkPlan")) networkPlan.zoomOut();
				}
			});

		TextView mapCopyright = (TextView) mapFrame.findViewById(R.id.map_copyright);
		if (mapCopyright != null)
			{
			String c = AppConfig.getInstance().Map_Copyright;
			mapCopyright.setText(c);
			}
		}
	/**
	 * Reuses the configuration cached under "Map.Layer1.Config" when there is one. Otherwise it
	 * builds one from the configured file with a callback that only logs. startLoading runs in
	 * both cases, before any view or layer receives the configuration.
	 */
	protected void initMapGL()
		{
		// Configuration file for embedded Map: tiles, projection, ...
		MapConfiguration mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Layer1.Config");
		if (mapConfig == null) // mapConfig not loaded previously?
			{
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			mapConfig = new MapConfiguration(configFile, new Runnable()
				{
				public void run()
					{
					Log.d("MapConfig", "MapConfig finished loading.");
					}
				});
			}
		mapConfig.startLoading(mainActivity.getApplicationContext());

		// The view and both layers share one configuration object and the main activity as
		// context.
		mapView = new MapGLView(mainActivity, mapConfig);
		routeLayer = new LineLayer(mainActivity, mapConfig);
		interchangeLayer = new PointLayer(mainActivity, mapConfig, R.style.TooltipView, true);
		TileGLRenderer spriteRenderer = new TileGLRenderer(mainActivity);
		
		// todo - implement Grid and sprite list for render
		Grid tileGrid = new Grid(2, 2, false);
		tileGrid.set(0, 0, 0, 0, 0, 0, 1, null);
		tileGrid.set(1, 0, 256, 0, 0, 1, 1, null);
		tileGrid.set(0, 1, 0, 256, 0, 0, 0, null);
		tileGrid.set(1, 1, 256, 256, 0, 1, 0, null);
		ArrayList<GLSprite> tiles = new ArrayList<GLSprite>();

		// The renderer gets the sprite list by reference and is then attached to the GL view.
		spriteRenderer.setSprites(tiles);
		spriteRenderer.setVertMode(true, true);
		mapView.setRenderer(spriteRenderer);
		}

	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);		
		}

	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState)
		{
		// mainActivity must be set first, because initMapGL and every layer use it as their
		// context.
		this.mainActivity = mainActivity;
		rootView = (LinearLayout) root;
		rootView.setPadding(0, 0, 0, 0);
		// mapFrame is looked up only when it is still null, so later calls keep the first frame.
		if (mapFrame == null) mapFrame = (RelativeLayout) rootView.findViewById(R.id.map_frame);

		// The order matters: the GL view must exist before switchToMapView adds it, and controls
		// added earlier would be cleared.
		initMapGL();
		switchToMapView();
		initMapControls();

		setCreated(true);
		}

	public boolean onCreateOptionsMenu(Menu pMenu)
		{
		return true;
		}

	/**
	 * Passes the key to the view for the current state. A null state or any exception raised by
	 * the view is logged and reported as unhandled (false).
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		boolean isHandled = false;
		if (isHandled == false)
			{
			try
				{
				if (state.startsWith("Map.Map"))
					isHandled = mapView.onKeyDown(keyCode, event);
				else if (state.startsWith("Map.NetworkPlan"))
					isHandled = networkPlan.onKeyDown(keyCode, event);
				}
			catch (Exception ex)
				{
				Log.e("Map", "Exception onKeyDown(): " + ex.toString());
				}
			}
		return isHandled;
		}

	public boolean onKeyUp(int keyCode, KeyEvent event)
		{
		return super.onKeyUp(keyCode, event);
		}

	/**
	 * The zoom items act on mapView whatever the state. Unknown IDs return false so other handlers
	 * can take them.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = true;
		switch (item.getItemId())
			{
			case MENU_ZOOMIN_ID:
				{
				mapView.zoomIn();
				break;
				}
			case MENU_ZOOMOUT_ID:
				{
				mapView.zoomOut();
				break;
				}
			case MENU_SATELLITE_ID:
				{
				break;
				}
			default:
				handled = false;
			}
		return handled;
		}

	@Override
	public void onPause()
		{
		super.onPause();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		}

	/**
	 * Stores the clicked stop under "SelectedOdv" before asking the main activity for dialog 4, so
	 * the value is already there when that dialog reads global data.
	 */
	public void onTooltipClicked(Tooltip source)
		{
		Log.d("Map", source.getOdv().getName() + " was clicked!");
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
		mainActivity.showDialog(4);
		}

	public void onTooltipOpened(Tooltip source)
		{

		}

	/**
	 * The result comes from super or from the gesture detector, never from the views. In map mode,
	 * mapView gets the event only when the detector is null or declines it.
	 */
	public boolean onTouchEvent(MotionEvent event)
		{
		boolean isHandled = false;
		isHandled = super.onTouchEvent(event);

		if (state.startsWith("Map.Map") && gestureDetector != null && gestureDetector.onTouchEvent(event) == true)
			{
			isHandled = true;
			}
		else if (state.startsWith("Map.Map"))
			{
			mapView.onTouchEvent(event);
			}
		else if (state.startsWith("Map.NetworkPlan")) networkPlan.onTouchEvent(event);

		return isHandled;
		}

	protected void setTrip(Trip trip)
		{
		// Both layers are emptied so that only the new trip's path and markers remain.
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		addTrip(trip);
		}

	protected void showMapOptionsDialog()
		{
		final CharSequence[] items =
			{ "Red", "Green", "Blue" };

		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(I18n.get("MapOptions"));
		builder.setItems(items, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int item)
				{
				}
			});

		builder.create();
		}

	protected void switchToMapView()
		{
		// StateManager is notified of the same state string that the input handlers test.
		state = STATE_MAP_MAP;
		StateManager.getInstance().changeToState(state);
		// Any network plan is told to free its memory, since it leaves the frame.
		if (networkPlan != null) networkPlan.freeMemory();

		// Clearing the frame also removes the controls, so callers re-add them afterwards, as
		// onCreateAsTab does.
		mapFrame.removeAllViews();
		mapFrame.addView(mapView);
		}
	}
