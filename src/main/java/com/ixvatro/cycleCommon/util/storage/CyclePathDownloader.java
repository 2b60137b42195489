/*
 * Downloads the map, satellite and hybrid tiles along a cycle path's route into linked tile caches
 * on a small thread pool, and reports progress to registered listeners. enqueueDownload builds a
 * WorkerRunnable and submits it. The worker works out the tile keys for each zoom level, links
 * tiles that are already cached, then requests the missing ones one at a time per tile type, with
 * each response triggering the next request and adding to progress until progress reaches the
 * total. Pause, cancel and errors all go through removeCyclePathFromQueue, which cancels the
 * future and marks the worker cancelled. The static currentState map holds each path's
 * DownloadState and is shared by every downloader instance; previousDownloads fills it once per
 * process from the database and the cache links.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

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

public class CyclePathDownloader {

	private static final String LOG_TAG = "CyclePathDownloader";
	public static int STATUS_PENDING = 0;

	/**
	 * These pool sizes are read only when enqueueDownload first builds the pool, so changing them
	 * later has no effect on a pool that already exists; keepAliveTime is in seconds.
	 */
	int corePoolSize = 2;
	int maximumPoolSize = 2;
	long keepAliveTime = 10;

	/**
	 * The constructor looks this cache up or creates it, and workers write downloaded tiles into
	 * it under the cycle path id.
	 */
	LinkedMapTilesCache mapTilesCache = null;
	private ITiletStorageFormatter mapTilesFormatter;
	private ITiletStorageFormatter satTilesFormatter;
	private ITiletStorageFormatter hybridTilesFormatter;
	private LinkedSatMapTilesCache satTilesCache;
	private LinkedHybridMapTilesCache hybridTilesCache;

	ThreadPoolExecutor threadPool = null;
	/**
	 * runTask adds an entry for each submitted worker and removeCyclePathFromQueue removes it;
	 * cancelling through it interrupts a worker that is already running.
	 */
	Map<CyclePath, Future<Runnable>> futures = new ConcurrentHashMap<CyclePath, Future<Runnable>>();
	/**
	 * This is a plain HashMap, so every access in this class synchronizes on the map itself.
	 */
	Map<CyclePath, WorkerRunnable> runnables = new HashMap<CyclePath, CyclePathDownloader.WorkerRunnable>();
	private CyclePathDBHelper dbHelper;

	// unbounded, so every enqueued path waits for its turn instead of being rejected
	final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Because this is a copy-on-write list, listeners may be added or removed while an event is
	 * being sent to them.
	 */
	private List<CyclePathDownloadListener> listeners = new CopyOnWriteArrayList<CyclePathDownloadListener>();
	/**
	 * Static and shared by every downloader, keyed by CyclePath equality. Entries are added by
	 * enqueueDownload or previousDownloads and removed when a download finishes or is cancelled; a
	 * paused entry is kept so that enqueueDownload can resume it.
	 */
	static Map<CyclePath, DownloadState> currentState = Collections
			.synchronizedMap(new HashMap<CyclePath, DownloadState>());
	/**
	 * previousDownloads sets this after its first database scan; later calls only return copies of
	 * currentState.
	 */
	static boolean currentStateInitialized = false;
	private MapConfiguration mapConfig;
	private MapConfiguration satConfig;
	private MapConfiguration hybridConfig;
	private Context context;
	private static final String DOWNLOADS_TYPE_MAP = "map";

	/**
	 * Throws IllegalArgumentException when dbHelper, mapTilesFormatter or satTilesFormatter is
	 * null.
	 */
	public CyclePathDownloader(CyclePathDBHelper dbHelper, ITiletStorageFormatter mapTilesFormatter, ITiletStorageFormatter satTilesFormatter,
			ITiletStorageFormatter hybridTilesFormatter, Context context) {
		if(dbHelper==null || mapTilesFormatter==null || satTilesFormatter==null){
			throw new IllegalArgumentException("Don't give me null arguments.");
		}
		this.context = context;
		this.dbHelper = dbHelper;
		this.mapTilesFormatter = mapTilesFormatter;
		this.satTilesFormatter = satTilesFormatter;
		this.hybridTilesFormatter = hybridTilesFormatter;
		mapConfig = CycleCommonApp.getMapConfig("map");
		satConfig = CycleCommonApp.getMapConfig("sat");
		hybridConfig = CycleCommonApp.getMapConfig("hyb");

		// Each cache is looked up by class in the ExternalStorageManager singleton and is created
		// and registered only when absent, so all downloaders end up sharing the same cache
		// objects.
		mapTilesCache = (LinkedMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
		if (mapTilesCache == null) {
			mapTilesCache = (LinkedMapTilesCache) ExternalStorageManager.createCache("map", true);
			ExternalStorageManager.getInstance().registerCache(mapTilesCache);
		}
		satTilesCache = (LinkedSatMapTilesCache) ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
		if (satTilesCache == null) {
			satTilesCache = (LinkedSatMapTilesCache) ExternalStorageManager.createCache("sat", true);
			ExternalStorageManager.getInstance().registerCache(satTilesCache);
		}
		hybridTilesCache = (LinkedHybridMapTilesCache) ExternalStorageManager.getInstance().getCache(
				LinkedHybridMapTilesCache.class);
		if (hybridTilesCache == null) {
			hybridTilesCache = (LinkedHybridMapTilesCache) ExternalStorageManager.createCache("hyb", true);
			ExternalStorageManager.getInstance().registerCache(hybridTilesCache);
		}

		// Only the first construction in a process pays for the database scan that restores paused
		// downloads.
		if (!currentStateInitialized) {
			CyclePathDownloader.previousDownloads(mapConfig, satConfig, hybridConfig, dbHelper);
		}
	}

	/**
	 * Counts every tracked path, whatever its state, including paused ones restored from earlier
	 * sessions.
	 */
	public static int pendingDownloads() {
		return currentState.size();
	}

	/**
	 * Add a Listener to listen for download events.
	 * 
	 * @param listener
	 * @return a copy of the current download states
	 */
	public Map<CyclePath, DownloadState> addListener(CyclePathDownloadListener listener) {
		// The listener list allows duplicates, so a listener added twice receives every event
		// twice.
		MDVLogger.v(LOG_TAG, "Adding listener " + listener.getClass());
		for (CyclePathDownloadListener l : listeners) {
			MDVLogger.v(LOG_TAG, "Existing listeners: " + l.getClass());
		}
		listeners.add(listener);
		return CyclePathDownloader.immutableMap();
	}

	public void removeListener(CyclePathDownloadListener listener) {
		listeners.remove(listener);
	}

	/** Add a task to run in the context of the thread pool. */
	public void runTask(WorkerRunnable task, CyclePath cp) {
		// runnables and futures are updated together under this lock, so removeCyclePathFromQueue
		// sees both or neither.
		synchronized (runnables) {
			// If submit is rejected, the runnable stays in runnables with no future, so a later
			// removeCyclePathFromQueue can still find it and mark it cancelled.
			try {
				runnables.put(cp, task);
				Future future = threadPool.submit(task);
				futures.put(cp, future);
			} catch (RejectedExecutionException e) {
				MDVLogger.e(LOG_TAG, "Can't add a new cycle path download", e);
				e.printStackTrace();
			}
		}
	}

	public void shutDown() {

	}

	/** Estimates the size in MB of all tiles needed for the given CyclePath. */
	public static void estimateSizeInMB(final IGenericProgressListener listener, final CyclePath cyclePath, final MapConfiguration mapConfig) {
		long result = 0;
			int[] zoomlevelsToDownload = cyclePath.getPersistentZoomLevels();

			// Tiles are counted from the map configuration only and then multiplied by one for
			// each tile type that will be fetched: map, plus satellite and hybrid if supported.
			long factor = 1;
			if (cyclePath.isSatelliteTilesSupport()) {
				factor++;
			}
			if (cyclePath.isHybridTilesSupport()) {
				factor++;
			}
			for (int i = 0; i < zoomlevelsToDownload.length; i++) {
				Set<String> tilesSet = TileDownloader.tilesForRoute(cyclePath.getRoute(), mapConfig, zoomlevelsToDownload[i]);
				// Each tile is counted as 8192 bytes, and tiles are not deduplicated across zoom
				// levels. For example, 300 tiles at one level with satellite support gives 300 * 2
				// * 8192 = 4,915,200 bytes, which integer division turns into 4 MB.
				result = result + (tilesSet.size() * factor * 8192);

				long resultInMB = result / (1024 * 1024);
				if (listener != null) {
					listener.onProgress(resultInMB, 0);
				}
		}
		if (listener != null) {
			listener.onFinished(true, null);
		}
	}

	/**
	 * Synchronized, so the pool is created lazily at most once per instance.
	 */
	public synchronized void enqueueDownload(CyclePath cp, boolean startImmediatelly) {

		MDVLogger.d(LOG_TAG, "Enqueuing download: " + cp.getId() + " " + cp.getTitle());
		if (threadPool == null) {
			MDVLogger.d(LOG_TAG, "create new thread pool");
			threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		}

		WorkerRunnable wr;
		// If state already exists (a paused download, or one restored by previousDownloads), the
		// worker runs in resuming mode and keeps the stored progress. Otherwise a new ENQUEUED
		// state is recorded.
		if (currentState.containsKey(cp)) {
			wr = new WorkerRunnable(cp, this, true);
		} else {
			wr = new WorkerRunnable(cp, this, false);
			DownloadState ds = new DownloadState();
			ds.setState(DownloadState.STATE_ENQUEUED);
			currentState.put(cp, ds);
		}
		// This is set before submission because the worker reads it in run. When it is true, the
		// worker only computes the totals.
		cp.setSaveLater(!startImmediatelly);
		runTask(wr, cp);
	}

	/**
	 * Requires a currentState entry for cp. The state is set to PAUSE but kept, so a later
	 * enqueueDownload resumes the download instead of starting over. The listener may be null.
	 */
	public synchronized void pauseDownload(CyclePath cp, IGenericProgressListener listener) {
		MDVLogger.d(LOG_TAG, "Pausing download : " + cp.getId() + " " + cp.getTitle());
		currentState.get(cp).setState(DownloadState.STATE_PAUSE);
		removeCyclePathFromQueue(cp);
		for (CyclePathDownloadListener l : listeners) {
			l.onDownloadPaused(cp);
		}
		if (listener != null)
			listener.onFinished(true, null);
	}

	/**
	 * Cancelling the future with interruption ends a running worker's wait with an
	 * InterruptedException and keeps a queued worker from starting.
	 */
	protected void removeCyclePathFromQueue(CyclePath cp) {
		SystemClock.elapsedRealtime();
		Future<Runnable> future = futures.get(cp);
		if (future != null) {
			future.cancel(true);
			futures.remove(cp);
		}
		synchronized (runnables) {
			MDVLogger.d(LOG_TAG, "removing from queue: runnables size: " + runnables.size());
			WorkerRunnable runnable = runnables.get(cp);
			if (runnable != null) {
				// Marking the worker cancelled makes it ignore further tile responses and wakes
				// its wait. Clearing the pending sets stops it from requesting more tiles.
				runnable.setCancelled(true);
				runnable.clearPendingDownloads();
				runnables.remove(cp);
			} else {
				MDVLogger.e(LOG_TAG, "Warning no runnable for cyclepath " + cp.getId() + " " + cp.getTitle());
				for (Map.Entry<CyclePath, WorkerRunnable> entry : runnables.entrySet()) {
					MDVLogger.d(LOG_TAG, "in runnables cycle path id " + entry.getKey().getId());
				}
			}
			
			// The FutureTask returned by submit is the object sitting in the work queue, so this
			// drops a task that has not started yet.
			workQueue.remove(future);
		}

	}

	/**
	 * The state is removed at once so that the counts drop immediately, while the stored tiles are
	 * deleted by CyclePathRemover.
	 */
	public void cancelDownload(final CyclePath cp) {
		MDVLogger.d(LOG_TAG, "Cancel download : " + cp.getId() + " " + cp.getTitle());

		removeCyclePathFromQueue(cp);
		currentState.remove(cp);

		// remove the stored data in the background
		CyclePathRemover cpr = new CyclePathRemover(dbHelper, new IGenericProgressListener() {
			public void onStarted() {
			}

			public void onProgress(long progress, long total) {
			}

			// Listeners hear about the cancellation only after the remover reports back, whether
			// or not it succeeded.
			public void onFinished(boolean successful, String error) {
				onDownloadCancelled(cp);
			}
		}, this.context);
		cpr.execute(cp);
	}

	/**
	 * Reached from updateProgress when progress reaches total, and from run when there are no
	 * tiles at all. It drops the state, sets locally stored to 2, stamps the time and persists the
	 * path before listeners are told.
	 */
	protected void onDownloadFinished(CyclePath cyclePath) {
		MDVLogger.d(LOG_TAG, "onDownloadFinished: " + cyclePath.toString());
		currentState.remove(cyclePath);
		cyclePath.setLocallyStored(2);
		cyclePath.setModifiedTimeStamp(System.currentTimeMillis());
		dbHelper.insertOrUpdateCyclePath(cyclePath);
		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadFinished(cyclePath);
		}
	}

	/**
	 * Listeners are notified before the stored state is updated; a currentState entry for the path
	 * must exist. The debug branch does the same work and adds logging.
	 */
	public void onDownloadProgress(CyclePath cyclePath, long progress, long total) {
		if (CycleCommonApp.DEBUGGING_MODE_ENABLED) {

			StringBuffer sb = new StringBuffer();
			MDVLogger.v(LOG_TAG, "number of listeners: " + listeners.size());
			for (CyclePathDownloadListener listener : listeners) {
				sb.append(listener.getClass().toString()).append("  ");
				MDVLogger.v(LOG_TAG, "informing listener: " + listener.getClass());
				listener.onDownloadProgress(cyclePath, progress, total);
			}
			MDVLogger.d(LOG_TAG, "onDownloadProgress progress,total, listeners: " + progress + " " + total + " " + sb.toString());
		} else {
			for (CyclePathDownloadListener listener : listeners) {
				listener.onDownloadProgress(cyclePath, progress, total);
			}
		}
		currentState.get(cyclePath).setProgress(progress);
		currentState.get(cyclePath).setTotal(total);
	}

	/**
	 * Reached with a non-404 HTTP return code from an aborted tile request, or with 999 when
	 * writing or linking tiles fails. It persists locally stored 1, reports the error, then pauses
	 * the download the same way pauseDownload does, but without requiring a state entry.
	 */
	public void onDownloadError(CyclePath cyclePath, int errorCode) {
		MDVLogger.d(LOG_TAG, "onDownloadError: errorCode: " + errorCode + " " + cyclePath.toString());
		if (cyclePath.getLocallyStored() != 1) {
			cyclePath.setLocallyStored(1);
			dbHelper.insertOrUpdateCyclePath(cyclePath);
		}
		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadError(cyclePath, errorCode);
		}
		MDVLogger.d(LOG_TAG, "Pausing download due to errors: " + cyclePath.getId() + " " + cyclePath.getTitle());
		if (currentState.containsKey(cyclePath))
			currentState.get(cyclePath).setState(DownloadState.STATE_PAUSE);
		removeCyclePathFromQueue(cyclePath);

		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadPaused(cyclePath);
		}
	}

	public void onDownloadStarted(CyclePath cyclePath) {
		MDVLogger.d(LOG_TAG, "onDownloadStarted: " + cyclePath.toString());
		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadStarted(cyclePath);
		}
	}

	/**
	 * Only notifies listeners; cancelDownload has already removed the state.
	 */
	public void onDownloadCancelled(CyclePath cyclePath) {
		for (CyclePathDownloadListener listener : listeners) {
			listener.onDownloadCancelled(cyclePath);
		}
	}



	/**
	 * Each DownloadState goes through its copy constructor, so callers can change the result
	 * without touching the shared state.
	 */
	private static Map<CyclePath, DownloadState> immutableMap() {
		Map<CyclePath, DownloadState> result = new HashMap<CyclePath, DownloadState>();
		for (Map.Entry<CyclePath, DownloadState> entry : currentState.entrySet()) {
			DownloadState copy = new DownloadState(entry.getValue());
			result.put(entry.getKey(), copy);
		}
		return result;
	}



	/**
	 * Maps the partially stored cycle paths to their download state.
	 */
	public static synchronized Map<CyclePath, DownloadState> previousDownloads(MapConfiguration mapConfig, MapConfiguration satConfig, MapConfiguration hybridConfig, CyclePathDBHelper dbHelper) {
		final long begin = SystemClock.elapsedRealtime();
		Map<CyclePath, DownloadState> result;
		if (currentStateInitialized) {
			result = immutableMap();
		} else {
			result = new HashMap<CyclePath, DownloadState>();

			ICache mapCache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
			// Only the map cache is also checked by type; a cache registered under that class that
			// is not a LinkedMapTilesCache is replaced.
			if (mapCache == null || !(mapCache instanceof LinkedMapTilesCache)) {
				mapCache = ExternalStorageManager.createCache(DOWNLOADS_TYPE_MAP, true);
				mapCache = ExternalStorageManager.getInstance().registerCache(mapCache);
			}
			ICache satCache = ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
			if (satCache == null) {
				satCache = ExternalStorageManager.createCache("sat", true);
				satCache = ExternalStorageManager.getInstance().registerCache(satCache);
			}
			ICache hybridCache = ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
			if (hybridCache == null) {
				hybridCache = ExternalStorageManager.createCache("hyb", true);
				hybridCache = ExternalStorageManager.getInstance().registerCache(hybridCache);
			}
			List<CyclePath> cyclePaths = dbHelper.getSavedCyclePathsAsList();
			for(CyclePath cyclePath : cyclePaths){
				if (cyclePath.isPartiallyStoredLocal() && !currentState.containsKey(cyclePath)) {
					int progress = 0;
					int total = 0;
					// Progress and total are summed over the supported tile types. For example,
					// map 80 of 120 and satellite 40 of 120 gives a state of 120 of 240.
					DownloadState tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)mapCache, mapConfig, dbHelper);
					progress += tmp.getProgress();
					total += tmp.getTotal();
					if (cyclePath.isSatelliteTilesSupport()) {
						tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)satCache, satConfig, dbHelper);
						progress += tmp.getProgress();
						total += tmp.getTotal();
					}
					if (cyclePath.isHybridTilesSupport()) {
						tmp = downloadProgressOfCyclePath(cyclePath, (LinkedCache)hybridCache, hybridConfig, dbHelper);
						progress += tmp.getProgress();
						total += tmp.getTotal();
					}

					DownloadState ds = new DownloadState();
					ds.setState(DownloadState.STATE_PAUSE);
					ds.setProgress(progress);
					ds.setTotal(total);
					ds.setCyclePathId(cyclePath.getId());
					// currentState receives a copy and the caller receives ds, so edits to the
					// returned states do not leak into the shared map.
					currentState.put(cyclePath, new DownloadState(ds));
					result.put(cyclePath, ds);
				}
			}
			currentStateInitialized = true;
			final long curr = SystemClock.elapsedRealtime();
			MDVLogger.v("BENCHMARK",
					new StringBuilder().append("CyclePathDownloader:previousDownloads").append(" took: ").append(curr - begin).toString());

		}
		return result;
	}

	/**
	 * Computes progress from the cache links alone. Progress counts the route's tiles that the
	 * cache has linked to this path's id, and total counts the distinct tile keys across all zoom
	 * levels.
	 */
	public static DownloadState downloadProgressOfCyclePath(CyclePath cp, LinkedCache cache, MapConfiguration mapConfig, CyclePathDBHelper dbHelper) {
		DownloadState state;
		// With an invalid configuration, a paused placeholder is returned with error code 998,
		// error counter 1, total 999 and progress 0, and that total is then added into any sum
		// built from it.
		if (!mapConfig.isValid()) {
			state = new DownloadState();
			state.setState(DownloadState.STATE_PAUSE);
			state.setLastErrorCode(998);
			state.setErrorCounter(1);
			state.setTotal(999);
			state.setProgress(0);

		} else {
			if (!cp.isPartialTripsLoaded()) {
				dbHelper.loadPartialTrips(cp);
			}
			List<RoutePoint> route = cp.getRoute();
			int[] zoomlevelsToDownload = cp.getPersistentZoomLevels();
			// The TreeSet removes keys shared between zoom levels. For example, levels giving 10,
			// 20 and 40 keys with none shared give a total of 70.
			Set<String> tiles = new TreeSet<String>();
			for (int i = 0; i < zoomlevelsToDownload.length; i++) {
				tiles.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
			}

			int total = tiles.size();
			int progress = 0;
			for (String tile : tiles) {
				if (cache.hasLink(tile, String.valueOf(cp.getId()))) {
					progress++;
				}
			}
			state = new DownloadState();
			state.setState(DownloadState.STATE_PAUSE);
			state.setProgress(progress);
			state.setTotal(total);
		}
		return state;
	}

	public static int getActiveDownloads() {
		int result = 0;
		for (DownloadState ds : currentState.values()) {
			if (ds.getState() == DownloadState.STATE_DOWNLOADING)
				result++;
		}
		return result;
	}

	/**
	 * Counts every state that is not PAUSE, so both ENQUEUED and DOWNLOADING paths are included.
	 */
	public static int getActiveOrPendingDownloads() {
		int result = 0;
		for (DownloadState ds : currentState.values()) {
			if (ds.getState() != DownloadState.STATE_PAUSE)
				result++;
		}
		return result;
	}

	/**
	 * User actions on a download; the pause action takes a listener to be told when the pause is
	 * done, as pauseDownload does.
	 */
	public static interface CyclePathDownloadUserActions {
		public void onCancelAction(CyclePath cyclePath);

		public void onPauseAction(CyclePath cyclePath, IGenericProgressListener finishedListener);

		public void onResumeAction(CyclePath cyclePath);
	}

	// notified about the progress and the end of downloads
	public static interface CyclePathDownloadListener {
		/**
		 * progress and total are tile counts summed over every tile type of the path.
		 */
		public void onDownloadProgress(CyclePath cyclePath, long progress, long total);

		public void onDownloadFinished(CyclePath cyclePath);

		public void onDownloadError(CyclePath cyclePath, int errorCode);

		public void onDownloadStarted(CyclePath cyclePath);

		public void onDownloadPaused(CyclePath cyclePath);

		public void onDownloadCancelled(CyclePath cyclePath);
	}

	// Downloads the tiles of one cycle path; created for each enqueued download.
	class WorkerRunnable implements Runnable {


		private CyclePath cyclePath;
		/**
		 * This is the owning downloader; the worker reports through its on... methods and also
		 * calls some of them on the enclosing instance directly.
		 */
		private CyclePathDownloader listener;

		TileDownloader mapTileDownloader = null;
		TileDownloader satTileDownloader = null;
		TileDownloader hybridTileDownloader = null;
		/**
		 * total is the sum of tile counts for all types. progress goes up once for each tile that
		 * is linked from the cache, written, skipped on a 404 or failed; the worker is done when
		 * progress is at least total.
		 */
		AtomicLong total = new AtomicLong();
		AtomicLong progress = new AtomicLong();
		AtomicInteger requestedMapTiles = new AtomicInteger();
		/**
		 * The worker thread waits on this monitor, which updateProgress notifies on completion and
		 * setCancelled notifies on cancel.
		 */
		Object lock = new Object();


		
		/**
		 * When resuming, progress restarts from 0 in this worker, so updateProgress holds back
		 * events until they pass the previously stored progress.
		 */
		private boolean resuming;
		/**
		 * Set by setCancelled from another thread; once true, tile responses and aborts are
		 * ignored and the linking loop stops.
		 */
		private boolean isCancelled;
		
		
		/**
		 * These hold the keys still to be requested for each type. Each request is started only
		 * after the previous response for that type, so at most one request per type is in flight
		 * at a time.
		 */
		private Set<String> mapTilesToDownload;
		private Set<String> satTilesToDownload;
		private Set<String> hybridTilesToDownload;
		
		public WorkerRunnable(CyclePath cp, CyclePathDownloader downloader, boolean resuming) {
			cyclePath = cp;
			listener = downloader;
			this.resuming = resuming;
			// The type string chooses which cache gets the tile and which pending set supplies the
			// next key.
			final class TileDownloaderListener implements IHttpListener {
				private String type;
				public TileDownloaderListener(String type) {
					this.type = type;
				}
				public void onResponseReceived(HttpRequest request) {
					MDVLogger.v(LOG_TAG, "onResponseReceived cancelled: "+isCancelled);
					if(!isCancelled){
						if (request instanceof TileRequest) {
							TileRequest req = (TileRequest) request;
							// The whole response body is read into memory before it is written to
							// the cache.
							downloadSucceeded(type,req.getKey(), HttpRequest.readStreamToArray(req.getInputStream()));
						}
					}
				}
				public void onContentUpdate(HttpRequest request) {
				}
				public void onAborted(HttpRequest request) {
					if(!isCancelled){

							// a missing tile (404) is skipped instead of failing the download
							if (request.getReturnCode() != 404) {
								downloadFailed(request.getReturnCode());
							} else if (request instanceof TileRequest) {
								TileRequest req = (TileRequest) request;
								downloadSucceeded(type, req.getKey(), null);
							}
					}
						
				}
			};
			// Each tile type gets its own downloader, listener and storage formatter.
			mapTileDownloader = new TileDownloader(new TileDownloaderListener("map"), mapTilesFormatter);
			
			satTileDownloader = new TileDownloader(new TileDownloaderListener("sat"), satTilesFormatter);
			hybridTileDownloader = new TileDownloader(new TileDownloaderListener("hyb"), hybridTilesFormatter);
		}
		
		/**
		 * An empty pending set ends the request chain, because downloadSucceeded requests a next
		 * tile only when one remains.
		 */
		public void clearPendingDownloads(){
			synchronized(this){
				if(this.mapTilesToDownload!=null){
					mapTilesToDownload.clear();
				}
				if(this.satTilesToDownload!=null){
					satTilesToDownload.clear();
				}
				if(this.hybridTilesToDownload!=null){
					hybridTilesToDownload.clear();
				}
			}
		}

		/**
		 * The notify wakes the wait loop in run, which then sees the flag and leaves.
		 */
		public void setCancelled(boolean cancelled) {
			MDVLogger.d(LOG_TAG, "setCancelled "+cancelled);
			isCancelled = cancelled;
			if(isCancelled){
				synchronized(lock){
					lock.notify();
				}
			}
		}

		/**
		 * onDownloadError pauses the download and marks this worker cancelled through
		 * removeCyclePathFromQueue, so progress is normally not advanced after a failure.
		 */
		protected void downloadFailed(int returnCode) {
			listener.onDownloadError(cyclePath, returnCode);
			if (!isCancelled) {
				updateProgress();
			}
		}

		/**
		 * A null response, as for a 404, writes nothing but still moves the chain on and counts as
		 * progress. A write failure reports error 999 and returns without requesting the next tile
		 * or adding progress.
		 */
		protected void downloadSucceeded(String type, String key, byte[] response) {

			if (response != null) {
				MDVLogger.v(LOG_TAG, "downloadSucceeded ....");
				try {
					if (type == DOWNLOADS_TYPE_MAP) {
						mapTilesCache.writeFile(String.valueOf(cyclePath.getId()), key, response);
					} else if (type == "sat") {
						satTilesCache.writeFile(String.valueOf(cyclePath.getId()), key, response);
					} else if (type == "hyb") {
						hybridTilesCache.writeFile(String.valueOf(cyclePath.getId()), key, response);
					}
				} catch (IOException e) {
					MDVLogger.e(LOG_TAG, "Couldn't write to file: " + key+" "+e.getLocalizedMessage());
					e.printStackTrace();
					onDownloadError(cyclePath, 999);
					return;
				}
			}else{
				MDVLogger.v(LOG_TAG, "downloadFailed....but skip to next tile");
			}
			
			if (DOWNLOADS_TYPE_MAP.equals(type)) {
				if (mapTilesToDownload != null && !mapTilesToDownload.isEmpty()) {
					String next = mapTilesToDownload.iterator().next();
					mapTilesToDownload.remove(next);
					mapTileDownloader.requestTile(next, false);
					MDVLogger.v(LOG_TAG, "next tile requested: "+next);
				}
			} else if ("sat".equals(type)) {
				if (satTilesToDownload != null && !satTilesToDownload.isEmpty()) {
					String next = satTilesToDownload.iterator().next();
					satTilesToDownload.remove(next);
					satTileDownloader.requestTile(next, false);
					MDVLogger.v(LOG_TAG, "next tile requested: "+next);
				}
			} else if ("hyb".equals(type)) {
				if (hybridTilesToDownload != null && !hybridTilesToDownload.isEmpty()) {
					String next = hybridTilesToDownload.iterator().next();
					hybridTilesToDownload.remove(next);
					hybridTileDownloader.requestTile(next, false);
					MDVLogger.v(LOG_TAG, "next tile requested: "+next);
				}
			}

			MDVLogger.v(LOG_TAG, "downloadSucceeded done");
			updateProgress();
		}

		/**
		 * Lowers the thread priority so that downloading competes less with the rest of the app.
		 */
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			if (!cyclePath.isPartialTripsLoaded()) {
				dbHelper.loadPartialTrips(cyclePath);
			}
			
			// Only a new download persists locally stored 1, stores its ordering and announces the
			// start; a resumed download is just saved again.
			if (!resuming) {
				cyclePath.setLocallyStored(1);
				dbHelper.insertOrUpdateCyclePath(cyclePath);
				dbHelper.insertCyclePathOrdering(cyclePath);
				listener.onDownloadStarted(cyclePath);
				MDVLogger.d(LOG_TAG, "Executing: " + cyclePath.getTitle());
			} else {
				dbHelper.insertOrUpdateCyclePath(cyclePath);
			}

			// In this branch no tile is fetched and the state is not marked DOWNLOADING; run
			// returns and frees the pool thread. For example, map 100 plus satellite 100 stores a
			// total of 200.
			if (cyclePath.isSaveLater()) {
				// only compute the total number of tiles
				long total = 0;
				DownloadState st = currentState.get(cyclePath);
				DownloadState tmp = downloadProgressOfCyclePath(cyclePath,mapTilesCache, mapConfig, dbHelper);
				total += tmp.getTotal();
				if (cyclePath.isSatelliteTilesSupport()) {
					total += downloadProgressOfCyclePath(cyclePath,satTilesCache, satConfig, dbHelper).getTotal();
				}
				if (cyclePath.isHybridTilesSupport()) {
					total += downloadProgressOfCyclePath(cyclePath, hybridTilesCache, hybridConfig, dbHelper).getTotal();
				}
				st.setTotal(total);

			} else {
				currentState.get(cyclePath).setState(DownloadState.STATE_DOWNLOADING);
				
				downloadAndSaveMapTiles();
				

				// With no tiles, for example no zoom levels, updateProgress never runs, so the
				// download is finished here and the wait loop exits at once.
				if (total.get() == 0) {
					onDownloadFinished(cyclePath);
				}
				try {
					synchronized (lock) {
						// The worker thread blocks here until updateProgress sees progress reach
						// total or setCancelled is called. That keeps a pool thread occupied for
						// the whole download, so with a pool of 2 at most two cycle paths download
						// at once and the rest wait in the queue.
						while (!isCancelled && progress.get() < total.get()) {
							lock.wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MDVLogger.d(LOG_TAG, "***************************************************************************************** shouldn't be here");
				MDVLogger.d(LOG_TAG, "Executing done: " + cyclePath.getTitle());


			}

		}

		/**
		 * Every tile set is built and added to total before any linking or requesting starts. If
		 * it were done per type, progress from the cached map tiles could reach a partial total
		 * and finish the download early.
		 */
		protected void downloadAndSaveMapTiles() {
			MDVLogger.d(LOG_TAG, "Downloading map tiles...");
			
			final List<RoutePoint> route = cyclePath.getRoute();
			final int[] zoomlevelsToDownload = cyclePath.getPersistentZoomLevels();

			@SuppressWarnings("unchecked")
			Set<String>[] data = new TreeSet[3];
			{
				Set<String> tiles = new TreeSet<String>();
				// Configurations are fetched fresh from CycleCommonApp here, not taken from the
				// downloader's fields.
				MapConfiguration mapConfig = CycleCommonApp.getMapConfig(DOWNLOADS_TYPE_MAP);
				int i;
				for (i = 0; i < zoomlevelsToDownload.length; i++) {
					tiles.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
				}
				total.addAndGet(tiles.size());
				data[0] = tiles;
				if (cyclePath.isSatelliteTilesSupport()) {
					Set<String> tiles2 = new TreeSet<String>();
					mapConfig = CycleCommonApp.getMapConfig("sat");
					for (i = 0; i < zoomlevelsToDownload.length; i++) {
						tiles2.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
					}
					total.addAndGet(tiles2.size());
					data[1] = tiles2;
				}
				if (cyclePath.isHybridTilesSupport()) {
					Set<String> tiles2 = new TreeSet<String>();
					mapConfig = CycleCommonApp.getMapConfig("hyb");
					for (i = 0; i < zoomlevelsToDownload.length; i++) {
						tiles2.addAll(TileDownloader.tilesForRoute(route, mapConfig, zoomlevelsToDownload[i]));
					}
					total.addAndGet(tiles2.size());
					data[2] = tiles2;
				}

				mapTilesToDownload = linkOrDownloadTiles(data[0], mapTileDownloader, mapTilesCache);
				if (mapTilesToDownload != null && !mapTilesToDownload.isEmpty()) {
					String first = mapTilesToDownload.iterator().next();
					mapTilesToDownload.remove(first);
					mapTileDownloader.requestTile(first, false);
			
				}
				
				if (cyclePath.isSatelliteTilesSupport()) {
					satTilesToDownload = linkOrDownloadTiles(data[1], satTileDownloader, satTilesCache);
					if (satTilesToDownload != null && !satTilesToDownload.isEmpty()) {
						// As with the map tiles, the first satellite key is removed from the
						// pending set before it is requested.
						String first = satTilesToDownload.iterator().next();
						satTilesToDownload.remove(first);
						satTileDownloader.requestTile(first, false);
					}
				}
				if (cyclePath.isHybridTilesSupport()) {
					hybridTilesToDownload = linkOrDownloadTiles(data[2], hybridTileDownloader, hybridTilesCache);
					if (hybridTilesToDownload != null && !hybridTilesToDownload.isEmpty()) {
						String first = hybridTilesToDownload.iterator().next();
						hybridTilesToDownload.remove(first);
						hybridTileDownloader.requestTile(first, false);
					}
				}
				for (i = 0; i < data.length; i++) {
					data[i] = null;
				}
			}
			MDVLogger.v(LOG_TAG, "Downloading map tiles done.");
		}

		/**
		 * Returns the keys that are not yet cached, in sorted order, or null if the worker is
		 * cancelled part way through. Cached keys count as progress and are linked to the path in
		 * one call.
		 */
		protected Set<String> linkOrDownloadTiles(Set<String> tiles, TileDownloader downloader, LinkedCache cache) {
			Set<String> tilesToDownload = new TreeSet<String>();
			MDVLogger.d(LOG_TAG, "linkOrDownloadTiles...");
			// Link in cache to avoid removal in maintainance
			Set<String> links = new HashSet<String>();

			for (String key : tiles) {
				if(isCancelled){
					MDVLogger.d(LOG_TAG, "downloadAndSaveMapTiles#isCancelled");
					tilesToDownload = null;
					return tilesToDownload;
				}
				MDVLogger.v(LOG_TAG, "cache: \t" + cache.getClass().toString() +" in-Cache: "+cache.inCache(key));
				if (cache.inCache(key)) {
					links.add(key);
					updateProgress();
				} else {
					tilesToDownload.add(key);
				}
			}
			try {
				// If linking fails, error 999 is reported but the set of keys to download is still
				// returned.
				cache.increaseLinkCount(String.valueOf(cyclePath.getId()), links);
			} catch (IOException e) {
				MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
				e.printStackTrace();
				onDownloadError(cyclePath, 999);
			}
			
			MDVLogger.d(LOG_TAG, "linkOrDownloadTiles done");
			return tilesToDownload;
		}

		/**
		 * Increments before comparing. When progress reaches total, the owner is told the download
		 * finished and the worker is woken.
		 */
		public void updateProgress() {

			MDVLogger.v(LOG_TAG, "Updating progress: " + progress.get() + " total: " + total.get()+" resuming: "+resuming);
			progress.getAndIncrement();
			
			if (progress.get() >= total.get()) {
				listener.onDownloadFinished(cyclePath);
				synchronized (lock) {
					lock.notify();
				}
			} else if (resuming) {
				try {
					// For example, with a stored progress of 50, the first 50 increments are
					// silent and the 51st is reported. A missing state entry ends up in the catch
					// below.
					if (progress.get() > currentState.get(cyclePath).getProgress()) {
						listener.onDownloadProgress(cyclePath, progress.get(), total.get());
					}
				} catch (NullPointerException e) {
					MDVLogger.e(LOG_TAG, "ERROR: currentState doesn't have cycle path to resume: " + cyclePath.getId());
					e.printStackTrace();
				}
			} else {
				listener.onDownloadProgress(cyclePath, progress.get(), total.get());
			}
			MDVLogger.v(LOG_TAG, "Updating progress done");
		}

		/**
		 * Only the map tile downloader is exposed; replacing it affects map requests only.
		 */
		public TileDownloader getTileDownloader() {
			return mapTileDownloader;
		}

		public void setTileDownloader(TileDownloader tileDownloader) {
			this.mapTileDownloader = tileDownloader;
		}
	}

}
