/*
 * Application-wide state for the cycle path app is set up once in onCreate: the log level from the
 * package's debuggable flag, profile preferences, external storage caches, a media mount receiver,
 * the cycle path database and updater, and three map configurations that load with callbacks. The
 * class also sits between the UI and two bound services. Download requests and download listeners
 * that arrive before the download service has connected are kept in waiting sets, and
 * onServiceConnected forwards them. HERMES listeners are remembered across on/off cycles so that
 * each new HermesControl gets them again. Map configuration changes are recorded by type, for the
 * UI to read and then clear.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.TabHost;

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesControl;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.hermes.NoiseMaker;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AndroidHelper;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.model.MapConfigListener;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloaderService;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageCache;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract, so only a concrete subclass can be instantiated; the public hooks near the end
 * (initTabbar, startTabIndex, createCyclePathPresenter and others) give defaults a subclass may
 * override.
 */
public abstract class CycleCommonApp extends Application {
	
	/**
	 * Preference key names shared with other classes; they are plain strings, so renaming one
	 * loses any value already stored under the old name.
	 */
	public static final String MY_PREFERENCE_KEY_ROTATION_ENABLED = "prefs_key_rotation_enabled";	
	public static final String MY_PREFERENCE_KEY_SHOW_DIALOG_SAVE_CYCLE_PATH = "dialog_save_cycle_path";
	public static final String MY_PREFERENCE_KEY_MAP_TYPE = "prefs_key_map_type";
	public static final String MY_PREFERENCE_KEY_STARTTAB = "prefs_key_app_starttab";
	public static final String MY_PREFERENCE_KEY_INTERCHANGE_DURATION = "prefs_key_interchange_duration";
	public static final String MY_PREFERENCE_KEY_BIG_BROTHER_MODE = "prefs_key_big_brother_mode";
	
	public static final String MY_PREFERENCE_KEY_AVERAGE_SPEED = "prefs_key_average_speed";
	public static final String MY_PREFERENCE_KEY_USE_BAYERNNETZ = "prefs_key_use_bayernnetz";
	public static final String MY_PREFERENCE_KEY_AVOID_CLIMBS = "prefs_key_avoid_climbs";
	
	/**
	 * Each HERMES KEY constant is followed by a VALUE constant holding its default as a string;
	 * for example, the off-track threshold defaults to "100".
	 */
	public static final String MY_PREFERENCES_KEY_HERMES_AUTOMATIC_WARNING_ENABLED = "prefs_key_hermes_automatic_warning_enabled";
	public static final String MY_PREFERENCES_VALUE_HERMES_AUTOMATIC_WARNING_ENABLED = "true";
	
	public static final String MY_PREFERENCES_KEY_HERMES_UPDATE_INTERVAL = "prefs_key_hermes_update_interval";
	public static final String MY_PREFERENCES_VALUE_HERMES_UPDATE_INTERVAL = "average";
	
	public static final String MY_PREFERENCES_KEY_HERMES_OFF_TRACK_THRESHOLD = "prefs_key_hermes_off_track_threshold";
	public static final String MY_PREFERENCES_VALUE_HERMES_OFF_TRACK_THRESHOLD = "100";
	
	public static final String MY_PREFERENCES_KEY_HERMES_AUTOMATIC_KEEPSCREENONOPTION_ENABLED = "prefs_key_hermes_automatic_keepscreenonoption_enabled";
	public static final String MY_PREFERENCES_VALUE_HERMES_AUTOMATIC_KEEPSCREENONOPTION_ENABLED = "true";
	
	public static final String STATE_PREFERENCE_USER_ID = "state_prefs_user_id";
	
	/**
	 * Absence of any value under this key is what marks a first start; initComponents reads it and
	 * then writes an empty string.
	 */
	private static final String STATE_PREFERENCE_APP_FIRST_START = "state_prefs_key_first_start";
	private static final String LOG_TAG="CycleCommonApp";
	
	public static final String INTENT_KEY_SHOW_DOWNLOAD_MANAGER = "showdownloadmanager";

	/**
	 * Static and mutable; onCreate sets it from the package's debuggable flag, so it reads false
	 * until the Application has been created.
	 */
	public static boolean DEBUGGING_MODE_ENABLED = false;

	protected CyclePathDBHelper dbHelper;
	protected CyclePathsUpdater cyclePathsUpdater;
	protected GPXManager gpxManager; 
	/**
	 * Mirrored into GlobalDataManager under "SelectedTrip" by setSelectedPath, so other components
	 * can read it without this object.
	 */
	private CyclePath selectedPath=null;
	
