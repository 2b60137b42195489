/*
 * Runs as a bound Android service that owns a CyclePathTileDownloader and turns its events into
 * one ongoing status-bar notification. onBind builds the downloader from three tile formatters
 * (map, satellite, hybrid) and registers the service as a listener. After that, the public
 * enqueue, pause, cancel and listener methods delegate to it. When the downloader reports no
 * active or pending downloads after a finish or cancel, the service clears its notifications,
 * stops itself and tells the application through serviceStopped.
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

import com.ixvatro.common.gpx.GPXManager;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.MainScreen;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CyclePathTileDownloaderService extends Service implements CyclePathTileDownloader.CyclePathDownloadListener {
    /**
     * Each progress message replaces the same notification through this fixed id.
     */
    private static final int NOTIFICATION_ID = 42;
    private NotificationManager notificationManager;
    private Notification notification;

    private CyclePathTileDownloader cyclePathDownloader;
    /**
     * These are static, so a new instance or setDbHelper overwrites the value seen by all
     * instances.
     */
    private static CyclePathDBHelper dbHelper;
    private static GPXManager gpxManager;

    private PendingIntent contentIntent;

    private final IBinder binder = new LocalBinder();

    /**
     * Ids of paths already counted in the notification; a progress event updates the text only for
     * an id not yet in the set.
     */
    Set<Long> cyclePathIds = new HashSet<Long>();

    @Override
    public IBinder onBind(Intent intent) {
        // The downloader exists only after a bind, so enqueueDownload, pauseDownload,
        // cancelDownload and the listener methods need a prior bind.
        String url = AppConfig.getInstance().Map_Layer1_BaseUrl;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The high-density URL is used, if configured, for 211 to 299 dpi or 420 and above; for
        // example 240 and 480 dpi use it, 160 and 320 do not.
        if (AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null) {
            if ((metrics.densityDpi > 210 && metrics.densityDpi < 300)
                    || (metrics.densityDpi >= 420)) {
                url = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
            }
        }

        String extension = AppConfig.getInstance().Map_Layer1_Extension;
        ITiletStorageFormatter tiles = new MdvTileStorageFormatter(url, 100,
                extension);

        url = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
        extension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
        ITiletStorageFormatter tilesSat = new MdvTileStorageFormatter(url, 100,
                extension);

        url = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
        extension = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;
        ITiletStorageFormatter tilesHybrid = new MdvTileStorageFormatter(url, 100,
                extension);

        String sysLang = getResources().getConfiguration().locale.getLanguage();
        if (sysLang.length() == 0) {
        }

        dbHelper = ((CycleCommonApp) getApplication()).getDBHelper();
        gpxManager = ((CycleCommonApp) getApplication()).getGPXManager();
        cyclePathDownloader = new CyclePathTileDownloader(dbHelper, gpxManager, tiles, tilesSat, tilesHybrid,
                getApplicationContext());

        // The service listens to its own downloader to drive the notification and decide when to
        // stop.
        cyclePathDownloader.addListener(this);

        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // One Notification object is built here and reused, updated with new text on each
        // updateNotificationbar call; the flags keep it ongoing and not clearable by the user.
        notification = new Notification(R.drawable.statusbar_cyclepath_download,
                getString(R.string.app_name), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
    }

    @Override
    public void onDestroy() {
        // The null check covers a service that was created but never bound.
        if (cyclePathDownloader != null) {
            cyclePathDownloader.removeListener(this);
            cyclePathDownloader.shutDown();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDownloadStarted(CyclePath cp) {
        cyclePathIds.add(cp.getId());
    }

    @Override
    public void onDownloadProgress(CyclePath cp, long min, long max) {
        if (!cyclePathIds.contains(cp.getId())) {
            int dl = 1;
            // The shown count is at least 1 even while the downloader reports no active downloads
            // yet.
            if (CyclePathTileDownloader.getActiveDownloads() > 0)
                dl = CyclePathTileDownloader.getActiveDownloads();
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(dl));
            updateNotificationbar(msg);
            cyclePathIds.add(cp.getId());
        }
    }

    @Override
    public void onDownloadFinished(CyclePath cp) {
        cyclePathIds.remove(cp.getId());
        // The count drops to 0 once the last active download finishes, which clears the
        // notification before the stop check below.
        int anz = CyclePathTileDownloader.getActiveDownloads();
        if (anz == 0)
            updateNotificationbar(null);
        else {
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(anz));
            updateNotificationbar(msg);
        }
        // Stop only when no download is active or pending anymore
        if (CyclePathTileDownloader.getActiveOrPendingDownloads() == 0)
            stopAndNotifyApp();
    }

    @Override
    public void onDownloadError(CyclePath cp, int errorID) {
    }

    @Override
    public void onDownloadCancelled(CyclePath cyclePath) {
        // Cancelling does not refresh the notification text; it only stops the service once
        // nothing is active or pending.
        int anz = CyclePathTileDownloader.getActiveOrPendingDownloads();
        if (anz == 0)
            stopAndNotifyApp();
    }

    @Override
    public void onDownloadPaused(CyclePath cyclePath) {
        String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(CyclePathTileDownloader.getActiveDownloads()));
        updateNotificationbar(msg);
    }

    @Override
    public void setCurrentDownloads(Map<CyclePath, DownloadState> allDownloads) {
    }

    private void updateNotificationbar(String content) {
        // Tapping the notification opens the main screen with an action naming the favorites tab.
        Intent notificationIntent = new Intent(getApplicationContext(), MainScreen.getMainScreenInstanceClass());
        notificationIntent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/favorites");
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        if (content == null) {
            notificationManager.cancelAll(); // cancels all posted notifications,
            // even if they have been created with a different
            // id.
        } else {
            // Non-null content reposts the shared notification under NOTIFICATION_ID with the new
            // text.
            notification.setLatestEventInfo(this, getString(R.string.app_name), content, contentIntent);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Local binding hands clients this service instance directly, so they call its methods in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public CyclePathTileDownloaderService getService() {
            return CyclePathTileDownloaderService.this;
        }
    }

    /**
     * Writes the static field, so it affects every instance.
     */
    public void setDbHelper(CyclePathDBHelper dbh) {
        dbHelper = dbh;
    }

    public void enqueueDownload(CyclePath cp, boolean saveNow, List<String> mapTypesToDownload) {
        // Only immediate downloads update the notification; deferred ones are queued silently.
        if (saveNow) {
            int anz = CyclePathTileDownloader.getActiveDownloads();
            anz = anz + 1; // +1 for our yet to add download...
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(anz));
            updateNotificationbar(msg);
        }
        cyclePathDownloader.enqueueDownload(cp, saveNow, mapTypesToDownload);
    }

    public void pauseDownload(CyclePath cp) {
        cyclePathDownloader.pauseDownload(cp);
        // The text is refreshed only while downloads remain active; otherwise the previous message
        // stays.
        if (CyclePathTileDownloader.getActiveDownloads() > 0) {
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(CyclePathTileDownloader.getActiveDownloads()));
            updateNotificationbar(msg);
        }
    }

    public Map<CyclePath, DownloadState> addListener(CyclePathTileDownloader.CyclePathDownloadListener listener) {
        return cyclePathDownloader.addListener(listener);
    }

    public void removeListener(CyclePathTileDownloader.CyclePathDownloadListener listener) {
        cyclePathDownloader.removeListener(listener);
    }

    public void cancelDownload(CyclePath cp) {
        cyclePathDownloader.cancelDownload(cp);
        if (CyclePathTileDownloader.getActiveDownloads() > 0) {
            String msg = getString(R.string.pending_downloads).replace("$AMOUNT$", String.valueOf(CyclePathTileDownloader.getActiveDownloads()));
            updateNotificationbar(msg);
        }
    }

    /**
     * Clears all notifications before stopping, then tells a CycleCommonApp that the service has
     * stopped.
     */
    protected void stopAndNotifyApp() {
        notificationManager.cancelAll();
        stopSelf();

        Application app = getApplication();
        if (app != null && app instanceof CycleCommonApp) {
            CycleCommonApp a = (CycleCommonApp) app;
            a.serviceStopped();
        }
    }
}
