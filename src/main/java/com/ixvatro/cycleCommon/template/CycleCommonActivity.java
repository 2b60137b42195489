package com.ixvatro.cycleCommon.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.NoiseMaker;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.DownloadButton;
import com.ixvatro.cycleCommon.ui.dialogs.ElevationProfileDialog;
import com.ixvatro.cycleCommon.ui.dialogs.ElevationProfileImageDialog;
import com.ixvatro.cycleCommon.ui.dialogs.OdvInnInstanceQuickActionsDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for every activity. Provides methods and routines used by the different activities in this app. 
 * 
 */
public abstract class CycleCommonActivity extends Activity {
	public static int displayWidth;
	public static int displayHeight;
	
	protected static final String LOG_TAG = "CycleCommonActivity";
	private static final int TTS_CHECK_CODE = 42;
	protected static final int DIALOG_ID_SAVE_CYCLE_PATH = 100;
	protected static final int DIALOG_ID_MAPCONFIG_CHANGED = 101;
	protected static final int DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS = 102;
	
	protected final static int MENU_ITEM_INFO_PAGE = 1;
	
	protected CoordinateTransformer coordinateTransformer;
	protected CycleMapController cycleMapController;
	protected CycleMap cycleMap;
	protected ElevationProfileDialog elevationProfileDialog;
	protected RoutingController routingController;
	protected TooltipItemClickListener mapOnTooltipClickedListener;
	
	public List<Odv> controlList;
	Dialog odvDialog;
	
	// the timestamp, at which the selected itinerary tooltip has been clicked.
	protected long tooltipShownTimestamp = -1;
	