	/**
	 * Non-null exactly while warnings are on: turnHermesOn creates it, turnHermesOff nulls it, and
	 * isHermesRunning tests it.
	 */
	private HermesControl hermesControl = null;
	
	private boolean firstStartOfApp;
	
	/**
	 * Set when the HERMES service connects; it is also registered as a HERMES listener, so it
	 * receives events from the current HermesControl.
	 */
	protected CycleCommonHermesService  hermesService;
	
	/**
	 * Registered only when null, so repeated calls to initComponents do not register a second
	 * receiver.
	 */
	protected SDCardReceiverListener sdCardReceiver = null;
	
	/**
	 * Static so the static getMapConfig can reach them; initMapConfigs creates them, and
	 * getMapConfig replaces one when it is null or has no zoom levels.
	 */
	protected static MapConfiguration mapConfig;
	protected static MapConfiguration satMapConfig;
	protected static MapConfiguration hybridMapConfig;
	
	private ICache imagesCache;
	private ImageLoader imageLoader;
	
	/**
	 * Always "de" or "en" after initComponents; the database helper is built with it.
	 */
	private String contextLocale;
	
	/**
	 * Null until onServiceConnected delivers the binder, and null again after a disconnect or
	 * serviceStopped; while it is null, requests and listeners go to the waiting sets below.
	 */
	private CyclePathDownloaderService downloadService = null;
	/**
	 * Downloads requested before the service connected; created lazily, drained and reset to null
	 * in onServiceConnected, and guarded by the lock object on the next line in both places.
	 */
	private Set<CyclePathHolder> downloadsWaitingForService = null;
	private Object downloadsWaitingForServiceLockObject = new Object();
	/**
	 * Download listeners registered before the service connected; forwarded to the service and
	 * emptied in onServiceConnected.
	 */
	private Set<CyclePathDownloader.CyclePathDownloadListener> listenersWaitingForService = null;
	/**
	 * HERMES listeners kept across on/off cycles so turnHermesOn can attach them to each new
	 * HermesControl; addHermesListener creates it as a synchronized set.
	 */
	private Set<HermesListener> listenersWaitingForHERMES = null;
		
	/**
	 * Means a bind was requested, not that the connection has arrived; that is why
	 * addDownloadListener also checks downloadService.
	 */
	private boolean isServiceRunning;
	private boolean isHermesServiceRunning;
	
	public boolean isFirstStartOfApp() {
		return firstStartOfApp;
	}

	public ICache getImagesCache() {
		return imagesCache;
	}

	/**
	 * Elapsed realtime at onCreate, used only in the diagnostic text built by
	 * getActionbarController.
	 */
	private long createdTimestamp = 0;

	public CycleCommonApp() {
		super();
	}
	
	public boolean isServiceRunning() {
		return isServiceRunning;
	}

	/**
	 * Changes the flag without binding or unbinding; doBindService and doUnbindService decide
	 * solely from it whether to call the framework.
	 */
	public void setServiceRunning(boolean isServiceRunning) {
		this.isServiceRunning = isServiceRunning;
	}
	
	/**
	 * might be called several times
	 */
	public void doBindService()
	{
	    // The flag is set right after the bind is requested, before the connection callback
	    // arrives, so a second call made in the meantime does not bind twice.
	    if (!isServiceRunning)
	    {
		    Intent i = new Intent(this, CyclePathDownloaderService.class);
		    
	        // Bind will create a service if it does not already exist
	        bindService(i, connection, Context.BIND_AUTO_CREATE);
	        isServiceRunning = true;
	    }
	}

	/**
	 * might be called several times
	 */
	public void doUnbindService()
	{
	    // Clearing the flag lets a later doBindService bind again; downloadService is cleared only
	    // by the connection callback and by serviceStopped.
	    if (isServiceRunning)
	    {
	        // Detach our existing connection.
	        unbindService(connection);
	        isServiceRunning = false;
	    }
	}
	
