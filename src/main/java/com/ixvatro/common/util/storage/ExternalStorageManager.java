/*
 * Keeps one process-wide manager that roots every registered cache under a package-named folder on
 * external storage, creates the cache folders and runs their cleanup. init must be called first
 * with a context. It decides from the app preference and the mount state whether external storage
 * is used, points all caches at that folder or at null, then posts policy cleanup and forces a
 * full clean of system-owned caches when their total size passes the limit. registerCache and
 * setExternalStoragePresent later keep new caches and state changes on the same folder, and
 * listeners hear of every change in presence.
 */
package com.ixvatro.common.util.storage;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.gis.GISDataCache;
import com.ixvatro.efa.gis.LinkedGISDataCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExternalStorageManager {
	public interface ExternalStorageStateListener {
			void onExternalStorageStatePresent(boolean isPresent);
	}
	/**
	 * Maps a type constant to a cache class and picks the linked variant when forFragments is
	 * true. Any other type, including one in different case, throws IllegalArgumentException, and
	 * a null type throws NullPointerException.
	 */
	public static ICache createCache(final String cacheType, boolean forFragments) {
		Cache cache = null;
		
		if (cacheType.equals(ICache.TYPE_MAP)) {
			if(forFragments) {
				cache = new LinkedMapTilesCache();
			} else {
				cache = new MapTilesCache();			
			}
		}
		else if (cacheType.equals(ICache.TYPE_SATELLITE)) {
			if(forFragments) {
				cache = new LinkedSatMapTilesCache();
			} else {
				cache = new SatMapTilesCache();			
			}
		}
		else if (cacheType.equals(ICache.TYPE_HYBRID)) {
			if(forFragments) {
				cache = new LinkedHybridMapTilesCache();
			} else {
				cache = new HybridMapTilesCache();			
			}
		}
		
		else if (cacheType.equals(ICache.TYPE_GIS_DATA)) {
			if(forFragments) {
				cache = new LinkedGISDataCache();
			} else {
				cache = new GISDataCache();			
			}
		}
		
		else if (cacheType.equals(ICache.TYPE_OSM)) {
			if(forFragments) {
				cache = new LinkedOSMMapTilesCache();
			} else {
				cache = new OSMMapTilesCache();			
			}
		}
		
		else if (cacheType.equals(ICache.TYPE_IT_LOS)) {
			if(forFragments) {
				cache = new LinkedITLOSMapTilesCache();
			} else {
				cache = new ITLOSMapTilesCache();			
			}
		}
		else {
			throw new IllegalArgumentException("Can't create an appropriate instance of ICache of type: " + cacheType);
		}
		
		return cache;
	}
	
	/**
	 * Creates the single instance lazily; the method is synchronized so two first callers cannot
	 * create two instances.
	 */
	public static synchronized ExternalStorageManager getInstance() {
		if (instance == null) {
			instance = new ExternalStorageManager();
		}
		return instance;
	}
	private static ExternalStorageManager instance = null;
	private static final String LOG_TAG = "ExternalStorageManager";
	/**
	 * 100,000,000 bytes, compared in init against the summed sizes of all registered caches.
	 */
	private static final long MAX_CACHE_SIZE = 100000000L;			
	
	private Context context;
	
	private final List<ICache> caches = new ArrayList<ICache>();
	File externalCacheDir = null;
	/**
	 * The set is synchronized, but iterating it still needs a lock on the set itself, as
	 * setExternalStoragePresent takes.
	 */
	Set<ExternalStorageStateListener> listeners = Collections.synchronizedSet(new HashSet<ExternalStorageManager.ExternalStorageStateListener>());
	
	public void addExternalStorageStateListener(ExternalStorageStateListener listener) {
		listeners.add(listener);
		// A new listener is told the current state at once, not only on the next change.
		listener.onExternalStorageStatePresent(externalStoragePresent());
	}

	/**
	 * Defaults to enabled when ProfileManager throws NullPointerException. A missing (null)
	 * preference, or any value other than exactly "true", disables the cache.
	 */
	private boolean cacheEnabled() {
		String cacheEnabled = "true";
		try {
			cacheEnabled = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
		} catch(NullPointerException ex) {
			Log.w(LOG_TAG, "Most likely ProfileManager isn't setup correctly");
		}
		return (cacheEnabled != null && cacheEnabled.equals("true"));
	}
	
	private void cleanCaches() {
		// Handler() binds to the calling thread's Looper, so the cleanup runs later on that
		// thread, and a call from a thread without a Looper throws.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (caches) {
					for (ICache cache : caches) {
						cache.cleanCache();
					}
				}
				
			}
		});
	}

	
	/**
	 * Only system-owned caches are emptied; see enforceCleaning.
	 */
	public void clear(final IGenericProgressListener listener) {
		enforceCleaning(listener);
	}
	
	public void deregisterCache(ICache cache) {
		synchronized (caches) {
			Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
			caches.remove(cache);
		}
	}
	
	private void enforceCleaning(final IGenericProgressListener listener) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (caches) {
					for (ICache cache : caches) {
						// Caches with OWNERSHIP_USER are skipped, so their data survives both
						// clear and the size limit.
						if (cache.getOwnership() == ICache.OWNERSHIP_SYSTEM) {							
							cache.forceCleanCache();
						}
					}
					if (listener != null) {
						// Called after all system-owned caches are emptied, on the handler's
						// thread, and it always reports success as true.
						listener.onFinished(true, null);
					}
				}
			}
		});
	}
	
	public boolean externalStoragePresent() {
		// This only says that init or setExternalStoragePresent set a cache root, not that the
		// medium is mounted at this moment.
		return externalCacheDir != null;
	}
	
	public double freeSpaceInGB() {
		double giga = -1;
		
		if (Environment.getExternalStorageDirectory() != null) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Available blocks times block size, divided by 2^30. For example, 1,048,576 free
			// blocks of 4096 bytes give 4.0. Returns -1 when there is no external storage
			// directory.
			giga = (double)stat.getAvailableBlocks() * stat.getBlockSize() / 1073741824d;
		}
		
		return giga;
	}
	
	public double freeSpaceInMB() {
		double mb = -1;
		if (Environment.getExternalStorageDirectory() != null) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Same byte count divided by 2^20, so 10,000 blocks of 4096 bytes give 39.0625.
			mb = (double)stat.getAvailableBlocks() * stat.getBlockSize() / 1048576d;
		}
		return mb;
	}
	
	public ICache getCache(Class cacheClass) {
		synchronized (caches) {
			for (ICache cache : caches) {
				// Matches the exact runtime class, so a subclass is not found by its parent class.
				// Returns the first match, or null when none matches.
				if (cache.getClass().equals(cacheClass)) {
					return cache;
				}
			}
			return null;
		}
	}
	
	public File getExternalCacheDir() {
		// Uses context, so this may only run after init has stored it.
		File file = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!file.exists()) {
			file.mkdirs();
			// The .nomedia marker is written only when the folder is newly created, and a failure
			// to write it is ignored.
			File noMedia = new File(file, ".nomedia");
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
			}
		}
		return file;
	}
	
	/**
	 * @param context of the application
	 * initializes manager and cleans cache if conditions are met
	 */
	public void init(Context context) {
		Log.d(LOG_TAG, "ExternalStorageManager#init");
		long begin = SystemClock.elapsedRealtime();
		// The context must be stored before getExternalCacheDir below uses it.
		this.context = context;
		if (cacheEnabled() && sdCardPresent()) {
			externalCacheDir = getExternalCacheDir(); //.nomedia added here...
			// Registered caches must be re-rooted before cleaning, or they would clean their old
			// or null directories.
			updateCachesParentDir();

			cleanCaches();
			// The posted cleanup has not run yet when this check happens, so the size compared is
			// the size before policy cleanup.
			if (totalCacheSize() > MAX_CACHE_SIZE) {
				enforceCleaning(null);
			}
			
		} else {
			externalCacheDir = null;
			// With a null root every cache loses its directory, and Cache's load, write and clean
			// calls then return null or do nothing.
			updateCachesParentDir();
		}
		Log.d("BENCHMARK", "init took: " + (SystemClock.elapsedRealtime() - begin));
	}
	
	/**
	 * Roots the cache and creates its folder without adding it to the list, so later storage
	 * changes and cleanups do not reach it.
	 */
	public void initCache(ICache cache) {
		cache.setRootDirectory(externalCacheDir);
		File cacheDir = cache.getDirectory();
		if (cacheDir != null) {
			cacheDir.mkdirs();
		}
	}
	
	/**
	 * Uses the same exact-class match as getCache.
	 */
	public boolean isCacheRegistered(Class<? extends ICache> cacheClass) {
		for (ICache cache : caches) {
			if (cache.getClass().equals(cacheClass)) {
				return true;
			}
		}
		return false;
	}
	
	/** Registers caches and creates directories on external storage.<br/>Cache needs to be ICache <br /><br />
	 * 
	 *	If an equal cache has been registered before, the already registered instance is returned. <br /><br />
	 * 
	 *  This method should only be used when setting up the caches.
	 */
	public ICache registerCache(ICache cache) {
		// A separate final copy is needed because the thread below captures it, while cache itself
		// may be reassigned further down.
		final ICache cacheToClean = cache;
		synchronized (caches) {
			// contains uses equals, which for Cache compares the class and the directory part. Two
			// instances of the same cache class with the same part therefore count as one.
			if (!caches.contains(cache)) {
				Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
				caches.add(cache);
				cache.setRootDirectory(externalCacheDir);
				File cacheDir = cache.getDirectory();
				if (cacheDir != null) {
					cacheDir.mkdirs();
				}
	
				// Policy cleanup of the new cache runs on its own thread, so registration does not
				// wait for the file scan.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						cacheToClean.cleanCache();
					}
				});
				t.start();
			} else {
				Log.d(LOG_TAG, "Registering cache: " + cache.getClass() + " requested. But already in list, using existing reference instead");
				// The caller gets the instance registered earlier and should use that one; the
				// passed instance is dropped.
				cache = caches.get(caches.indexOf(cache));
			}
			return cache;
		}
	}
	
	public void removeExternalStorageStateListener(
			ExternalStorageStateListener listener) {
		listeners.remove(listener);
	}

	private boolean sdCardPresent() {
		long beginSdCardPresent = SystemClock.elapsedRealtime();
		boolean present = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		Log.d(LOG_TAG, "sdCardPresent: " + (SystemClock.elapsedRealtime() - beginSdCardPresent));
		return present;
	}

	public void setExternalStoragePresent(boolean present) {
		Log.d(LOG_TAG, "External storage present: " + present);
		if (present) {
			// Each change recomputes the folder and re-roots every cache before listeners are
			// told, so listeners see caches that already point at the new place.
			externalCacheDir = getExternalCacheDir();
		} else {
			externalCacheDir = null;
		}
		updateCachesParentDir();
		synchronized (listeners) {
			Iterator<ExternalStorageStateListener> iter = listeners.iterator();
			while (iter.hasNext()) {
				ExternalStorageStateListener l = iter.next();
				l.onExternalStorageStatePresent(present);
			}
		}
	}

	
	public long size(boolean inMB) {
		long result = totalCacheSize();
		long factor = 1;
		if(inMB) {
			// Converts to decimal megabytes with integer division, so 250,999,999 bytes give 250.
			factor = 1000000L;
		} 
		return result/factor;
	}
	
	
	private long totalCacheSize() {
		long result = 0;
		
		synchronized (caches) {
			for (ICache cache : caches) {
				// Each cache's size walks its whole folder tree while the list lock is held.
				result +=  cache.size();
			}
			return result;
		}
	}

	private void updateCachesParentDir() {
		synchronized (caches) {
			for (ICache cache : caches) {
				cache.setRootDirectory(externalCacheDir);
				File directory = cache.getDirectory();
				// A failure to create the directory is only logged, and the cache keeps that
				// directory anyway.
				if(directory != null && !directory.exists()) {
					boolean created = directory.mkdirs();
					if(!created) {
						Log.e(LOG_TAG, "Couldn't create directory: " + directory.getAbsolutePath());
					}
				}
			}
		}
	}
}
