package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.basic.RoutePoint;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CyclePathTileDownloader {
	private static final String LOG_TAG = "CyclePathTileDownloader";
	public static int STATUS_PENDING=0;
	private static final String DOWNLOADS_TYPE_MAP = "map";
	
	static Map<CyclePath, DownloadState> currentState = Collections.synchronizedMap(new HashMap<CyclePath,DownloadState>());
    static boolean currentStateInitialized = false;
	
	private Context context;
	private CyclePathDBHelper dbHelper;
	private GPXManager gpxManager;
	private ITiletStorageFormatter mapTilesFormatter;
    private ITiletStorageFormatter satTilesFormatter;
    private ITiletStorageFormatter hybridTilesFormatter;
    
    private MapConfiguration mapConfig;
    private MapConfiguration satConfig;
    private MapConfiguration hybridConfig;

	
	int corePoolSize = 2; //how many threads should get created right from the Thread Pool 
	int maximumPoolSize = 2; //how many threads should get created -> TODO: right now the same value as corePoolSize, but could cause trouble?
	long keepAliveTime = 10;

	LinkedMapTilesCache mapTilesCache = null;
	private LinkedSatMapTilesCache satTilesCache = null;
	private LinkedHybridMapTilesCache hybridTilesCache = null;

	ThreadPoolExecutor threadPool=null;
	
	Map<CyclePath, Future<Runnable>> futures = new ConcurrentHashMap<CyclePath, Future<Runnable>>();
	Map<CyclePath, WorkerRunnable> runnables = new HashMap<CyclePath, WorkerRunnable>();

	
	// unbounded, so every enqueued path waits for its turn instead of being rejected
	final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	
	
	private List<CyclePathDownloadListener> listeners = new CopyOnWriteArrayList<CyclePathDownloadListener>();
	

	
	/** Class Constructor
	 * 
	 * @param dbHelper
	 * @param gpxManager
	 * @param mapTilesFormatter
	 * @param satTilesFormatter
	 * @param hybridTilesFormatter
	 * @param context
	 */
	public CyclePathTileDownloader(CyclePathDBHelper dbHelper,GPXManager gpxManager, ITiletStorageFormatter mapTilesFormatter,ITiletStorageFormatter satTilesFormatter, ITiletStorageFormatter hybridTilesFormatter, Context context) {
		// Only these three arguments are checked here; context, gpxManager and the hybrid
		// formatter may be null.
		if(dbHelper==null || mapTilesFormatter==null || satTilesFormatter==null)throw new IllegalArgumentException("Don't give me null arguments.");
		this.context = context;
		this.dbHelper = dbHelper;
		this.gpxManager = gpxManager;
		this.mapTilesFormatter = mapTilesFormatter;
		this.satTilesFormatter = satTilesFormatter;
		this.hybridTilesFormatter = hybridTilesFormatter;
		
		//obtain map configurations
	    mapConfig = CycleCommonApp.getMapConfig("map");
        satConfig = CycleCommonApp.getMapConfig("sat");
        hybridConfig = CycleCommonApp.getMapConfig("hyb");

		//prepare map tiles cache
		mapTilesCache = (LinkedMapTilesCache)ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		if(mapTilesCache==null){
			mapTilesCache = (LinkedMapTilesCache)ExternalStorageManager.createCache("map",true);
			ExternalStorageManager.getInstance().registerCache(mapTilesCache);			
		}
		satTilesCache = (LinkedSatMapTilesCache)ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
		if(satTilesCache==null){
			satTilesCache = (LinkedSatMapTilesCache)ExternalStorageManager.createCache("sat",true);
			ExternalStorageManager.getInstance().registerCache(satTilesCache);			
		}		
		hybridTilesCache = (LinkedHybridMapTilesCache)ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
		if(hybridTilesCache==null){
			hybridTilesCache = (LinkedHybridMapTilesCache)ExternalStorageManager.createCache("hyb",true);
			ExternalStorageManager.getInstance().registerCache(hybridTilesCache);			
		}		

		//add onStartup all cyclePaths that are stored in DB as paused
		
		if(!currentStateInitialized){ //assures one time initialisation
        	previousDownloads(mapConfig,satConfig, hybridConfig, dbHelper);
        }

	}

	/** Return the number of pending downloads if this process would have been stopped */
	public static int pendingDownloads(){
		// This counts every path in currentState, whether paused, pending or active.
		return currentState.size();
	}

	/** Adds a cyclePathDownloadListener and returns a Map, that tells which cyclePaths are pending for download and the number of loaded tiles so far*/
	public Map<CyclePath, DownloadState> addListener(CyclePathDownloadListener listener){
		MDVLogger.v(LOG_TAG, "Adding listener "+listener.getClass());
		for(CyclePathDownloadListener l: listeners){
			MDVLogger.v(LOG_TAG, "Existing listeners: "+l.getClass());
		}

		// A listener is added only once, and the returned snapshot lets it show current downloads
		// right away.
		if(!listeners.contains(listener))listeners.add(listener);
		return immutableMap();
	}
	
	/** Removes a cyclePathDownloadListener */
	public void removeListener(CyclePathDownloadListener listener){
		listeners.remove(listener);
	}	
	
	public void runTask(WorkerRunnable task, CyclePath cp){
		synchronized(runnables){
			try{
				runnables.put(cp, task);
				
				// The worker is in runnables before it is submitted, so a later pause or cancel
				// finds and clears it.
				Future future = threadPool.submit(task);				
				futures.put(cp, future);
			}catch(RejectedExecutionException e){
				MDVLogger.e(LOG_TAG,"Can't add a new cycle path download",e);
				e.printStackTrace();
			}
		}
	}

	public void shutDown(){
		//XXX shutdown executor services!
	}

	
	/** Estimate the size needed for a certain cyclePath in MB
	 * The listener will perform the GUI updates (maybe), and return the progress
	 * 
	 * @param listener
	 * @param cyclePath
	 * @param mapConfig
	 */
	public static void estimateSizeInMB(IGenericProgressListener listener,CyclePath cyclePath,MapConfiguration mapConfig){
		long result = 0;
		int[] zoomlevelsToDownload = cyclePath.getPersistentZoomLevels();
		
		//aprox. needed size per tile
		long factor = 1L; //1000L  (non humanized)
		for(int i=0;i<zoomlevelsToDownload.length;i++){
			Set<String> tilesSet = TileDownloader.tilesForRoute(cyclePath.getRoute(),mapConfig,zoomlevelsToDownload[i]);
				// Each tile is estimated at 8192 bytes. For example, 300 tiles give 2457600 bytes,
				// which is 2 MB after integer division by 1048576.
				result+=(tilesSet.size()*factor*8192L);

				long resultInMB = result/1048576L; //(1024*1024) (non humanized)
				// Progress is reported once per zoom level with the running total so far, rounded
				// down to whole MB.
				if(listener != null)listener.onProgress(resultInMB, 0);
		}
		
		if(listener != null)listener.onFinished(true,null);
	}	



	/** After this call the cyclePath is placed on the downloader, accessible as pending download */
	public synchronized void enqueueDownload(CyclePath cp,boolean startImmediatelly,List<String> mapTypes){
	
		MDVLogger.d(LOG_TAG, "Enqueuing download: "+cp.getId()+" "+cp.getTitle());
	
		if(threadPool==null){
			MDVLogger.d(LOG_TAG, "create new thread pool");
			// The pool is created lazily with 2 threads and an unbounded queue. Each worker holds
			// its thread until its path finishes, so at most 2 paths download at once and the
			// others wait.
			threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,TimeUnit.SECONDS, workQueue);
		}
		
		WorkerRunnable wr;
		//TODO aknowledge somehow the user about trouble in case there are 2 same cycle paths to be downloaded in parallel!
		if(currentState.containsKey(cp)){
			wr = new WorkerRunnable(cp,this,true,mapTypes);
		}else{
			//first time a new cycle path will be saved to DB
			wr = new WorkerRunnable(cp,this,false,mapTypes);
			DownloadState ds = new DownloadState();
			// A state other than 0 makes the path count in getActiveOrPendingDownloads().
			ds.setState(DownloadState.STATE_ENQUEUED);
			ds.setCyclePathId(cp.getId());
			ds.setId(cp.getId());
			
			currentState.put(cp, ds);
			
		}

		// This flag is set on the path object before the worker runs.
		cp.setSaveLater(!startImmediatelly);		
		
		runTask(wr, cp);

	}	
	
	/** Pauses the download of the cyclePath and removes it from the pending downloads */
	public synchronized void pauseDownload(CyclePath cp) {
		MDVLogger.d(LOG_TAG, "Pausing download : "+cp.getId()+" "+cp.getTitle());
		removeCyclePathFromQueue(cp);
		
		currentState.remove(cp);		
		
		onDownloadCancelled(cp);
	}
	
	protected void removeCyclePathFromQueue(CyclePath cp) {
		long wastedInLocks = SystemClock.elapsedRealtime();
		//remove cycle path from executions
        Future<Runnable> future = futures.get(cp);
        
        if(future!=null){    
        	// Interrupting the task ends lock.wait() in run() with an InterruptedException.
        	future.cancel(true); // this will trigger the runnable to have an InterruptedException
            
        	futures.remove(cp);
        }

        synchronized(runnables){
        	MDVLogger.d(LOG_TAG, "removing from queue: runnables size: "+runnables.size());
            WorkerRunnable runnable = runnables.get(cp);
            // Marking the worker cancelled before clearing its sets makes late HTTP callbacks stop
            // without requesting more tiles.
            if(runnable!=null){
            	runnable.setCancelled(true);
            	runnable.clearPendingDownloads();
            	runnables.remove(cp);
            }
            else{
            	MDVLogger.e(LOG_TAG, "Warning no runnable for cyclepath "+cp.getId()+" "+cp.getTitle());
	        	for (Map.Entry<CyclePath, WorkerRunnable> entry : runnables.entrySet()) {	        			
	        		MDVLogger.d(LOG_TAG, "in runnables cycle path id "+entry.getKey().getId());
	        	}
            }
            
            // A task that has not started yet is still in the executor queue; it is removed there.
            workQueue.remove(future);
        }
	}	
	
	/** Cancels the download of the cyclePath and deletes its downloaded tiles */
	public void cancelDownload(CyclePath cp) {
		MDVLogger.d(LOG_TAG, "Cancel download : "+cp.getId()+" "+cp.getTitle());
		removeCyclePathFromQueue(cp);
		
		//also delete files corresponding to the cyclePath
		currentState.remove(cp);
		try {
			if(mapTilesCache!=null)mapTilesCache.removeAllFiles(String.valueOf(cp.getId()));
			if(satTilesCache!=null)satTilesCache.removeAllFiles(String.valueOf(cp.getId()));
			if(hybridTilesCache!=null)hybridTilesCache.removeAllFiles(String.valueOf(cp.getId()));
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		onDownloadCancelled(cp);
	}	
	
	protected void onDownloadFinished(CyclePath cyclePath) {

		MDVLogger.d(LOG_TAG,"onDownloadFinished: "+cyclePath.toString());
		// The path is removed before listeners are called, so they see it as no longer pending.
		currentState.remove(cyclePath);
		
		//reset modified time stamp
		cyclePath.setModifiedTimeStamp(System.currentTimeMillis());

		//save cycle path to db as downloaded
		if(!cyclePath.isFromGPX()){ //don't save cycle paths which are loaded from GPX (read only)
			dbHelper.insertOrUpdateCyclePath(cyclePath);	
		}

		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadFinished(cyclePath);
		}
	}

	public void onDownloadProgress(CyclePath cyclePath,long progress,long total) {
		if(CycleCommonApp.DEBUGGING_MODE_ENABLED){
			StringBuffer sb = new StringBuffer();
			MDVLogger.v(LOG_TAG, "number of listeners: "+listeners.size());
			for (CyclePathDownloadListener listener : listeners) {
				sb.append(listener.getClass().toString()).append("  ");
				MDVLogger.v(LOG_TAG, "informing listener: "+listener.getClass());
				listener.onDownloadProgress(cyclePath, progress, total);
			}
			MDVLogger.d(LOG_TAG,"onDownloadProgress progress,total, listeners: "+progress+" "+total+" "+sb.toString());			
		}
		else{
			for (CyclePathDownloadListener listener : listeners) {
				listener.onDownloadProgress(cyclePath, progress, total);
			}
		}

		
		//TODO actually we shouldn't increase progress if it goes backwards in a resume case
		currentState.get(cyclePath).setProgress(progress);
		currentState.get(cyclePath).setTotal(total);
	}


	public void onDownloadError(CyclePath cyclePath, int errorCode) {
		MDVLogger.d(LOG_TAG,"onDownloadError: errorCode: "+errorCode+" "+cyclePath.toString());

		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadError(cyclePath, errorCode);
		}			
		
		//an error pauses the download
		MDVLogger.d(LOG_TAG, "Pausing download due to errors: "+cyclePath.getId()+" "+cyclePath.getTitle());
		// The path may already have been removed by pause or cancel, so it is only marked here
		// with state 0 if still present.
		if(currentState.containsKey(cyclePath)){
			currentState.get(cyclePath).setState(DownloadState.STATE_PAUSE);
		}
		// The worker is stopped, but the path stays in currentState so it can be resumed.
		removeCyclePathFromQueue(cyclePath);
		
		for(CyclePathDownloadListener listener : listeners){
			listener.onDownloadPaused(cyclePath);
		}
	}


	public void onDownloadStarted(CyclePath cyclePath) {
		MDVLogger.d(LOG_TAG,"onDownloadStarted: "+cyclePath.toString());
		
		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadStarted(cyclePath);
		}	
	}	
	
	public void onDownloadCancelled(CyclePath cyclePath) {

		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadCancelled(cyclePath);
		}	
	}	
	
	/**
	 * Each DownloadState is copied, so callers can read or change the result without touching the
	 * shared currentState.
	 */
	private static Map<CyclePath, DownloadState> immutableMap() {
		Map<CyclePath, DownloadState> result = new HashMap<CyclePath, DownloadState>();
		for(Map.Entry<CyclePath, DownloadState> entry: currentState.entrySet()){
			DownloadState copy = new DownloadState(entry.getValue());
			result.put(entry.getKey(), copy);
		}
		return result;
	}


	
	synchronized public static Map<CyclePath, DownloadState> previousDownloads(MapConfiguration mapConfig, MapConfiguration satConfig, MapConfiguration hybridConfig, CyclePathDBHelper dbHelper) {
        long begin = SystemClock.elapsedRealtime();
        Map<CyclePath, DownloadState> result; // (to be) returned
        // After the first scan, later calls only return a copy of currentState.
        if (currentStateInitialized) {
            result = immutableMap();
        } else {
            result = new HashMap<CyclePath, DownloadState>();

            ICache mapCache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
            if (mapCache == null || !(mapCache instanceof LinkedMapTilesCache)) {
                mapCache = ExternalStorageManager.createCache("map",true);
                mapCache = ExternalStorageManager.getInstance().registerCache(mapCache);
            }

            ICache satCache = ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
            if (satCache == null) {
                satCache = ExternalStorageManager.createCache("sat",true);
                satCache = ExternalStorageManager.getInstance().registerCache(satCache);            
            }
            
            ICache hybridCache = ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
            if (hybridCache == null) {
            	hybridCache = ExternalStorageManager.createCache("hyb",true);
            	hybridCache = ExternalStorageManager.getInstance().registerCache(hybridCache);            
            }            

            List<CyclePath> cyclePaths = dbHelper.getSavedCyclePathsAsList();
            for (CyclePath cyclePath : cyclePaths) {
                // Paths already present, for example ones enqueued earlier, keep their live state
                // and are not counted again.
                if(!currentState.containsKey(cyclePath)){
                	int progress = 0;
                	int total = 0;
                	
                	DownloadState tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)mapCache,mapConfig,dbHelper);
                	progress+=tmp.getProgress();
                	total+=tmp.getTotal();
                                		
                	// Sat and hybrid tiles are counted only if the path supports them, and their
                	// counts are added to the map counts. For example, 120 of 200 map tiles plus
                	// 30 of 50 sat tiles gives 150 of 250.
                	if(cyclePath.isSatelliteTilesSupport()){
                    	tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)satCache, satConfig,dbHelper);
                    	progress+=tmp.getProgress();
                    	total+=tmp.getTotal();
                	}

                	if(cyclePath.isHybridTilesSupport()){
                    	tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)hybridCache, hybridConfig,dbHelper);
                    	progress+=tmp.getProgress();
                    	total+=tmp.getTotal();
                	}
                	
                	DownloadState ds = new DownloadState();
                	ds.setState(DownloadState.STATE_PAUSE);
                	ds.setProgress(progress);
                	ds.setTotal(total);
                	ds.setCyclePathId(cyclePath.getId());
					
                	// currentState gets its own copy, so the returned map can be changed without
                	// affecting the shared state.
                	currentState.put(cyclePath, new DownloadState(ds));
                    result.put(cyclePath, ds);

                }            	
            }
            currentStateInitialized = true;
            MDVLogger.v("BENCHMARK", "CyclePathDownloader:previousDownloads took: " + (SystemClock.elapsedRealtime()-begin));
        }
        return result;
    }


	/**
	 * This static method calculates how much a cycle path has been downloaded
	 * 
	 * @param cp
	 * @param cache
	 * @param mapConfig
	 * @param dbHelper
	 * @return
	 */
    public static DownloadState downloadProgressOfCyclePath(CyclePath cp, LinkedCache cache,MapConfiguration mapConfig,CyclePathDBHelper dbHelper) {
		DownloadState state;
		// An invalid configuration returns a state whose total is greater than its progress, so
		// the path shows as unfinished.
		if(!mapConfig.isValid()){
	        // error case 
	        // if the map hasn't been configured, this is indicated
	        // by having total > progress
	        state = new DownloadState();
	        state.setState(DownloadState.STATE_PAUSE);
	        state.setLastErrorCode(998);
	        state.setErrorCounter(1);
	        state.setTotal(999L);
	        state.setProgress(0L);
		}else{
			// standard case
			if(!cp.isPartialTripsLoaded())dbHelper.loadPartialTrips(cp);
			List<RoutePoint> route = cp.getRoute();
			int[] zoomlevelsToDownload = cp.getPersistentZoomLevels();
			
			//TODO, this could be more efficient, only count the tiles in the cache
			Set<String> tiles = new TreeSet<String>(); //sorted list of tiles to download
			for(int i=0;i<zoomlevelsToDownload.length;i++){
				tiles.addAll(TileDownloader.tilesForRoute(route,mapConfig,zoomlevelsToDownload[i]));
			}		
			
			int total = tiles.size();
			int progress=0;
			for (String tile : tiles) {
				// A tile counts as done only if it is linked to this path's id, not merely present
				// in the cache.
				if (cache.hasLink(tile, String.valueOf(cp.getId())))
					progress ++;
			}
			
			state = new DownloadState();
			state.setState(DownloadState.STATE_PAUSE);
			state.setProgress(progress);
			state.setTotal(total);
		}
        return state;
    }



		
    
    /**
     * @return how many download processes are currently active
     */
	public static int getActiveDownloads() {
        int result = 0;
        for (DownloadState ds : currentState.values()) {
            // Only state 1, which is set when a worker starts fetching tiles, counts here.
            if (ds.getState() == DownloadState.STATE_DOWNLOADING) {
                result++;
            }
        }
        return result;
    }
	
	public static int getActiveOrPendingDownloads() {
        int result = 0;
        for (DownloadState ds : currentState.values()) {
            // This counts every state other than 0, so enqueued paths that have not started also
            // count.
            if (ds.getState() != DownloadState.STATE_PAUSE) {
                result++;
            }
        }
        return result;
    }
	
	/**
	 * WorkerRunnable : TaskWorker code which will be executed
	 * 
	 * 
	 * WARNING: It should not save or restore it's status, this is done by the CyclePathDownloader main class
	 *
	 */
	class WorkerRunnable implements Runnable{
		
		private CyclePath cyclePath;
		private CyclePathTileDownloader listener;

		private boolean isCancelled;
		private Set<String> mapTilesToDownload;
		private Set<String> satTilesToDownload;
		private Set<String> hybridTilesToDownload;
		
		TileDownloader mapTileDownloader = null;
		TileDownloader satTileDownloader = null;
		TileDownloader hybridTileDownloader = null;
		
		private List<String> mapTypesToDownload;
		AtomicLong total = new AtomicLong();
		AtomicLong progress = new AtomicLong();
		AtomicInteger requestedMapTiles = new AtomicInteger();
		Object lock = new Object();
		private boolean finished;
		private boolean resuming;

		/**
		 * The HTTP listeners are created once per worker. Each is bound to its map type, and only
		 * the types listed in mapTypes get a downloader; with a null list there are none.
		 */
		public WorkerRunnable(CyclePath cp, CyclePathTileDownloader downloader,boolean resuming,List<String> mapTypes) {
			this.cyclePath = cp;
			this.listener=downloader;	
			this.mapTypesToDownload = mapTypes;
			this.resuming = resuming;
			
			//tileDownloader is an attribute, should be done only once on obj instantiation
			if(mapTypesToDownload != null){
				// An inner class is used so each callback reads the worker's isCancelled flag and
				// calls its downloadSucceeded or downloadFailed.
				class TileDownloaderListener implements IHttpListener{
					private String type;

					public TileDownloaderListener(String type){
						this.type = type;
					}
					
					public void onResponseReceived(HttpRequest request) {
						
						MDVLogger.v(LOG_TAG, "onResponseReceived cancelled: "+ isCancelled);
						// After cancellation, late responses are dropped, so nothing is written to
						// the cache and no further tiles are requested.
						if (!isCancelled && request instanceof TileRequest) {
							TileRequest req = (TileRequest) request;
							downloadSucceeded(type,req.getKey(), HttpRequest.readStreamToArray(req.getInputStream()));
						}
					}		

					public void onContentUpdate(HttpRequest request) {
					}
					
					public void onAborted(HttpRequest request) {
						if (!isCancelled) {
							if (request.getReturnCode() != 404) {
								// Any other failure code goes to onDownloadError, which pauses the
								// path and cancels this worker.
								downloadFailed(request.getReturnCode());
							} else if (request instanceof TileRequest) {
								//a missing tile is skipped
								TileRequest req = (TileRequest) request;
								// A 404 is handled like an empty success, so the tile is counted
								// and the chain moves on instead of pausing the whole path.
								downloadSucceeded(type,req.getKey(), null);
							}
						}
					}	
				} 
				
				if (mapTypesToDownload.contains("map")) {
					mapTileDownloader = new TileDownloader(new TileDownloaderListener("map"),mapTilesFormatter);
				}
				if (mapTypesToDownload.contains("sat")) {
					satTileDownloader = new TileDownloader(new TileDownloaderListener("sat"),satTilesFormatter);
				}
				if (mapTypesToDownload.contains("hyb")) {
					hybridTileDownloader = new TileDownloader(new TileDownloaderListener("hyb"),hybridTilesFormatter);
				}


			}
		}
		
		public void clearPendingDownloads() {
			// Emptying the sets stops any further tile from being requested by the response
			// handlers.
			synchronized(this){
				if( mapTilesToDownload != null ) mapTilesToDownload.clear();
				if( satTilesToDownload != null ) satTilesToDownload.clear();
				if( hybridTilesToDownload != null ) hybridTilesToDownload.clear();
			}
		}
		
		public void setCancelled(boolean cancelled) {
			MDVLogger.d(LOG_TAG,"setCancelled "+cancelled);
			this.isCancelled = cancelled;
			
			if(isCancelled){
				// Waking the lock lets a worker blocked in run() leave its wait when it is
				// cancelled.
				synchronized (lock) {
					lock.notify();
				}
			}
		}
		
		protected void downloadFailed(int returnCode) {
			listener.onDownloadError(cyclePath, returnCode);	
			if (!isCancelled) {
				updateProgress();
			}
		}	
		
		protected void downloadSucceeded(String type,String key, byte[] response) {
			// A null response means the tile was skipped; progress still advances below.
			if(response!=null){
				MDVLogger.v(LOG_TAG,"downloadSucceeded ....");
				
				//store downloaded tile on disk
				try {
					if (type == "map") {
						mapTilesCache.writeFile(String.valueOf(cyclePath.getId()),key, response);
					} else if (type == "sat") {
						satTilesCache.writeFile(String.valueOf(cyclePath.getId()),key, response);
					}else if(type=="hyb"){
						hybridTilesCache.writeFile(String.valueOf(cyclePath.getId()),key, response);
					}
				} catch (IOException e) {
					// A write failure pauses the path like a failed request.
					MDVLogger.e(LOG_TAG, "Couldn't write to file: "+key+" "+e.getLocalizedMessage());
					e.printStackTrace();
					onDownloadError(cyclePath,999);
					return;
				}
			}
			else{
				MDVLogger.v(LOG_TAG,"downloadFailed....but skip to next tile");
			}
			
			// After each response, exactly one further tile of the same type is requested, so each
			// type has at most one request in flight, and the chain ends when its set is empty.
			if (CyclePathTileDownloader.DOWNLOADS_TYPE_MAP.equals(type)) {
				//request next tile from list (if any)
				if(mapTilesToDownload!=null && !mapTilesToDownload.isEmpty()){
					//TODO keep a reference and iterate over it?
					String next = mapTilesToDownload.iterator().next();
					// The key is removed before it is requested, so a callback for this tile
					// cannot pick the same key again.
					mapTilesToDownload.remove(next);
					mapTileDownloader.requestTile(next,false);
					MDVLogger.v(LOG_TAG,"next tile requested: "+next);
				}	
			}
			else if ("sat".equals(type)) {
				//request next sat tile from list (if any)
				if(satTilesToDownload!=null && !satTilesToDownload.isEmpty()){
					String next = satTilesToDownload.iterator().next();
					satTilesToDownload.remove(next);
					satTileDownloader.requestTile(next,false);
					MDVLogger.v(LOG_TAG,"next tile requested: "+next);
				}	
			}
			else if ("hyb".equals(type)) {
				//request next hybrid tile from list (if any)
				if(hybridTilesToDownload!=null && !hybridTilesToDownload.isEmpty()){
					String next = hybridTilesToDownload.iterator().next();
					hybridTilesToDownload.remove(next);
					hybridTileDownloader.requestTile(next,false);
					MDVLogger.v(LOG_TAG,"next tile requested: "+next);
				}	
			}	
			
			MDVLogger.v(LOG_TAG,"downloadSucceeded done");
			updateProgress();	
		}	
		

		@Override
		public void run() {
			// Tile work runs at background priority so it does not compete with the UI thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// The route and zoom levels are needed before tile sets can be computed; paths from
			// GPX files do not load partial trips from the database.
			if(!cyclePath.isPartialTripsLoaded() && !cyclePath.isFromGPX()){
				dbHelper.loadPartialTrips(cyclePath);
			}
			if(!resuming){
				//Inform downloadListeners download has been started (unless resuming)
				listener.onDownloadStarted(cyclePath);
				MDVLogger.d(LOG_TAG, "Executing: "+cyclePath.getTitle());
			}
			else if (!cyclePath.isFromGPX()){ //if resumed
				// A resumed path is written to the database again before its tiles are fetched,
				// unless it comes from a GPX file.
				dbHelper.insertOrUpdateCyclePath(cyclePath);
			}
						
			if(mapTypesToDownload != null && mapTypesToDownload.size()>0){
				// State 1 is the value getActiveDownloads() counts as active. get() assumes
				// enqueueDownload has already put this path into currentState.
				currentState.get(cyclePath).setState(DownloadState.STATE_DOWNLOADING);
				downloadAndSaveMapTiles();
			}
			
			//there are no map tiles to download for the cycle path.. still inform the dialog
			if(total.get()==0){
				onDownloadFinished(cyclePath);
				finished = true;
			}

			/* Block the thread till we are allowed to close it, we are informed via
			 * the lock object that cycle path has been downloaded */
			try {
				synchronized (lock) {
					// The worker thread parks here after queueing its first tile requests; later
					// tiles are requested from HTTP callbacks, not from this thread. It wakes on
					// lock.notify() from updateProgress() once progress reaches total, or from
					// setCancelled(true), or on interrupt from Future.cancel(true).
					while(!finished && !isCancelled){
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
					e.printStackTrace();
			}

			MDVLogger.d(LOG_TAG,"***************************************************************************************** shouldn't be here");
			MDVLogger.d(LOG_TAG, "Executing done: "+cyclePath.getTitle());
		}
		
		protected void downloadAndSaveMapTiles(){
			if(mapTypesToDownload == null || mapTypesToDownload.size()==0)return;
			
			MDVLogger.d(LOG_TAG,"Downloading map tiles...");
			List<RoutePoint> route = cyclePath.getRoute(); //TODO: maybe better to do via interface? .getRouteAsKMLString() also possible?
			int[] zoomlevelsToDownload = cyclePath.getPersistentZoomLevels(); 
			
			Map<String, Set<String>> tilesToDownload = new HashMap<String, Set<String>>();

			Set<String> tiles ;
			
			if (mapTypesToDownload.contains("map")) {
				tiles = new TreeSet<String>();
				MapConfiguration mapConfig = CycleCommonApp.getMapConfig("map");
				for(int i=0;i<zoomlevelsToDownload.length;i++){
					tiles.addAll(TileDownloader.tilesForRoute(route,mapConfig,zoomlevelsToDownload[i]));
				}
				total.addAndGet(tiles.size());
				tilesToDownload.put("map", tiles);
			}
			if (mapTypesToDownload.contains("sat")) {
				tiles = new TreeSet<String>();
				MapConfiguration satConfig = CycleCommonApp.getMapConfig("sat");
				for(int i=0;i<zoomlevelsToDownload.length;i++){
					tiles.addAll(TileDownloader.tilesForRoute(route,satConfig,zoomlevelsToDownload[i]));
				}
				total.addAndGet(tiles.size());
				tilesToDownload.put("sat", tiles);
			}
			if (mapTypesToDownload.contains("hyb")) {
				tiles = new TreeSet<String>();
				MapConfiguration hybridConfig = CycleCommonApp.getMapConfig("hyb");
				for(int i=0;i<zoomlevelsToDownload.length;i++){
					tiles.addAll(TileDownloader.tilesForRoute(route,hybridConfig,zoomlevelsToDownload[i]));
				}
				total.addAndGet(tiles.size());
				tilesToDownload.put("hyb", tiles);
			}
			
			// Cache linking happens only after all totals are summed above, because
			// updateProgress() compares against the total and needs the final value before any
			// progress is counted.
			if (mapTypesToDownload.contains("map")) {
				mapTilesToDownload = linkOrDownloadTiles(tilesToDownload.get("map"),mapTileDownloader,mapTilesCache);
				//retrieve first in the list, rest will be requested later
				if(mapTilesToDownload != null && !mapTilesToDownload.isEmpty()){
					String first = mapTilesToDownload.iterator().next();
					mapTilesToDownload.remove(first);
					mapTileDownloader.requestTile(first,false);
				}
			}
			if (mapTypesToDownload.contains("sat")) {
				satTilesToDownload  = linkOrDownloadTiles(tilesToDownload.get("sat"),satTileDownloader,satTilesCache);
				//retrieve first in the list, rest will be requested later
				if(satTilesToDownload != null && !satTilesToDownload.isEmpty()){
					String first = satTilesToDownload.iterator().next();
					satTilesToDownload.remove(first);
					satTileDownloader.requestTile(first,false);
				}
			}
			if (mapTypesToDownload.contains("hyb")) {
				hybridTilesToDownload  = linkOrDownloadTiles(tilesToDownload.get("hyb"),hybridTileDownloader,hybridTilesCache);
				//retrieve first in the list, rest will be requested later
				if(hybridTilesToDownload != null && !hybridTilesToDownload.isEmpty()){
					String first = hybridTilesToDownload.iterator().next();
					hybridTilesToDownload.remove(first);
					hybridTileDownloader.requestTile(first,false);
				}
			}

			tilesToDownload.clear(); //cleanup reference to sat/map tiles, not needed anymore
			MDVLogger.v(LOG_TAG,"Downloading map tiles done.");
		}	
		
		protected Set<String> linkOrDownloadTiles(Set<String> tiles,TileDownloader downloader,LinkedCache cache){
			Set<String> tilesToDownload = new TreeSet<String>();
			MDVLogger.d(LOG_TAG, "linkOrDownloadTiles...");
			
			//tiles already in the cache only get linked to the cycle path
			Set<String> links = new HashSet<String>();
			
			for (String key : tiles) {
				
				if(isCancelled) {
					MDVLogger.d(LOG_TAG,"downloadAndSaveMapTiles#isCancelled");
					// A null result tells the caller that no request should start. Links collected
					// so far are not recorded.
					tilesToDownload = null;
					return tilesToDownload;
				}
				MDVLogger.v(LOG_TAG, "cache: \t"+cache.getClass().toString() + " in-Cache: "+cache.inCache(key));
				// A tile already in the shared cache is not downloaded again; it is only linked to
				// this path's id, which is the same id that downloadProgressOfCyclePath checks
				// with hasLink().
				if (cache.inCache(key)) {
					links.add(key);
					updateProgress(); //increase download progress immediately
				} else {
					tilesToDownload.add(key);
				}
			}
			try {
				// All links for this type are written in one call after the loop.
				cache.increaseLinkCount(String.valueOf(cyclePath.getId()),links);
			} catch (IOException e) {
				MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
				// The worker then continues with the tiles still to download, while
				// onDownloadError pauses the path.
				onDownloadError(cyclePath,999);
			}
			MDVLogger.d(LOG_TAG, "linkOrDownloadTiles done");
			return tilesToDownload;
		}
		
		/**
		 * Called once per tile that is either linked from the cache or has finished (including
		 * skipped 404 tiles and failed tiles), so progress counts handled tiles rather than
		 * successful downloads.
		 */
		public void updateProgress(){
			MDVLogger.v(LOG_TAG, "Updating progress: "+progress.get()+" total: "+total.get()+" resuming: "+resuming);
			progress.getAndIncrement();
			// Completion is judged on the combined total of all map types. For example, 40 map
			// tiles plus 60 sat tiles finish together when progress reaches 100, even if one type
			// finished earlier.
			if(progress.get()>=total.get()){
				
				//FIXME should complete for each maptype, ideally
				for(String mapType : mapTypesToDownload){
					if(mapType.equals("map") && !cyclePath.areTilesDownloadedFor("map")){
						cyclePath.setLocallyStored(cyclePath.getLocallyStored()+4);
					}
					else if(mapType.equals("sat") && !cyclePath.areTilesDownloadedFor("sat")){
						cyclePath.setLocallyStored(cyclePath.getLocallyStored()+8);
					}
					else if(mapType.equals("hyb") && !cyclePath.areTilesDownloadedFor("hyb")){
						cyclePath.setLocallyStored(cyclePath.getLocallyStored()+16);
					}
				}
				
				listener.onDownloadFinished(cyclePath);
				synchronized (lock) {
					finished = true;
					lock.notify();
				}
			}else{
				//update the progress..

				if(resuming){
					try{
						//because when resuming a cycle path, first the already downloaded tiles will be made available (instantly)
						//which might cause progress to be higher then the one that has been reached during the previous run
						//as a consequence, invalid progress values should be ignored
						if(progress.get() > currentState.get(cyclePath).getProgress()){
							listener.onDownloadProgress(cyclePath, progress.get(), total.get());
						}
					}catch(NullPointerException e){
						MDVLogger.e(LOG_TAG, "ERROR: currentState doesn't have cycle path to resume: "+cyclePath.getId());
						e.printStackTrace();
					}
				}
				else{
					listener.onDownloadProgress(cyclePath, progress.get(), total.get());
				}
			}
			MDVLogger.v(LOG_TAG, "Updating progress done");
		}

		public TileDownloader getTileDownloader() {
			return mapTileDownloader;
		}

		public void setTileDownloader(TileDownloader tileDownloader) {
			this.mapTileDownloader = tileDownloader;
		}
	}
	
	
	/**
	 * Listener for Downloading Cycle Paths
	 *
	 */
	public static interface CyclePathDownloadListener{
		
		public void onDownloadStarted(CyclePath cyclePath);
		public void onDownloadProgress(CyclePath cyclePath,long progress,long total);
		public void onDownloadFinished(CyclePath cyclePath);
		public void onDownloadError(CyclePath cyclePath, int errorCode);
		public void onDownloadPaused(CyclePath cyclePath);
		public void onDownloadCancelled(CyclePath cyclePath);
		
		public void setCurrentDownloads(Map<CyclePath, DownloadState> currentDownloads);

	}
	
	public interface CyclePathDownloadUserActions{
		
		public void onResumeAction(CyclePath cyclePath);
		public void onPauseAction(CyclePath cyclePath,IGenericProgressListener listener);
		public void onCancelAction(CyclePath cyclePath);
	}


}