	/**
	 * Same pattern as doBindService, but with its own flag and connection; turnHermesOn calls it
	 * after the HermesControl has been turned on.
	 */
	public void doBindHermesService()
	{
	    if (!isHermesServiceRunning)
	    {
		    Intent i = new Intent(this, CycleCommonHermesService.class);
		    
	        // Bind will create a service if it does not already exist
	        bindService(i, hermesConnection, Context.BIND_AUTO_CREATE);
	        isHermesServiceRunning = true;
	    }
	}

	
	public void doUnbindHermesService()
	{
	    if (isHermesServiceRunning)
	    {
	        // Detach our existing connection.
	        unbindService(hermesConnection);
	        isHermesServiceRunning = false;
	    }
	}
	
	
	/**
	 * The debug flag has to be known before the log level is chosen, and initComponents, which
	 * gives GlobalDataManager its context, runs before the map configurations start loading.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		createdTimestamp = SystemClock.elapsedRealtime();
		DEBUGGING_MODE_ENABLED = isDebugMode(this, this);
		
		// Debuggable builds log at level 1 and other builds at level 4.
		MDVLogger.LOG_LEVEL=4;
		if (DEBUGGING_MODE_ENABLED)
		{
			MDVLogger.LOG_LEVEL=1;
		}
		else
		{
			MDVLogger.LOG_LEVEL=4;
		}
				
		initComponents();
		initMapConfigs();
	}
	
	/**
	 * Plain list, notified from each map configuration's callback with the configuration and its
	 * type string; it has no duplicate check.
	 */
	private List<MapConfigListener> mapConfigListeners = new ArrayList<MapConfigListener>();
	
	/**
	 * Creates the map, satellite and hybrid configurations from their AppConfig URLs, each with a
	 * callback that MapConfiguration runs. Each callback records its type in changedMapConfigs
	 * when the configuration reports a change, then notifies every registered listener.
	 */
	private void initMapConfigs() {
		final String configURL = AppConfig.getInstance().Map_Layer1_ConfigFile;
		final String satMapConfigFile = AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile;
		final String hybridMapConfigFile = AppConfig.getInstance().Map_Hybrid_Layer1_ConfigFile;
		
		float tileScaleFactor = 1f;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screens above 300 dpi request tiles at double scale; for example, 320 dpi gives 2, while
		// 240 dpi keeps 1.
		if(metrics.densityDpi > 300)
			tileScaleFactor = 2f;
		
		mapConfig = new MapConfiguration(configURL, new Runnable() {
			@Override
			public void run() {
				// The type strings "map", "sat" and "hyb" are the same keys that getMapConfig
				// accepts.
				if (mapConfig.isHasChanged())
				{
					changedMapConfig("map");
				}
				
				for(MapConfigListener listener : mapConfigListeners)
				{
					listener.mapConfigUpdated(mapConfig, "map");
				}
			}
		});
		
		mapConfig.setTileScaleFactor(tileScaleFactor);
		
		if(!mapConfig.hasStartedLoading())
			mapConfig.startLoading(getApplicationContext());
		
		satMapConfig = new MapConfiguration(satMapConfigFile, new Runnable() {
			
			@Override
			public void run() {
				if (satMapConfig.isHasChanged())
				{
					changedMapConfig("sat");
				}
				
				for(MapConfigListener listener : mapConfigListeners)
				{
					listener.mapConfigUpdated(satMapConfig, "sat");
				}
			}
		});
		
		satMapConfig.setTileScaleFactor(tileScaleFactor);
		
		if(!satMapConfig.hasStartedLoading())
			satMapConfig.startLoading(getApplicationContext());
		
		hybridMapConfig = new MapConfiguration(hybridMapConfigFile, new Runnable() {

			@Override
			public void run() {
				if (hybridMapConfig.isHasChanged())
				{
					changedMapConfig("hyb");
				}
				
				for(MapConfigListener listener : mapConfigListeners)
				{
					listener.mapConfigUpdated(hybridMapConfig, "hyb");
				}
			}
		});
		
		hybridMapConfig.setTileScaleFactor(tileScaleFactor);
		if(!hybridMapConfig.hasStartedLoading())
			hybridMapConfig.startLoading(getApplicationContext());
	}
	
	/**
	 * Types whose configuration changed, in order of arrival and possibly repeated; the list is
	 * not synchronized, and clearChangedMapConfigs empties it.
	 */
	List<String> changedMapConfigs = new ArrayList<String>();
	
	protected void changedMapConfig(String type) {
		this.changedMapConfigs.add(type);
	}

