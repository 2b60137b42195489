/*
 * Bound service that owns one CyclePathDownloader and keeps a status-bar notification of pending
 * cycle-path downloads. onCreate builds the ongoing notification. onBind builds the tile
 * formatters for the map, satellite and hybrid layers, creates the downloader and registers this
 * service as its listener. The download callbacks and the enqueue, pause and cancel methods
 * rewrite the notification text with the active-download count. When the downloader reports no
 * active or pending downloads, stopAndNotifyApp clears the notification, stops the service and
 * tells the application.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.MainScreen;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CyclePathDownloaderService extends Service implements CyclePathDownloader.CyclePathDownloadListener {

	/**
	 * Every update is posted under this one id, so each new message replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 42;
	private CyclePathDownloader cyclePathDownloader;
	private static CyclePathDBHelper dbHelper;
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    
    /**
     * Ids of paths whose download is already reflected in the notification. onDownloadProgress
     * uses it so that it changes the text only once per path.
     */
    Set<Long> cyclePathIds =  new HashSet<Long>();

	// This is the object that receives interactions from clients.
	private final IBinder binder = new LocalBinder();

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public CyclePathDownloaderService getService() {
			return CyclePathDownloaderService.this;
		}
	}


	/**
	 * The downloader exists only after this runs, so clients must bind before they call
	 * enqueueDownload, pauseDownload, cancelDownload or the listener methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The high-density tile URL is used only when it is configured and the screen is over 210
		// and under 300 dpi, or 420 dpi and up. For example, 240 dpi takes it, while 320 dpi falls
		// between the ranges and keeps the default URL.
		if ((AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi!=null && ((metrics.densityDpi>210 && metrics.densityDpi<300) || metrics.densityDpi >= 420))) {
			baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
		}
		String extension = AppConfig.getInstance().Map_Layer1_Extension;
		ITiletStorageFormatter mapTileFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);
		
		baseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
		extension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
		ITiletStorageFormatter satTileFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

		baseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
		extension = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
		ITiletStorageFormatter hybridTileFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

		String locale = getResources().getConfiguration().locale.getLanguage();
		if (locale.length()==0) locale = null;

		dbHelper = ((CycleCommonApp)getApplication()).getDBHelper();
		cyclePathDownloader = new CyclePathDownloader(dbHelper, mapTileFormatter, satTileFormatter, hybridTileFormatter, getApplicationContext());
		cyclePathDownloader.addListener(this);
		return binder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * START_STICKY asks the system to recreate the service if it is killed while started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_STICKY;
	}

	@Override
	public void onCreate() {
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.statusbar_cyclepath_download, getString(R.string.app_name), System.currentTimeMillis());
        // Ongoing and no-clear flags stop the user from swiping the download notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
	}

	@Override
	public void onDestroy() {
	  if (cyclePathDownloader != null) {
		cyclePathDownloader.shutDown();
	  }
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Unregisters only this service. Listeners added through addListener stay registered with the
	 * downloader.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		cyclePathDownloader.removeListener(this);
		return super.onUnbind(intent);
	}
	
    @Override
    public void onDownloadStarted(CyclePath cp) {
    	cyclePathIds.add(cp.getId());
    }

    @Override
    public void onDownloadProgress(CyclePath cp, long progress, long total) {
        // A path that already sent onDownloadStarted is in the set and is skipped. For a path not
        // yet seen, the count is shown once, with a minimum of 1: if getActiveDownloads returns 0,
        // the text still says 1.
        if(!cyclePathIds.contains(cp.getId())){
            int downloads = 1;
            if (CyclePathDownloader.getActiveDownloads()>0) {
                downloads = CyclePathDownloader.getActiveDownloads();
            }
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(downloads));
            updateNotificationbar(msg);
            cyclePathIds.add(cp.getId());
        }
    }
    
    @Override
    public void onDownloadError(CyclePath cyclePath, int returnCode) {
    	
    }

    @Override
    public void onDownloadPaused(CyclePath cyclePath){
        String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(CyclePathDownloader.getActiveDownloads()));
        updateNotificationbar(msg);
    }
    
    @Override
    public void onDownloadFinished(CyclePath cp) {
        // The path leaves the set, so a later download of the same path is announced again.
        cyclePathIds.remove(cp.getId());
        int downloads = CyclePathDownloader.getActiveDownloads();
        if (downloads==0) {
        	updateNotificationbar(null);
        }
        else {
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(downloads));
            updateNotificationbar(msg);
        }
        // This is checked separately from the count above: a finished download stops the service
        // only when nothing is left active or waiting in the queue.
        if(cyclePathDownloader.getActiveOrPendingDownloads() == 0){
        	stopAndNotifyApp();
        }
    }

    /**
     * A null message cancels all of this app's notifications. Otherwise the notification is
     * reposted, and tapping it opens the main screen with the favorites tab action.
     */
    private void updateNotificationbar(String msg){
        Intent i= new Intent(getApplicationContext(), MainScreen.getMainScreenInstanceClass());
        i.setAction("com.ixvatro.cycleCommon.change_current_tab_action/favorites");
        contentIntent = PendingIntent.getActivity(this, 0,i, 0);

        if(msg == null){
        	notificationManager.cancelAll();
        }        
        else {
        	notification.setLatestEventInfo(this, getString(R.string.app_name), msg, contentIntent);
        	notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

	public void setDbHelper(CyclePathDBHelper dbHelper) {
		CyclePathDownloaderService.dbHelper = dbHelper;
	}
	
	public void enqueueDownload(CyclePath cp, boolean saveNow){
	  if (saveNow) {
		// The count is read before the path is given to the downloader, so 1 is added for the
		// download being queued.
		int downloads = CyclePathDownloader.getActiveDownloads() + 1;
		String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(downloads));
		updateNotificationbar(msg);
	  }	
	  cyclePathDownloader.enqueueDownload(cp, saveNow);
	}

	/**
	 * The caller's listener hears only onFinished(true, null), and only when the pause leaves no
	 * active or pending downloads. In every other case it gets no callback at all.
	 */
	public void pauseDownload(CyclePath cp, final IGenericProgressListener listener){
		cyclePathDownloader.pauseDownload(cp, new IGenericProgressListener() {
			
			@Override
			public void onStarted() {}
			@Override
			public void onProgress(long current, long max) {}
			@Override
			public void onFinished(boolean success, String errorMsg) {
				int downloads = cyclePathDownloader.getActiveOrPendingDownloads();
				if(downloads == 0){
					stopAndNotifyApp();
					listener.onFinished(true, null);
				}
			}
		});
	}

	/**
	 * Returns the map of paths to download states that the downloader gives back when the listener
	 * is registered.
	 */
	public Map<CyclePath, DownloadState> addListener(CyclePathDownloader.CyclePathDownloadListener listener){
		return cyclePathDownloader.addListener(listener);
	}
	
	public void removeListener(CyclePathDownloader.CyclePathDownloadListener listener){
		cyclePathDownloader.removeListener(listener);
	}

	/**
	 * The notification is rewritten right after the cancel request, using whatever active count
	 * the downloader reports at that moment.
	 */
	public void cancelDownload(CyclePath cp) {
		cyclePathDownloader.cancelDownload(cp);
		String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(CyclePathDownloader.getActiveDownloads()));
		updateNotificationbar(msg);
	}

	@Override
	public void onDownloadCancelled(CyclePath cyclePath) {
		int downloads = cyclePathDownloader.getActiveOrPendingDownloads();
		if(downloads == 0){
			stopAndNotifyApp();
		}
	}
	
	/**
	 * The order is notification first, then stopSelf, then the application callback. That callback
	 * is made only when the application is a CycleCommonApp.
	 */
	protected void stopAndNotifyApp(){
		notificationManager.cancelAll();
		stopSelf();
		Application app = getApplication();
		if(app != null && app instanceof CycleCommonApp){
			CycleCommonApp cycleApp = (CycleCommonApp)app;
			cycleApp.serviceStopped();
		}
	}

}