	/**
	 * the timestamp, when this activity's UI was rendered
	 */
	protected long activityResumeTimestamp;
	private TextToSpeechEngine ttsEngine;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Below API level 8 the volume keys control the notification stream. From level 8 on they
		// control the music stream.
		if(Build.VERSION.SDK_INT < 8){
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		}else{
			// API level >=8
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		
		
		// The window feature has to be requested before any content view is set, so subclasses
		// call setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}
	
	/**
	 * initializes the map context menu
	 * 
	 * @param cycleMap
	 */
	protected void initMapContextMenu(CycleMap cycleMap) {
		List<TooltipItem> mapContextMenu = new ArrayList<TooltipItem>();
		mapContextMenu.add(new TooltipItem(getString(R.string.as_origin)));
		mapContextMenu.add(new TooltipItem(getString(R.string.as_via)));
		mapContextMenu.add(new TooltipItem(getString(R.string.as_destination)));
		
		cycleMap.setMapActionListener(new MapSurfaceView.MapActionListener() {
			
			@Override
			public void onZoomlevelChanged(MapSurfaceView instance, int newZoomLevel) {
				
			}
			
			@Override
			public boolean onContextMenuShown(MapSurfaceView instance, Odv atCoordinate, double touchX, double touchY) {
				// Returning true marks the long press as handled. The point is verified by the
				// stop finder before the dialog appears.
				showRoutingDialog(atCoordinate, true);
				return true;
			}


			@Override
			public void onAvailableLevelsUpdated(MapSurfaceView cycleMap, ArrayList<Integer> levels) {
				
			}
		});
		
		cycleMap.setContextMenuItems(mapContextMenu, mapOnTooltipClickedListener);
		
		cycleMap.setTooltipItems(null, new TooltipItemClickListener() {
			
			@Override
			public void onTooltipClicked(Tooltip source) {
				// Recorded with elapsedRealtime, which does not jump when the wall clock changes.
				tooltipShownTimestamp = SystemClock.elapsedRealtime();
				Odv odv = source.getOdv();
				// Cycle friendly inns open their own quick actions dialog instead of the routing
				// dialog.
				if(CycleFriendlyInn.isCycleFriendlyInn(odv)){
					try {
						OdvInnInstanceQuickActionsDialog dlg = new OdvInnInstanceQuickActionsDialog(CycleCommonActivity.this);
						dlg.show(odv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					showRoutingDialog(odv, false);
				}
			}

			@Override
			public void onTooltipItemClicked(Tooltip tooltip, TooltipItem tooltipItem, int tooltipItemIndex) {
			}

			@Override
			public void onTooltipOpened(Tooltip source) {
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(((CycleCommonApp)getApplication()).showInfoPageContextMenuEntry()){
			MenuItem info = menu.add(Menu.NONE, MENU_ITEM_INFO_PAGE, Menu.NONE, R.string.information);
			
			// getIdentifier returns 0 when the package has no drawable of that name. In that case
			// the platform icon is used instead.
			int resId = getResources().getIdentifier("ic_menu_info_details", "drawable", this.getPackageName());
			if(resId > 0){
				info.setIcon(resId);
			}else{
				info.setIcon(android.R.drawable.ic_menu_info_details);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Opens the info page and still passes the item to the superclass.
		if (item.getItemId() == MENU_ITEM_INFO_PAGE) { 
			Intent i = new Intent(getApplicationContext(), InfoPage.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Adds the {@link HermesListener} to the application-wide Hermes.
	 * 
	 * @param listener
	 */
	public void addHermesListener(HermesListener listener) {
		getCycleCommonApp().addHermesListener(listener);
	}
	
	/**
	 * Removes the {@link HermesListener} from the application-wide Hermes.
	 *
	 * @param listener
	 */
	public void removeHermesListener(HermesListener listener) {
		getCycleCommonApp().removeHermesListener(listener);
	}
	
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_MAPCONFIG_CHANGED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information);
			builder.setMessage(R.string.changed_mapconfig);
			
			builder.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Now" re-enqueues the downloads with immediatelly=true, and "later" passes
					// false. In both cases the caches are still cleared right away.
					redownloadCyclePaths(true);
				}
			});
			
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					redownloadCyclePaths(false);
				}
			});
			
			dialog = builder.create();
			break;
		case DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setTitle(R.string.please_wait);
			progress.setMessage(getString(R.string.please_wait));
			progress.setIndeterminate(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Starts a thread, that deletes all cycle paths extents and ordinary CyclePath (saved) data. 
	 * Each CyclePath is enqueued for re-download.
	 * 
	 */
	protected void redownloadCyclePaths(final boolean immediatelly) {
		// The progress dialog is shown before the background work starts and is dismissed in
		// onPostExecute on the UI thread.
		showDialog(DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS);
		
		if (getApplication() instanceof CycleCommonApp) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					final CycleCommonApp app = (CycleCommonApp)getApplication();
					
					// CyclePath extents need to be removed. 
					app.getDBHelper().updateAllSavedCyclepathsToPartialStoredState();
					
					// map, unscaled
					ICache cache = ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("map", true));
					cache.clear();
					// map, scaled
					ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("map", false)).clear();
					// sat, unscaled
					ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("sat", true)).clear();
					// sat, scaled
					ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("sat", false)).clear();
					// hyb, unscaled
					ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("hyb", true)).clear();
					// hyb, scaled
					ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("hyb", false)).clear();
					
					// re-register all cyclepaths
					List<CyclePath> cps = app.getDBHelper().getSavedCyclePathsAsList();
					// Each saved path's running download is cancelled, and the new download is
					// enqueued only in onFinished. This keeps the old and new downloads of the
					// same path from overlapping.
					for (final CyclePath cp : cps) {
						// remove the current download and add a new download.
						app.cancelDownload(cp, new IGenericProgressListener() {
							
							@Override
							public void onProgress(long percent, long total) { }
							
							@Override
							public void onStarted() { }
							
							@Override
							public void onFinished(boolean success, String message) {
								// just start a new download, if this one is finished
								app.enqueueDownload(cp, immediatelly);
							}
						});
					}
					