	protected void initComponents() {
		
		GlobalDataManager.getInstance().setContext(getApplicationContext());
		
		// ImageHelper.PACKAGE and the I18n language are set on a background thread; PACKAGE is
		// also assigned synchronously further down, so code running before the task finishes still
		// sees it.
		AsyncTask<Void, Void, Void> task2 = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ImageHelper.PACKAGE = getPackageName();
				String language = getResources().getString(R.string.client_language);
				I18n.setLanguage(language);
				return null;
			}
		};
		
		//start initializing ImageHelper and I18n without blocking
		task2.execute();
		
		// Creates the profile singleton with the application context; every later call in this
		// class uses the no-argument getInstance, so this call must come first.
		ProfileManager.getInstance(getApplicationContext(), false);
		// First start is derived from the marker being absent; writing an empty string right after
		// makes every later start read non-null.
		firstStartOfApp = ProfileManager.getInstance().getAppPreference(STATE_PREFERENCE_APP_FIRST_START)==null;
		ProfileManager.getInstance().setAppPreference(STATE_PREFERENCE_APP_FIRST_START, "");
		if (ProfileManager.getInstance().getAppPreference("Efa.ActiveSystem.Key")==null) {
			ProfileManager.getInstance().setAppPreference("Efa.ActiveSystem.Key", "Efa1");
		}
		// Only while this key is still unset is the cache enabled and the files under the external
		// storage folder named after the package deleted, recursively through its subfolders.
		if (ProfileManager.getInstance().getAppPreference("AppCache.Enabled")==null) {
			ProfileManager.getInstance().setAppPreference("AppCache.Enabled", "true");
			File file = new File(Environment.getExternalStorageDirectory(), getPackageName());
			if (file.exists()){
				deleteFolderIncludingFiles(file);
			}
		}
		// The storage manager is initialised before the image cache is registered with it.
		ExternalStorageManager.getInstance().init(getApplicationContext());
		
		imagesCache = new ImageCache();
		ExternalStorageManager.getInstance().registerCache(imagesCache);
		imageLoader = new ImageLoader(getApplicationContext(), imagesCache);
		
		// Media mount broadcasts carry a file: URI, so the filter needs the "file" data scheme to
		// match them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		
		if (sdCardReceiver==null) {
			sdCardReceiver = new SDCardReceiverListener();
			registerReceiver(sdCardReceiver, filter);
		}
		
		ImageHelper.PACKAGE = getPackageName();
		String language = getResources().getString(R.string.client_language);
		
		// Any device language other than German, including an empty one, becomes "en"; for
		// example, "fr" gives "en", while "de" stays "de".
		contextLocale = getResources().getConfiguration().locale.getLanguage(); 
		if(contextLocale.length() == 0 || !contextLocale.equals("de"))
		{
			contextLocale = "en";
		}
		
		// The same helper is handed to ProfileManager and kept for the updater, the downloads and
		// the presenters.
		dbHelper = new CyclePathDBHelper(getApplicationContext(), CyclePathDBHelper.DB_VERSION,  contextLocale);
		ProfileManager.getInstance().setDbHelper(dbHelper);
		
		initCyclePathsUpdater();		
		
	}
	
	  /**
	   * Depth-first: it recurses into each subdirectory and deletes each regular file it meets.
	   */
	  private void deleteFolderIncludingFiles(File folder) {
		  for (File f : folder.listFiles()) {
			  if (f.isDirectory()) {
				  deleteFolderIncludingFiles(f);
			  } else {
				  f.delete();
			  }
		  }
	}

	/**
	 * The updater gets the installed version code and whether the current connection is not WiFi,
	 * then checks the changelog URL from AppConfig straight away.
	 */
	protected void initCyclePathsUpdater() {
		int versionCode = getVersionCode();
		cyclePathsUpdater = new CyclePathsUpdater(this, ProfileManager.getInstance(), dbHelper, versionCode, AndroidHelper.nonWIFIConnection(getApplicationContext()));
		cyclePathsUpdater.checkForUpdates(AppConfig.getInstance().CyclePaths_ChangelogUrl);
	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	protected int getVersionCode() {
		int versionCode = -1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Cancels the transfer in the service only if it is connected, but always runs a
	 * CyclePathRemover task for the path, which reports to the given listener.
	 */
	public void cancelDownload(CyclePath cp, IGenericProgressListener listener)
	{
		MDVLogger.d(LOG_TAG, "Cancelling download: " + cp.toString());
		if (downloadService != null)
		{
			downloadService.cancelDownload(cp);
		}
		
		CyclePathRemover cpr = new CyclePathRemover(dbHelper, listener, getApplicationContext());
		cpr.execute(cp);
	}

	/**
	 * With no connected service, the listener is told at once that the pause finished
	 * successfully. Otherwise the service pauses the path, and a successful pause unbinds the
	 * download service; in that branch the caller's listener is not passed on.
	 */
	public void pauseDownload(CyclePath cp, IGenericProgressListener listener) {
		MDVLogger.d(LOG_TAG, "Pausing download: " + cp.toString());
		
		if (downloadService==null)
		{
			if (listener != null)
			{
				listener.onFinished(true, null);
			}
		}
		
		else
		{
			downloadService.pauseDownload(cp, new IGenericProgressListener() {
					
					@Override
					public void onStarted() {
					}
					
					@Override
					public void onProgress(long progress, long total) {
					}
					
					@Override
					public void onFinished(boolean successful, String error) {
						if (successful)
						{
							doUnbindService();
						}
					}
				});
		}
	}
	
	/**
	 * Delegates with no map type list.
	 */
	public synchronized void enqueueDownload(CyclePath cp, boolean saveNow)
	{
		enqueueDownload(cp, saveNow, null);
	}
	
	/**
	 * Binds first so the service gets created. While the binder has not arrived, the request is
	 * parked as a CyclePathHolder and onServiceConnected forwards it. Holders compare by identity,
	 * so two requests for the same path are both kept and both forwarded.
	 */
	public synchronized void enqueueDownload(CyclePath cp, boolean saveNow, List<String> mapTypesToDownload)
	{
		doBindService();
		if (downloadService==null)
		{
			synchronized (downloadsWaitingForServiceLockObject) {
				if (downloadsWaitingForService == null)
				{
					downloadsWaitingForService = new HashSet<CyclePathHolder>();
				}
				CyclePathHolder holder = new CyclePathHolder();
				holder.cyclePath = cp;
				holder.saveNow = saveNow;
				downloadsWaitingForService.add(holder);
			}
		}
		else
		{
			downloadService.enqueueDownload(cp, saveNow);
		}
	}
	
	/**
	 * Resuming is a fresh enqueue with saveNow set to true.
	 */
	public void resumeDownload(CyclePath cp) {
		MDVLogger.d(LOG_TAG, "resuming download: " + cp.toString());
		enqueueDownload(cp, true);
	}
	
	public CyclePathDBHelper getDBHelper()
	{
		return dbHelper;
	}
	
	public CyclePath getSelectedPath()
	{
		return selectedPath;
	}
	
	public void setSelectedPath(CyclePath selectedPath)
	{
		this.selectedPath = selectedPath;
		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", selectedPath);
	}
	
	private ServiceConnection connection=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both fields means the next doBindService binds again and new requests wait
			// in the sets.
			downloadService = null;
			isServiceRunning = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to LocalBinder works because the binder is the local one returned by
			// CyclePathDownloaderService.
			downloadService =	(((CyclePathDownloaderService.LocalBinder)service).getService());
			
			// Draining under the same lock that enqueueDownload uses keeps a request from being
			// added while the set is iterated or reset to null.
			synchronized (downloadsWaitingForServiceLockObject)
			{
				if (downloadsWaitingForService!=null)
				{
					Iterator<CyclePathHolder> iter = downloadsWaitingForService.iterator();
					while (iter.hasNext())
					{
						CyclePathHolder holder = iter.next();
						downloadService.enqueueDownload(holder.cyclePath, holder.saveNow);
						iter.remove();
					}
					// Resetting to null lets enqueueDownload create a new set the next time
					// requests must wait.
					if (downloadsWaitingForService.isEmpty())
					{
						downloadsWaitingForService = null;
					}
				}
			}
			
			if (listenersWaitingForService!=null)
			{
				Iterator<CyclePathDownloader.CyclePathDownloadListener> iterator = listenersWaitingForService.iterator();
				while (iterator.hasNext())
				{
					CyclePathDownloader.CyclePathDownloadListener listener = iterator.next();
					downloadService.addListener(listener);
					iterator.remove();
				}
				if (listenersWaitingForService.isEmpty())
				{
					listenersWaitingForService = null;
				}
			}
		}
	};
	
	private ServiceConnection hermesConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service is detached from the HermesControl before its reference is dropped.
			removeHermesListener(hermesService);
			hermesService = null;
			isHermesServiceRunning = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			hermesService = (CycleCommonHermesService) ((HERMESService.LocalBinder) service).getService();
			
			// Passes the service the main screen class recorded in a static field of MainScreen.
			hermesService.setMainActivityClass(MainScreen.mainScreenInstanceClass, null );
			
			// addHermesListener also puts the service in the remembered set, and turnHermesOff
			// removes it from there again.
			addHermesListener(hermesService);
			
		}
	};
	
	/**
	 * With a connected service, the listener is registered there and the service's current state
	 * is returned. Otherwise the listener is parked for onServiceConnected, and the state of
	 * earlier downloads is computed from the three map configurations and the database, so the
	 * caller gets a state map in both cases.
	 */
	public Map<CyclePath, DownloadState> addDownloadListener(CyclePathDownloader.CyclePathDownloadListener listener) {
		
		MDVLogger.v(LOG_TAG, "add listener: " + listener);
		Map<CyclePath, DownloadState> downloadState = null;
		if (isServiceRunning&&(downloadService!=null)) {
			downloadState = downloadService.addListener(listener);
		} else {
			
			if (listenersWaitingForService==null)
			{
				listenersWaitingForService = new HashSet<CyclePathDownloader.CyclePathDownloadListener>();
			}
			if (!listenersWaitingForService.contains(listener))
			{
				listenersWaitingForService.add(listener);
			}
			downloadState = CyclePathDownloader.previousDownloads(mapConfig, satMapConfig, hybridMapConfig, dbHelper);
		}
		return downloadState;
	}
	
	/**
	 * A listener can sit in the service or in the waiting set, so it is removed from both.
	 */
	public void removeDownloadListener(CyclePathDownloader.CyclePathDownloadListener listener) {
		
		if (listener != null)
		{
			MDVLogger.v(LOG_TAG, "removing listener: " + listener);
			if (downloadService!=null)
			{
				downloadService.removeListener(listener);
			}
			if (listenersWaitingForService!=null)
			{
				listenersWaitingForService.remove(listener);
			}
		}
	}

	/**
	 * Defaults for the tile-downloader listener type: no state is returned and nothing is
	 * registered; both methods can be overridden.
	 */
	public Map<CyclePath, DownloadState> addDownloadListener(CyclePathTileDownloader.CyclePathDownloadListener listener) {
		return null;
	}

	public void removeDownloadListener(CyclePathTileDownloader.CyclePathDownloadListener listener) {}
	
	/**
	 * Every listener is called by all three map configuration callbacks; registering the same
	 * listener twice makes it receive each update twice.
	 */
	public void registerMapConfigListener(MapConfigListener listener)
	{
		mapConfigListeners.add(listener);
	}
	
	public void deRegisterMapConfigListener(MapConfigListener listener)
	{
		mapConfigListeners.remove(listener);
	}
	
	public ImageLoader getImageLoader()
	{
		return imageLoader;
	}

	public CyclePathsUpdater getCyclePathsUpdater() {
		return cyclePathsUpdater;
	}
	
	public String getContextLocale()
	{
		return contextLocale;
	}
	
	/**
	 * Any previous session is torn down first, so each call starts a fresh HermesControl with the
	 * given settings.
	 */
	public void turnHermesOn(long hermesUpdateInterval, long hermesMaxDeviationFromRoute, boolean acousticWarningEnabled, Trip selectedTrip)
	{
		turnHermesOff();
		
		hermesControl = new HermesControl(GlobalDataManager.getInstance(), MainLoop.getInstance());
		
		hermesControl.setUpdateRate(hermesUpdateInterval);
		hermesControl.setRouteDeviationDistance(hermesMaxDeviationFromRoute);
		
		// the noise maker is only registered when acoustic warnings are enabled
		if (listenersWaitingForHERMES != null)
		{
			for (HermesListener listener : listenersWaitingForHERMES)
			{
				// The class comparison is exact, so only a NoiseMaker itself is skipped when
				// acoustic warnings are off; a subclass of NoiseMaker would still be added.
				if (!acousticWarningEnabled && listener.getClass().equals(NoiseMaker.class))
				{
					continue;
				}
				
				hermesControl.addListener(listener);
			}
		}

		
		HermesSettings settings = new HermesSettings();
		settings.maxDeviationFromRoute = hermesMaxDeviationFromRoute;
		settings.speakWelcomeMessage = true;
		// The acoustic flag also picks the sound mode: speech when it is on, vibration when it is
		// off.
		if (acousticWarningEnabled)
		{
			settings.soundSettings = HermesSettings.SOUND_SETTINGS_SPEECH;
		}
		else
		{
			settings.soundSettings = HermesSettings.SOUND_SETTINGS_VIBRATE;
		}

		// The trip is converted to trip events and then to HERMES trip events before it is handed
		// to turnOn.
		List<TripEvent> tripEvents = TripEvent.generateFromTrip(selectedTrip, true);
		List<HermesTripEvent> hermesTripEvents = HermesTripEvent.generateFromTripEvents(tripEvents);
		
		hermesControl.turnOn(false, selectedTrip, hermesTripEvents, settings);
		
		// Binding comes last, so when the connection arrives, addHermesListener attaches the
		// service to the control that already exists.
		doBindHermesService();
		
	}
	
	public boolean isHermesRunning()
	{
		return hermesControl!=null;
	}

	/**
	 * The bound service is removed from the remembered listeners before unbinding, so only
	 * listeners added by other callers carry over to the next session.
	 */
	public void turnHermesOff() {
		if (hermesControl!=null)
		{
			hermesControl.turnOff();
		}
		
		if (listenersWaitingForHERMES != null)
		{
			listenersWaitingForHERMES.remove(hermesService);
		}
		doUnbindHermesService();
		hermesControl = null;
	}
	
	/**
	 * Attaches the listener at once if a session is running and always remembers it; since it is a
	 * set, adding the same listener twice keeps one entry.
	 */
	public void addHermesListener(HermesListener listener) {
		if (hermesControl!=null)
		{
			hermesControl.addListener(listener);
		}
		if (listenersWaitingForHERMES==null)
		{
			listenersWaitingForHERMES = Collections.synchronizedSet(new HashSet<HermesListener>());
		}
		listenersWaitingForHERMES.add(listener);
	}
	
	public void removeHermesListener(HermesListener listener) {
		if (hermesControl != null)
		{
			hermesControl.removeListener(listener);
		}
		if (listenersWaitingForHERMES != null)
		{
			listenersWaitingForHERMES.remove(listener);
		}
	}

	/**
	 * Only a running session is adjusted; with no session the values are logged as an error and
	 * dropped, and the next turnHermesOn uses its own arguments.
	 */
	public void setHermesIntervalAndMaxDeviation(long ms, long meters) {
		if (hermesControl != null)
		{
			hermesControl.setUpdateRate(ms);
			hermesControl.setRouteDeviationDistance(meters);
		}
		else
		{
			MDVLogger.e(LOG_TAG, "Hermes control is null, but user ajdusted settings...");
		}
	}
	
	/**
	 * Supplied by the UI through setActionBarController; until then the getter returns null.
	 */
	private ActionBarController actionbarController;

	public void setActionBarController(ActionBarController actionbarController)
	{
		this.actionbarController = actionbarController;
		if(actionbarController==null)
			new NullPointerException("Warning. Trying to set a null ActionBarController");
	}
	
	public ActionBarController getActionbarController()
	{
		if (actionbarController==null)
		{
			String text = "app onCreate: " + createdTimestamp + " MainScreen create: " + MainScreen.createTimestamp + " setupActionbar " + MainScreen.setupActionbarTimestamp;
			new IllegalStateException(text);
		}
		return actionbarController;
	}
	
    /**
     * Returns the shared configuration for "map", "sat" or "hyb". When the static field is null or
     * has no zoom levels, it is replaced by a configuration without a callback that reads from the
     * cache, so mapConfigListeners are not notified for that replacement. Any other type throws
     * IllegalArgumentException, and a null type fails at the first equals.
     */
    public static MapConfiguration getMapConfig(String type) {    
        String url = null;

        if(type.equals("hyb")){
            url = AppConfig.getInstance().Map_Hybrid_Layer1_ConfigFile;    
        }
        else if(type.equals("map")){
            url = AppConfig.getInstance().Map_Layer1_ConfigFile;
        }
        else if(type.equals("sat")){
            url = AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile;
        }
        
        MapConfiguration mapConfig = null;       
        
        if(type.equals("map")){
            
            //check if null or cache hasn't been set yet
            if(CycleCommonApp.mapConfig == null || CycleCommonApp.mapConfig.getZoomlevels().size() == 0 ) {
                
                CycleCommonApp.mapConfig = new MapConfiguration(url, null);
                CycleCommonApp.mapConfig.setContext(GlobalDataManager.getInstance().getContext());
                CycleCommonApp.mapConfig.loadMapConfigFromCache();
            }
            
            mapConfig = CycleCommonApp.mapConfig;
        }
        
        else if(type.equals("sat")){
            
            //check if null or cache hasn't been set yet
            if(CycleCommonApp.satMapConfig == null || CycleCommonApp.satMapConfig.getZoomlevels().size() == 0 ) {
                
                CycleCommonApp.satMapConfig = new MapConfiguration(url, null);
                CycleCommonApp.satMapConfig.setContext(GlobalDataManager.getInstance().getContext());
                CycleCommonApp.satMapConfig.loadMapConfigFromCache();
            }
            
            mapConfig = CycleCommonApp.satMapConfig;
        }
        
        else if(type.equals("hyb")){
            
            //check if null or cache hasn't been set yet
            if(CycleCommonApp.hybridMapConfig == null || CycleCommonApp.hybridMapConfig.getZoomlevels().size() == 0 ) {
                
                CycleCommonApp.hybridMapConfig = new MapConfiguration(url, null);
                CycleCommonApp.hybridMapConfig.setContext(GlobalDataManager.getInstance().getContext());
                CycleCommonApp.hybridMapConfig.loadMapConfigFromCache();
            }
            
            mapConfig = CycleCommonApp.hybridMapConfig;
        }
        
        else
            throw new IllegalArgumentException("unknown map type: " + type);
        
        return mapConfig;        
    }

	/**
	 * Inner class, so each holder references the app; it does not override equals, so holders
	 * compare by identity in the waiting set.
	 */
	public class CyclePathHolder
	{
		public CyclePath cyclePath;
		public boolean saveNow;
		public List<String> mapTypesToDownload;
	}

	/**
	 * Unbinds and clears state without checking the flag, unlike doUnbindService; called while the
	 * service is not bound, unbindService throws IllegalArgumentException.
	 */
	public void serviceStopped() {
		unbindService(connection);
		isServiceRunning = false;
		downloadService = null;
	}
	
	/**
	 * True only when the package's ApplicationInfo has FLAG_DEBUGGABLE set; if the package lookup
	 * fails, the result is false. onCreate passes the same object for both parameters.
	 */
	public static boolean isDebugMode(Context context, Application app) {
	    PackageInfo packageInfo = null;
	    try {
	        packageInfo = context.getPackageManager().getPackageInfo(
	                app.getPackageName(), 16384);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

	    if(packageInfo != null) {
	        int flags = packageInfo.applicationInfo.flags;
	        if((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	          // if the debuggable flag is set then app is a debug version
	            return true;
	        } else {
	            return false;
	        }
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Mounted media counts as present only when the broadcast's "read-only" extra is false, and an
	 * unmount marks it absent; other actions change nothing.
	 */
	private final class SDCardReceiverListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				boolean externalStorageNotReadOnly = !intent.getExtras().getBoolean("read-only");
				ExternalStorageManager.getInstance().setExternalStoragePresent(externalStorageNotReadOnly);
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				ExternalStorageManager.getInstance().setExternalStoragePresent(false);
			}
		}
	}
		
	/**
	 * Default tab bar of four activity tabs, all with the same stock star icon; the order in which
	 * they are added is what startTabIndex refers to.
	 */
	public void initTabbar(TabHost tabHost) {
		
		Resources res = getResources();
		
		Intent intent=new Intent().setClass(this, TabbedMyPlaceActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("aroundMe").setIndicator("Standort",
                          res.getDrawable(android.R.drawable.star_on)).setContent(intent);
		tabHost.addTab(spec);
		
		intent=new Intent().setClass(this, TabbedCyclePathsActivity.class);
		spec = tabHost.newTabSpec("BfR").setIndicator("BfR",
                res.getDrawable(android.R.drawable.star_on)).setContent(intent);
		tabHost.addTab(spec);
		
		intent=new Intent().setClass(this, TabbedRoutingActivity.class);
		spec = tabHost.newTabSpec("routing").setIndicator("Routing",
                res.getDrawable(android.R.drawable.star_on)).setContent(intent);
		tabHost.addTab(spec);
		
		intent=new Intent().setClass(this, TabbedFavorites.class);
		spec = tabHost.newTabSpec("myBfR").setIndicator("MyBfR",
                res.getDrawable(android.R.drawable.star_on)).setContent(intent);
		tabHost.addTab(spec);
	}
	
	/**
	 * Index 1 selects the second tab added by initTabbar, the cycle paths tab.
	 */
	public int startTabIndex() {
		return 1;
	}
	
	/**
	 * Factory hook, so a subclass can supply its own presenter for the cycle paths tab.
	 */
	public CyclepathPresenter createCyclePathPresenter(TabbedCyclePathsActivity callback, Context context, CyclePathDBHelper dbHelper, ImageLoader imageLoader)
	{
		return new CyclepathPresenter(callback,  context, dbHelper, imageLoader);
	}
	
	public boolean showInfoPageContextMenuEntry() {
		return true;
	}

	/**
	 * Returns the live list, not a copy, so the caller sees later additions and the effect of
	 * clearChangedMapConfigs.
	 */
	public List<String> getChangedMapConfigs() {
		return changedMapConfigs;
	}

	public void clearChangedMapConfigs() {
		changedMapConfigs.clear();
		
	}

	public void redownloadCyclepaths(boolean immediatelly)
	{
	}
	
	public GPXManager getGPXManager() {
		return gpxManager;
	}
	
}
