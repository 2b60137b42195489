/*
 * Routes cycle-path tile download requests and progress listeners to a bound
 * CyclePathTileDownloaderService. Requests and listeners that arrive before the service connection
 * exists are parked in two sets, and onServiceConnected drains both into the service.
 * isServiceRunning turns true as soon as binding is requested, so a null downloadService is what
 * shows the service is not yet usable. The class also builds the four tabs and installs
 * BfRAppConfig before the base onCreate runs.
 */
package com.ixvatro.bayernnetz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloader.CyclePathDownloadListener;
import com.ixvatro.cycleCommon.util.storage.CyclePathTileDownloaderService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BayernnetzFuerRadlerApp extends CycleCommonApp {

	/**
	 * True from the bindService request until unbind or disconnect, including the gap before
	 * onServiceConnected delivers the service.
	 */
	private boolean isServiceRunning;
	private static final String LOG_TAG = "BayernnetzFuerRadlerApp";
	@Override
	public boolean isServiceRunning() {
		return isServiceRunning;
	}

	@Override
	public void setServiceRunning(boolean serviceRunning) {
		isServiceRunning = serviceRunning;
		
	}

	@Override
	public void serviceStopped() {
		// Clears the flag and the service reference, so the next enqueueDownload binds again and
		// queues until connected.
		this.unbindService(connection);
		isServiceRunning = false;
		downloadService = null;
	}

	
	private CyclePathTileDownloaderService downloadService = null;
	/**
	 * Downloads requested while downloadService is null; guarded by
	 * downloadsWaitingForServiceLockObject and reset to null once drained.
	 */
	private Set<CyclePathHolder> downloadsWaitingForService = null;
	private final Object downloadsWaitingForServiceLockObject = new Object() ;
	/**
	 * Listeners registered while the service is unavailable; handed to the service and emptied on
	 * connection.
	 */
	private Set<CyclePathDownloadListener> listenersWaitingForService = null;
	
	@Override
	public Map<CyclePath, DownloadState> addDownloadListener(
			CyclePathDownloadListener listener) {
		
		MDVLogger.v(LOG_TAG, "add listener: "+listener);
		
		Map<CyclePath, DownloadState> downloads ;
		
		// Both checks are needed because isServiceRunning is already true during binding while
		// downloadService is still null. Otherwise the listener is queued once and the caller gets
		// the downloads previousDownloads reads through dbHelper and the three map configs.
		if (isServiceRunning && downloadService != null) {
			downloads = downloadService.addListener(listener);
		} else {
			// queue until booted
			if (listenersWaitingForService == null)
				listenersWaitingForService = new HashSet<CyclePathDownloadListener>() ;
			
			if (!listenersWaitingForService.contains(listener))
				listenersWaitingForService.add(listener);
			
			
			// previous downloads in case the service is not running
			downloads = CyclePathTileDownloader.previousDownloads(mapConfig, satMapConfig, hybridMapConfig, dbHelper);
		}
		
		return downloads;
		
	}


		@Override
	public void cancelDownload(CyclePath cp,
			IGenericProgressListener downloadProgressBar) {
		MDVLogger.d(LOG_TAG, "Cancelling download: "+cp.toString()) ;
		
		// When the service is not connected this does nothing, and a matching request in
		// downloadsWaitingForService stays queued.
		if (downloadService != null) {
			downloadService.cancelDownload(cp);
		}
		
		

	}
	
	@Override
	public synchronized void  enqueueDownload (CyclePath cp, boolean saveNow) {
		enqueueDownload(cp, saveNow, null);
	}

	
	@Override
	public void doBindService() {
		if (!isServiceRunning) {
			
			Intent i = new Intent(this, CyclePathTileDownloaderService.class);
	
			this.bindService(i, connection, Context.BIND_AUTO_CREATE) ;
			// Set before the connection arrives, so repeated calls during binding do not call
			// bindService again.
			this.isServiceRunning = true;
			
		}
	}

	@Override
	public void doUnbindService() {
		
		if (isServiceRunning) {
			this.unbindService(connection);
			isServiceRunning = false;
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The cast requires the binder to be the service's LocalBinder.
			BayernnetzFuerRadlerApp.this.downloadService = ((CyclePathTileDownloaderService.LocalBinder)service).getService() ;


			// when bound, fire queued download requests.
			synchronized (downloadsWaitingForServiceLockObject) {
				if (downloadsWaitingForService != null) 
				{
					Iterator<CyclePathHolder> iter = downloadsWaitingForService.iterator();
					
					// Each holder is sent to the service and removed, so a later reconnection
					// cannot enqueue it twice.
					while(iter.hasNext()) {
						CyclePathHolder holder = iter.next();
						downloadService.enqueueDownload(holder.cyclePath, holder.saveNow, holder.mapTypesToDownload);
						iter.remove();
					}
					
					// The loop leaves the set empty, so it is dropped here and enqueueDownload
					// creates a fresh one next time.
					if (downloadsWaitingForService.isEmpty()) {
						downloadsWaitingForService = null;
					}
		
				}
			}
			
			if (listenersWaitingForService != null) 
			{
				Iterator<CyclePathDownloadListener> iterator = listenersWaitingForService.iterator();
				while(iterator.hasNext()) {
						
					final CyclePathDownloadListener listener = iterator.next();
						
						
						// The map a queued listener got at registration came from
						// previousDownloads, so it is replaced here with the service's current
						// state.
						Map<CyclePath, DownloadState> downloads =  BayernnetzFuerRadlerApp.this.downloadService.addListener(listener) ;
						
						listener.setCurrentDownloads(downloads);
						
						iterator.remove();
				}

				if (listenersWaitingForService.isEmpty()) {
					listenersWaitingForService = null;
				}

			}

			
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both lets the next enqueueDownload bind again instead of calling a dead
			// reference.
			BayernnetzFuerRadlerApp.this.downloadService = null;
			isServiceRunning = false;
			
		}
		
	};

	@Override
	public synchronized void enqueueDownload(CyclePath cp, boolean saveNow,
			List<String> mapTypesToDownload) {

		// Binding is asynchronous, so right after the first bind downloadService is usually still
		// null and the request goes to the queue below.
		doBindService();
		
		if (downloadService == null) {
			// queue until booted
			synchronized (downloadsWaitingForServiceLockObject) {
				if (downloadsWaitingForService == null)
					downloadsWaitingForService = new HashSet<CycleCommonApp.CyclePathHolder>();
				// The holder keeps all three arguments so onServiceConnected can replay the exact
				// call.
				final CyclePathHolder holder = new CyclePathHolder() ;
				holder.cyclePath = cp;
				holder.saveNow = saveNow;
				holder.mapTypesToDownload = mapTypesToDownload ;
				
				
				downloadsWaitingForService.add(holder);
			}
			
		} else {
			downloadService.enqueueDownload(cp, saveNow, mapTypesToDownload);
		}
		
	}
	
	@Override
	 protected void initComponents() {
		super.initComponents();
		
		// Replaces the GPX manager after the base setup, built on the application context.
		gpxManager = new GPXManager(this.getApplicationContext());
	}


	@Override
	public void initTabbar(TabHost tabHost) {
		// Resources for icons in tabbar
		Resources res = getResources();

				
		// Tab aroundMe
    	Intent intent = new Intent().setClass(this, BfRTabbedMyPlaceActivity.class);
        // Tags matter: BayernnetzActivity switches to "myBfR" after importing a GPX track.
        TabSpec spec = tabHost.newTabSpec("aroundMe")
          .setIndicator("Standort", res.getDrawable(android.R.drawable.star_on))
          .setContent(intent);        
        tabHost.addTab(spec);
		
        // Tab BfR - cycle paths
        intent = new Intent().setClass(this, BfRTabbedCyclePathActivity.class);   
        spec = tabHost.newTabSpec("BfR")
          .setIndicator("BfR", res.getDrawable(android.R.drawable.star_on))
          .setContent(intent);        
        tabHost.addTab(spec);			

        // Tab Routing
        intent = new Intent().setClass(this, BfRTabbedRoutingActivity.class);
        spec = tabHost.newTabSpec("routing")
          .setIndicator("Routing", res.getDrawable(android.R.drawable.star_on))
          .setContent(intent);        
        tabHost.addTab(spec);
     
        // Tab Offline
    	intent = new Intent().setClass(this, BfROfflineActivity.class);
    	spec = tabHost.newTabSpec("myBfR")
    	  .setIndicator("MyBfR", res.getDrawable(android.R.drawable.star_on))
    	  .setContent(intent);
    	tabHost.addTab(spec);
	}

	
	@Override
    public void onCreate() {

    	// Installed before super.onCreate(), so the config is in place while the base class
    	// initialises.
    	AppConfig.init(new BfRAppConfig());

        super.onCreate();
        
    }
    



	@Override
	public void pauseDownload(CyclePath cp,
			IGenericProgressListener downloadProgressBar) {
		MDVLogger.d(LOG_TAG, "Cancelling download: "+cp.toString()) ;
		
		if (downloadService != null) {
			downloadService.pauseDownload(cp);
		}
		
		
	}

	@Override
	public void removeDownloadListener(CyclePathDownloadListener listener) {
		
		if (listener != null ) {
			MDVLogger.v(LOG_TAG, "removing listener: "+listener);
			
			if (downloadService != null) {
				downloadService.removeListener(listener);
			}
			
			if (listenersWaitingForService != null) {
				listenersWaitingForService.remove(listener);
			}
			
		}
	}

	@Override
	public void resumeDownload(CyclePath cp) {
		MDVLogger.d(LOG_TAG, "resuming download: "+cp.toString()) ;

		// Goes through the same bind-or-queue path as a new download, with saveNow true and no map
		// type list.
		enqueueDownload(cp, true);
		
	}

}