					// Clearing the changed configs stops onResume from showing the map config
					// dialog again.
					app.clearChangedMapConfigs();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					dismissDialog(DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS);
				}
			};
			
			task.execute();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * restores the given values on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Clears the shared action bar so each resumed activity can fill in its own actions.
		getActionBarController().clear();

		// Measured with elapsedRealtime, like tooltipShownTimestamp, so the two values can be
		// compared.
		activityResumeTimestamp = SystemClock.elapsedRealtime();
		
		// retrieve the display width and height
		Display display = getWindowManager().getDefaultDisplay(); 
		// These static fields are shared by all activities and are refreshed on every resume.
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		
		if(getApplication() instanceof CycleCommonApp) {
			CycleCommonApp app = (CycleCommonApp) getApplication();
		
			// Any pending map config change asks the user whether to re-download now or later.
			if(app.getChangedMapConfigs() != null && app.getChangedMapConfigs().size() > 0) {
				showDialog(DIALOG_ID_MAPCONFIG_CHANGED);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// interrupting
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Hook for subclasses, called when a recalculation has been interrupted. Does nothing by default.
	 */
	protected void recalculationInterrupted() {
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// TTS
	/////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the TTS data check is handled here. Other request codes go to the
		// superclass.
		if(requestCode == TTS_CHECK_CODE) {
			checkTTSReturnCode(resultCode);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void checkTTSAvailability() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	protected void checkTTSReturnCode(int resultCode) {
		// The engine is created only when the voice data check passes. Other result codes are
		// ignored.
		if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			// get the source language from the client resources (according to the client)
			String language = getString(R.string.client_language);
			// set it to english, if it is null
			if(language == null){
				language = "en";
			}
			
			// The engine and its NoiseMaker are created once. Later passing checks do not register
			// another listener.
			if(ttsEngine == null) {
				try {
					// The exception is caught here, so a failing engine leaves ttsEngine null and
					// registers no NoiseMaker.
					ttsEngine = new TextToSpeechEngine(CycleCommonActivity.this.getApplicationContext(), language, "de");
					// launch the NoiseMaker, when the user has actively visited this activity
					NoiseMaker noiseMaker = new NoiseMaker(CycleCommonActivity.this.getApplicationContext(), ttsEngine);
					noiseMaker.setSpeakWelcomeMessage(true);
					addHermesListener(noiseMaker);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shuts down the TTS engine, if it exists, and turns off the application's Hermes.
	 */
	public void hermesTurnedOff() {
		// The engine is shut down but not set to null, so a later check will not create it again.
		if(ttsEngine != null) {
			ttsEngine.shutdown();
		}
		
		((CycleCommonApp) getApplication()).turnHermesOff();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// spatial datahandling
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * converts the given odv to WGS84 coordinates, formatted as degrees, minutes and seconds
	 * 
	 * @param odv
	 * @return
	 */
	public String convertToWGSCoordinates(Odv odv) {
		// The transformer is created on first use and reused for later conversions.
		if(coordinateTransformer == null) {
			coordinateTransformer = new CoordinateTransformer(AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
		}
		
		Coordinate mCoord = coordinateTransformer.transformCoordinate(new Coordinate(odv.getCoordX(), odv.getCoordY()));
		
		// The integer part gives degrees and the fractions are scaled by 60 twice. For example,
		// 48.1374 gives d=48, m=8.244, m2=8, s=14.64, which is formatted as "14.6".
		int d = (int)mCoord.getY();
		double m = (mCoord.getY() - d) * 60;
		int m2 = (int)m;
		double s = (m - m2) * 60;
		// The Y value of the transformed coordinate is written with "N" and the X value with the
		// localized East suffix. The result reads "d° m' s" N d° m' s" E".
		String longitude = d+"° "+m2+"' "+new DecimalFormat("##.#").format(s) + "\" N";
		
		d = (int)mCoord.getX();
		m = (mCoord.getX() - d) * 60;
		m2 = (int)m;
		s = (m - m2) * 60;
		String latitude = d+"° "+m2+"' "+new DecimalFormat("##.#").format(s) + "\" " + getResources().getString(R.string.East);
		
		return longitude + " " + latitude;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// itinerary importing
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Adds the defining character to every via point. First in the from, last in the to
	 *  
	 * @param cp the {@link CyclePath} whose points shall get prefixed with a '$' at a {@link PartialTrip}'s origin and destination {@link Odv} if the points are marked via
	 */
	public void addDefiningCharacterToVia(CyclePath cp){
		List<PartialTrip> partialTrips = cp.getPartialTrips();
		String add;
		List<String> tags;
		// Both the origin and the destination of every partial trip are checked, so a via that
		// ends one trip and starts the next is prefixed in both.
		for(PartialTrip pt : partialTrips){
			tags = pt.getOrigin().getTags();
			if(tags != null && tags.size() > 0){
				// Only the first tag decides whether a point is a via. Matching points get '$' in
				// front of their place name.
				if(tags.get(0).equals("TAG_VIA")){
					add = pt.getOrigin().getPlaceName();
					if(add == null || !add.startsWith("$")){
						pt.getOrigin().setPlaceName("$" + add);
					}
				}
			}
			
			tags = pt.getDestination().getTags();
			if(tags != null && tags.size() > 0){
				if(tags.get(0).equals("TAG_VIA")){
					add = pt.getDestination().getPlaceName();
					if(add == null || !add.startsWith("$")){
						pt.getDestination().setPlaceName("$" + add);
					}
				}
			}
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	// download button
	/////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Generates the download action bar button for the given {@link CyclePath}
	 * 
	 * @return
	 */
	protected android.widget.Button generateDownloadActionbarButton(final CyclePath selectedCyclePath, final CustomPopupWindow parent) {
		final DownloadButton saveButton = new DownloadButton(this);
		saveButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
		// coloring
		saveButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
		// click action
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// add definingCharacter to via points
				addDefiningCharacterToVia(selectedCyclePath);
				saveButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
				saveButton.clicked();
				
				if(parent != null){
					parent.dismiss();
				}
			}
		});

		return saveButton;
	}

	/////////////////////////////////////////////////////////////////////////////
	// save an itinerary
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * start the execution of the {@link CyclePathSaver} used to save the selected itinerary on the client
	 * 
	 * @param saveNow
	 *            true, if the {@link CyclePath} must be saved now, false otherwise
	 * @see CyclePathSaver
	 */
	@SuppressWarnings("unchecked")
	protected void saveCyclePath(boolean saveNow) {
		// Saves the path currently selected in the application, not one passed in by the caller.
		CyclePath selected = getCycleCommonApp().getSelectedPath();
		new CyclePathSaver(getCycleCommonApp(), saveNow).execute(selected);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// actionbar
	/////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the application-wide {@link ActionBarController}, creating it when this activity is hosted by the {@link MainScreen}.
	 *      
	 * @return
	 */
	public ActionBarController getActionBarController(){
		// The controller is created only when this activity is hosted in MainScreen, and then it
		// is kept in the application. Otherwise whatever the application already holds is
		// returned, which may be null.
		if(getParent() != null && getParent() instanceof MainScreen){
			if(getCycleCommonApp().getActionbarController() == null){
				View parent = getParent().findViewById(R.id.main_root);
				ActionBarController actionbarController = new ActionBarController(parent, R.id.action_bar_icon, -1, R.id.action_bar_action_container);
				getCycleCommonApp().setActionBarController(actionbarController);
			}
		}
		return getCycleCommonApp().getActionbarController();
	}

	protected Button generateMapActionbarButton(View.OnClickListener listener) {
		Button mapButton = new Button(getApplicationContext());
		mapButton.setText(R.string.map);
		mapButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
		mapButton.setOnClickListener(listener);
		return mapButton;
	}

	/**
	 * returns the application as a {@link CycleCommonApp}
	 * 
	 * @return
	 */
	public CycleCommonApp getCycleCommonApp() {
		return (CycleCommonApp) getApplication();
	}

	protected Button generateElevationProfileButton(final CyclePath selectedCyclePath, final CustomPopupWindow parent) {
		Button elevationButton = null;
		// Returns null when elevation profiles are turned off in the config, so callers must check
		// the result.
		if (AppConfig.getInstance().Actionbar_SupportsElevationProfile) {
			// add the action bar elevation profile button
			elevationButton = new Button(getApplicationContext());
			elevationButton.setText(R.string.elevation_profile);
			elevationButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (parent != null) {
						parent.dismiss();
					}
					
					// The image dialog is used when an image base URL is configured and either the
					// flag for inofficial paths is set or the path is official. Otherwise the
					// plain profile dialog is used.
					if (AppConfig.getInstance().CyclePaths_ElevationProfileImagesBaseUrl != null
							&& ((!AppConfig.getInstance().ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP && selectedCyclePath.isOfficialCyclePath())
							|| AppConfig.getInstance().ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP)) {
						elevationProfileDialog = new ElevationProfileImageDialog(CycleCommonActivity.this, selectedCyclePath);
					} else {
						elevationProfileDialog = new ElevationProfileDialog(CycleCommonActivity.this, selectedCyclePath);
					}
					elevationProfileDialog.show();
				}
			});
		}
		return elevationButton;
	}

	/**
	 * Displays a dialog containing a few options, when a POI has been clicked.
	 * 
	 * @param odv the odv that has been clicked on the map or maps search result
	 */
	protected void showRoutingDialog(final Odv odv, final boolean verifyOdv) {
		// The routing choice is tagged onto this copy, and the looked-up name is injected into it
		// too, so the Odv passed in keeps its original name and tags.
		final Odv storageOdv = odv.copy();
		// set the correct map name into the StopFinderRequest
		final String mapName = AppConfig.getInstance().Map_Name;

		StopFinderRequest nameVerifier = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), mapName, true, new IHttpListener() {

			@Override
			public void onResponseReceived(HttpRequest request) {
				// This callback runs on the HttpRequest's thread, so every UI change below is
				// posted with runOnUiThread.
				boolean error = false;
				StopFinderRequest stopFinderRequest = (StopFinderRequest)request;
				
				List<Odv> odvs;
				odvs = stopFinderRequest.getPossibleMatches();
				// null check + empty check
				if(odvs != null && !odvs.isEmpty()){
					// inject the name
					storageOdv.setName(odvs.get(0).getName());
					storageOdv.setPlaceName(odvs.get(0).getPlaceName());



					if(odvDialog != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								odvDialog.show();
							}
						});

						// A match without valid coordinates is treated as an error, even though
						// the name was already injected.
						if (odvs.get(0).hasValidCoordinates()){
							final TextView tv = (TextView)odvDialog.findViewById(R.id.title);
							
							if(tv != null){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tv.setText(storageOdv.getFullName());
									}
								});
							}
						} else {
							error = true;
						}


					}
				} else {
					error = true;
				}

				if (error) {

					if(odvDialog != null){
						odvDialog.dismiss();
					}

					// has to be run on the UI thread, as we are in an callback from the HttpRequest's thread. 
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CycleCommonActivity.this, getResources().getString(R.string.invalid_point), Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onAborted(HttpRequest request) {
			}
		});

		// With verification, the dialog is shown only from the stop finder callback, and only if a
		// match was found. Without it, the dialog is shown at once below.
		// This call assigns odvDialog, so it has to run before the direct show() below. The stop
		// finder callback also reads that field.
		createOdvOptionsDialog(odv, storageOdv);
		if (verifyOdv) {
			nameVerifier.start();
		}
		if (!verifyOdv) {
			odvDialog.show();
		}
	}

	protected void createOdvOptionsDialog(final Odv odv, final Odv storageOdv) {

		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);

		// set the proper title
		builder.setTitle(odv.getName());

		if(AppConfig.getInstance().Routing_RoutingDialog_ShowCoordinates){
			builder.setSubTitle(convertToWGSCoordinates(odv));
		}

		TextView tv = new TextView(getApplicationContext());
		// The letters A, B and C stand in for the origin, via and destination icons when icons are
		// turned off.
		if(AppConfig.getInstance().Routing_RoutingDialog_DontUseIcons){
			tv.setText(" A    " + getString(R.string.as_origin));
			builder.addListItem(tv, true);

			if(AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
				TextView tv1 = new TextView(getApplicationContext());
				tv1.setText(" B    " + getString(R.string.as_via));
				builder.addListItem(tv1,true);

				TextView tv2 = new TextView(getApplicationContext());
				tv2.setText(" C    " + getString(R.string.as_destination));
				builder.addListItem(tv2, true);
			}else{
				tv = new TextView(getApplicationContext());
				tv.setText(" B    " + getString(R.string.as_destination));
				builder.addListItem(tv, true);
			}
		}else{
			tv.setText(R.string.as_origin);
			builder.addListItem(tv, R.drawable.origin, true, true);

			// UseVia mechanics
			if(AppConfig.getInstance().Routing_RoutingDialog_UseVia){
				TextView tv1 = new TextView(getApplicationContext());
				tv1.setText(R.string.as_via);
				builder.addListItem(tv1, R.drawable.via, true, true);
			}

			TextView tv1 = new TextView(getApplicationContext());
			tv1.setText(R.string.as_destination);
			builder.addListItem(tv1, R.drawable.destination, true, true);
		}

		// This item is added after origin/via/destination, so it takes the next index, which is 2
		// without via.
		if(AppConfig.getInstance().Odv_ShowPoiLinksInDescription && odv.getAttributes().containsKey("POI_LINK")) {
			TextView tv1 = new TextView(getApplicationContext());
			// Only the text before the first '$' is shown as the list item's label.
			String[] parts = ((String) odv.getAttributes().get("POI_LINK")).split("\\$");
			tv1.setText(parts[0]);
			builder.addListItem(tv1, 0, true, true);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The indexes follow the order in which createOdvOptionsDialog added the items.
				// With via: 0 origin, 1 via, 2 destination. Without via: 0 origin, 1 destination,
				// 2 the POI link item, if present.
				if(which==0){
					// The tag chosen here is what addDefiningCharacterToVia later inspects, using
					// the first tag only.
					storageOdv.addTag("TAG_ORIGIN");
				}else if(which==1 && AppConfig.getInstance().Routing_RoutingDialog_UseVia){
					// UseVia mechanics
					storageOdv.addTag("TAG_VIA");
				}else if(which==1 && !AppConfig.getInstance().Routing_RoutingDialog_UseVia){
					// no UseVia mechanics
					storageOdv.addTag("TAG_DESTINATION");
				}else if(which==2 && AppConfig.getInstance().Routing_RoutingDialog_UseVia){
					// UseVia mechanics
					storageOdv.addTag("TAG_DESTINATION");
				}else if((which==2 || which==3) && AppConfig.getInstance().Odv_ShowPoiLinksInDescription){
					// open the POI link instead of using the POI for routing
					String[] parts = ((String) odv.getAttributes().get("POI_LINK")).split("\\$");
					String s;
					// "label$url" splits into {"label", "url"} and the URL part is opened. A value
					// without '$' yields one part, which serves as both label and URL.
					if(parts.length == 2) {
						s = parts[1];
					} else {
						s = parts[0];
					}
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(s));
					startActivity(intent);
					// Returns early so that following the POI link does not also start routing
					// with this point.
					return;
				}
				dialog.dismiss();
				actionAfterRoutingDialogSelected(storageOdv);
			}
		};

		builder.setOnClickListener(listener);
		odvDialog = builder.create();
	}

	protected void actionAfterRoutingDialogSelected(Odv storageOdv) {
		// The chosen point is handed to the routing tab through the global store under the key
		// "SelectedOdvFromMap". The intent action selects that tab.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdvFromMap", storageOdv);

		Intent intent = new Intent(getApplicationContext(), MainScreen.mainScreenInstanceClass);
		// change the current tab
		intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");

		startActivity(intent);
	}

}
