/*
 * Offers an update of the map, satellite and hybrid tiles already stored on external storage, and
 * runs that update on a worker thread. showIfRequired and showForced both fetch a remote date file
 * and parse its first line into remoteMapValidityTimestamp. They then decide from app preferences
 * whether to show the prompt in mainDialog. Choosing update hides the prompt and opens
 * downloadingDialog, which starts a MapUpdateRunnable that re-requests every stored tile and
 * reports progress back through UpdateProgressListener. Finishing the update writes preferences
 * that later checks compare against the remote date.
 */
package com.ixvatro.bayernnetz.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Callbacks from HTTP requests and the worker thread touch dialogs only through ui.runOnUiThread;
 * direct UI calls happen in methods that are themselves reached from the UI thread.
 */
public class BfRMapUpdateDialog
{
  private static final String LOG_TAG = "BfRMapUpdateDialog";

  /**
   * Used for resources, dialog building and toasts.
   */
  private final Context context;

  /**
   * Used only to post dialog and text updates onto its UI thread.
   */
  private final Activity ui;

  /**
   * Holds whichever prompt was built last: the update offer or the up-to-date notice. It is
   * re-shown when a download is cancelled or fails.
   */
  private Dialog mainDialog;

  private Dialog downloadingDialog;

  /**
   * May be null; each null check guards the call made when a prompt is closed by its cancel or
   * close button.
   */
  private final DialogInterface.OnDismissListener dismissListener;

  /**
   * Assigned by startUpdating; the downloading dialog's cancel button calls abort on it, so it
   * must exist before that dialog can be cancelled.
   */
  private MapUpdateRunnable updateRunnable;

  /**
   * Callbacks from the worker run on the worker thread or an HTTP callback thread, not on the UI
   * thread.
   */
  private interface UpdateProgressListener
  {
    public void onUpdateFinished();

    public void onUpdateCancelled();

    public void onUpdateProgress(int i);

    public void onDownloadError(int returnCode);
  }

  /**
   * run collects the stored tile files of the three caches and starts one download chain per
   * cache. Then it blocks on lock until every counted tile is processed or abort is called.
   */
  private class MapUpdateRunnable implements Runnable
  {
    /**
     * Monitor on which run waits. incrementProgress notifies it when all tiles are done, and abort
     * notifies it when the update stops early.
     */
    private final Object lock = new Object();

    private int progress = 0;

    /**
     * Sum of the linked tile counts of the three caches, fixed in run before any download starts;
     * progress is measured against it.
     */
    private int total = 0;

    /**
     * Cleared by abort; after that, listener callbacks neither save tiles nor request further
     * ones.
     */
    private boolean isRunning = true;

    private final UpdateProgressListener progressListener;

    private final MdvTileStorageFormatter mapTileFormatter;

    private final MdvTileStorageFormatter satTileFormatter;

    private final MdvTileStorageFormatter hybridTileFormatter;

    public MapUpdateRunnable(UpdateProgressListener progressListener)
    {
      this.progressListener = progressListener;

      String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // The high-density map URL replaces the normal one only if it is configured and the screen
      // density is strictly between 210 and 300 dpi or at least 420 dpi. Satellite and hybrid
      // layers always use their single configured URL.
      if (AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null)
      {
        if ((metrics.densityDpi > 210 && metrics.densityDpi < 300) ||
            (metrics.densityDpi >= 420))

        {
          baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
        }
      }
      String extension = AppConfig.getInstance().Map_Layer1_Extension;

      mapTileFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

      baseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
      extension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;

      satTileFormatter = new MdvTileStorageFormatter(baseUrl, 100, extension);

      baseUrl = AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
      extension = AppConfig.getInstance().Map_Hybrid_Layer1_Extension;

      hybridTileFormatter = new MdvTileStorageFormatter(baseUrl, 100,
          extension);
    }

    /**
     * Clears isRunning before notifying, so the woken run thread and any late HTTP callbacks
     * already see the stopped state.
     */
    public void abort()
    {
      MDVLogger.d(LOG_TAG, "aborting...");
      isRunning = false;
      synchronized (lock)
      {
        lock.notify();
      }
    }

    /**
     * Reports the error before stopping, so the UI can restore the prompt while the worker thread
     * is released.
     */
    protected void downloadFailed(int returnCode)
    {
      this.progressListener.onDownloadError(returnCode);
      this.abort();
    }

    /**
     * Walks the tree depth-first and appends every regular file except those named meta_data; the
     * order depends on listFiles.
     */
    private void gatherFilesInDir(File dir, List<File> filesToDownloadResultList)
    {
      for (File file : dir.listFiles())
      {
        if (file.isDirectory())
        {
          // recursively call myself...
          this.gatherFilesInDir(file, filesToDownloadResultList);
        }
        else
        {
          if (!file.getName().equals("meta_data"))
          {
            filesToDownloadResultList.add(file);
          }
        }
      }
    }

    /**
     * Synchronized because the three download chains can finish tiles concurrently. The percentage
     * is truncated: 3 of 8 tiles gives 0.375 × 100 = 37.5, reported as 37.
     */
    private synchronized void incrementProgress()
    {
      progress++;
      if (progressListener != null)
      {
        progressListener.onUpdateProgress((int) (((float) progress / (float) total) * 100));
        // Uses >= rather than == so that the finish callback and wake-up still happen if more
        // tiles are processed than were counted.
        if (progress >= total)
        {
          progressListener.onUpdateFinished();
          synchronized (lock)
          {
            lock.notify();
          }
        }
      }
    }

    /**
     * type must be one of map, sat or hyb, the same names used for the caches in run. The file
     * name alone is turned into the remote URL by the matching formatter.
     */
    public void requestTile(final File file, final String type, final IHttpListener listener)
    {
      String url = "";
      if (type.equals("map"))
      {
        url = this.mapTileFormatter.generateUrl(file.getName());
      }
      else if (type.equals("sat"))
      {
        url = this.satTileFormatter.generateUrl(file.getName());
      }
      else if (type.equals("hyb"))
      {
        url = this.hybridTileFormatter.generateUrl(file.getName());
      }
      Log.d("TileManager", "Tile " + file.getName() + " requested.");
      HttpRequest.request(url, listener);
    }

    @Override
    public void run()
    {
      MDVLogger.d(LOG_TAG, "Starting Map Update...");
      MDVLogger.d(LOG_TAG, "Clearing normal map tiles cache...");
      // Clears the regular map tile cache before collecting the offline caches to refresh.
      TileManager.clearMapTileCache();

      LinkedCache tilesCache;

      long begin = System.currentTimeMillis();

      // Each cache is created and then swapped for the instance returned by registerCache; the
      // registered one supplies both the count and the directory.
      tilesCache = (LinkedCache) ExternalStorageManager.createCache(
          "map", true);
      if (tilesCache != null)
      {
        tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
            .registerCache(tilesCache);
      }

      int numFiles = tilesCache.listLinkedTilesFilenames().size();

      // Only linked tile names count towards total; the files to download come from walking the
      // cache directory below.
      total += numFiles;

      File mapTilesRootDir = tilesCache.getDirectory();
      List<File> mapTilesFileList = new ArrayList<File>();
      gatherFilesInDir(mapTilesRootDir, mapTilesFileList);

      tilesCache = (LinkedCache) ExternalStorageManager.createCache("sat", true);
      if (tilesCache != null)
      {
        tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
            .registerCache(tilesCache);
      }

      numFiles = tilesCache.listLinkedTilesFilenames().size();

      total += numFiles;

      File satTilesRootDir = tilesCache.getDirectory();
      List<File> satTilesFileList = new ArrayList<File>();
      gatherFilesInDir(satTilesRootDir, satTilesFileList);

      tilesCache = (LinkedCache) ExternalStorageManager.createCache("hyb", true);
      if (tilesCache != null)
      {
        tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
            .registerCache(tilesCache);
      }

      numFiles = tilesCache.listLinkedTilesFilenames().size();

      total += numFiles;

      File hybridTilesRootDir = tilesCache.getDirectory();
      List<File> hybridTilesFileList = new ArrayList<File>();
      gatherFilesInDir(hybridTilesRootDir, hybridTilesFileList);

      long end = System.currentTimeMillis();
      MDVLogger.d(LOG_TAG, "Gathering files for update took " + (end - begin) + "ms");

      // With nothing counted, the update reports finished at once and the thread ends without
      // waiting.
      if (total <= 0)
      {
        this.progressListener.onUpdateFinished();
      }
      else
      {
        // Each call only starts the first request of its chain; later tiles are requested from
        // TileDownloadListener callbacks.
        updateTiles(mapTilesFileList, "map");

        updateTiles(satTilesFileList, "sat");

        updateTiles(hybridTilesFileList, "hyb");

        try
        {
          // Blocks until incrementProgress reaches total or abort notifies. An interrupt is only
          // printed, and the method then ends the same way.
          synchronized (lock)
          {
            lock.wait();
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      MDVLogger.d("MapUpdateRunnable", "run method ends");
    }

    /**
     * A null response means the tile is skipped and left unchanged on disk. Progress is
     * incremented in both cases, so skipped tiles still count towards the total. Write errors are
     * only printed.
     */
    protected void saveTile(File file, byte[] response)
    {
      if (response != null)
      {
        MDVLogger.v(LOG_TAG, "saveTile ...." + file.getName());
        file.setLastModified(System.currentTimeMillis());
        FileOutputStream out;
        try
        {
          out = new FileOutputStream(file);
          out.write(response, 0, response.length);
          out.close();
        }
        catch (FileNotFoundException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        MDVLogger.v(LOG_TAG, "downloadFailed....but skip to next tile");
      }
      MDVLogger.v(LOG_TAG, "saveTile done");
      incrementProgress();
    }

    /**
     * Takes the head of the list as the first download. The listener keeps the same list and
     * removes one file from its front per finished tile, so the list empties as the chain
     * advances.
     */
    private void updateTiles(List<File> fileList, final String type)
    {
      if (fileList.size() == 0)
      {
        return;
      }

      File next = fileList.remove(0);

      TileDownloadListener downloadListener = new TileDownloadListener(type, fileList);

      downloadListener.setCurrentFile(next);
      requestTile(next, type, downloadListener);
    }

    /**
     * One instance per tile type serves a whole sequential chain: each callback handles
     * currentFile and then requests the next file with itself as listener.
     */
    private class TileDownloadListener implements IHttpListener
    {
      private final String type;
      /**
       * The tile whose request is in flight; it must be set before the first request so callbacks
       * know where to save.
       */
      private File currentFile;

      private final List<File> filesToDownload;

      public TileDownloadListener(String type, List<File> filesToDownload)
      {
        this.type = type;
        this.filesToDownload = filesToDownload;
      }

      /**
       * A 404 is treated as a missing tile: it is skipped and the chain goes on. Any other return
       * code stops the whole update through downloadFailed.
       */
      @Override
      public void onAborted(HttpRequest request)
      {
        if (isRunning)
        {
          if (request.getReturnCode() != 404) // 404 is NOT network related
          {
            downloadFailed(request.getReturnCode());
          }
          else
          {
            // Passing null counts the tile as processed without overwriting it.
            saveTile(currentFile, null);
            if (filesToDownload.size() > 0)
            {
              this.currentFile = filesToDownload.remove(0);
              requestTile(currentFile, this.type, this);
            }
          }
        }
      }

      @Override
      public void onContentUpdate(HttpRequest request)
      {
      }

      /**
       * After abort, arriving responses are dropped and no further requests are made, so every
       * chain stops.
       */
      @Override
      public void onResponseReceived(HttpRequest request)
      {
        if (!isRunning)
        {
          MDVLogger.v(LOG_TAG, "onResponseReceived aborted");
        }
        else
        {
          // The response body is read fully into memory and written over the existing tile file.
          saveTile(this.currentFile, HttpRequest.readStreamToArray(request.getInputStream()));
          if (filesToDownload.size() > 0)
          {
            this.currentFile = filesToDownload.remove(0);
            requestTile(currentFile, this.type, this);
          }
        }
      }

      public void setCurrentFile(File currentFile)
      {
        this.currentFile = currentFile;
      }
    }
  }

  /**
   * Set from the remote date file on each successful check; stays -1 until one has been parsed. It
   * is stored as the last successful update time when an update finishes.
   */
  private long remoteMapValidityTimestamp = -1;

  public BfRMapUpdateDialog(Context context, Activity uiThreadActivity,
      DialogInterface.OnDismissListener dismissListener)
  {
    this.context = context;
    this.ui = uiThreadActivity;
    this.dismissListener = dismissListener;
  }

  /**
   * Counts linked tiles per cache at an assumed 8192 bytes per map tile and 16384 bytes per
   * satellite or hybrid tile, then divides by 1048576 with integer division. Example: 100 map
   * tiles and 50 satellite tiles give 819200 + 819200 = 1638400 bytes, which is 1 MB. 100 map
   * tiles alone give 819200 bytes, which is 0 MB.
   */
  private long estimateSizeOnSDCardInMB()
  {
    long result = 0L;

    LinkedCache tilesCache;
    tilesCache = (LinkedCache) ExternalStorageManager.createCache(
        "map", true);
    if (tilesCache != null)
    {
      tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
          .registerCache(tilesCache);
    }

    result += (tilesCache.listLinkedTilesFilenames().size() * 8192L);

    tilesCache = (LinkedCache) ExternalStorageManager.createCache("sat", true);
    if (tilesCache != null)
    {
      tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
          .registerCache(tilesCache);
    }

    result += (tilesCache.listLinkedTilesFilenames().size() * 16384L);

    tilesCache = (LinkedCache) ExternalStorageManager.createCache("hyb", true);
    if (tilesCache != null)
    {
      tilesCache = (LinkedCache) ExternalStorageManager.getInstance()
          .registerCache(tilesCache);
    }

    result += (tilesCache.listLinkedTilesFilenames().size() * 16384L);

    // Integer division truncates, so any total under one megabyte reports 0.
    return result / 1048576L;
  }

  /**
   * Fills the size estimate and a 0 percent progress line, shows the dialog, then starts the
   * worker thread. onUpdateProgress later rewrites the same description view.
   */
  private void showDownloadingDialog()
  {
    CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
        context);
    builder.setTitle(R.string.dialog_mapupdate_title);

    builder.setContentView(R.layout.dialog_mapupdate_downloading);

    // The positive button serves as cancel here: it aborts the running update and returns to the
    // offer prompt held in mainDialog.
    builder.setPositiveButton(R.string.cancel,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            updateRunnable.abort();
            dialog.dismiss();
            mainDialog.show();
          }
        });

    downloadingDialog = builder.create();
    // Not cancelable, so the dialog can only be left by the cancel button or by the update
    // finishing or failing.
    downloadingDialog.setCancelable(false);

    TextView estSize = (TextView) downloadingDialog.findViewById(R.id.map_update_dialog_estimatesize);
    String text = context.getResources().getString(R.string.map_update_dialog_estimatesize);
    text = text.replace("$AMOUNT$", String.valueOf(estimateSizeOnSDCardInMB()));
    estSize.setText(text);

    TextView progressView = (TextView) downloadingDialog.findViewById(R.id.map_update_dialog_description);
    text = context.getResources().getString(R.string.map_update_download_description);
    text = text.replace("$PERCENTAGE$", "0");
    progressView.setText(text);

    downloadingDialog.show();

    startUpdating();
  }

  /**
   * Shows either the update offer or an up-to-date notice without the interval and counter checks
   * that showIfRequired applies. It first resets those two preferences to DAILY and 1.
   */
  public void showForced()
  {
    // reset preferences to normal state
    ProfileManager.getInstance().setAppPreference("MapUpdateCheckInterval",
        MapUpdateCheckInterval.DAILY.toString());
    ProfileManager.getInstance().setAppPreference("MapUpdateCheckCounter",
        "1");

    // The listener handles only received responses; aborted requests show nothing. Parse and read
    // errors are only printed, and no dialog appears then.
    HttpRequest
        .request(
            "http://www.mapupdate.example/app/maps/mapdate.txt",
            new IHttpListener()
            {
              @Override
              public void onResponseReceived(HttpRequest request)
              {
                try
                {
                  BufferedReader r = new BufferedReader(
                      new InputStreamReader(request.getInputStream()));
                  String version =
                      r.readLine();
                  // The first line must be a date in yyyyMMdd form. Its start of day in the
                  // default time zone becomes the remote validity time.
                  Date date = new SimpleDateFormat("yyyyMMdd").parse(version);
                  remoteMapValidityTimestamp = date.getTime();

                  Calendar cal = Calendar.getInstance();
                  cal.set(2015, 01, 01);
                  long lastSuccessfulMapUpdateTimestamp =
                      Long.parseLong(ProfileManager.getInstance()
                          .getAppPreference("LastSuccessfulMapUpdateTimestamp",
                              String.valueOf(cal.getTimeInMillis())));

                  // The up-to-date notice is shown only when the parsed time is -1 or lower; any
                  // other date leads to the update offer.
                  if (remoteMapValidityTimestamp <= -1)
                  {
                    // there is no new mapupdate available...
                    MDVLogger.d(LOG_TAG,
                        "no new mapupdate available!");
                    ui.runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        showMapsAreUpToDateDialog();
                      }
                    });
                  }
                  else
                  {
                    ui.runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        CustomDialogDesigner.Builder builder =
                            new CustomDialogDesigner.Builder(context);
                        builder
                            .setTitle(R.string.dialog_mapupdate_title);

                        builder
                            .setContentView(R.layout.dialog_mapupdate);

                        builder
                            .setPositiveButton(
                                R.string.update_now,
                                new DialogInterface.OnClickListener()
                                {
                                  @Override
                                  public void onClick(
                                      DialogInterface dialog,
                                      int which)
                                  {
                                    // Hidden rather than dismissed, so the same prompt can be
                                    // shown again if the download is cancelled or fails.
                                    mainDialog
                                        .hide();

                                    showDownloadingDialog();
                                  }
                                });

                        builder
                            .setNegativeButton(
                                R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                  @Override
                                  public void onClick(
                                      DialogInterface dialog,
                                      int which)
                                  {
                                    dialog.dismiss();
                                    if (dismissListener != null)
                                    {
                                      dismissListener
                                          .onDismiss(dialog);
                                    }
                                  }
                                });
                        mainDialog = builder.create();
                        mainDialog.setCancelable(false);

                        TextView estSize = (TextView) mainDialog.findViewById(R.id.map_update_dialog_estimatesize);
                        String text = context.getResources().getString(R.string.map_update_dialog_estimatesize);
                        text = text.replace("$AMOUNT$", String.valueOf(estimateSizeOnSDCardInMB()));
                        estSize.setText(text);

                        TextView description = (TextView) mainDialog.findViewById(R.id.map_update_dialog_description);
                        description.setVisibility(View.GONE);

                        mainDialog.show();

                        // Records this check time; showIfRequired compares it by day or week to
                        // avoid asking again too soon.
                        ProfileManager.getInstance()
                            .setAppPreference("LastMapUpdateCheckTimestamp",
                                String
                                    .valueOf(Calendar.getInstance()
                                        .getTimeInMillis()));
                      }
                    });
                  }
                }
                catch (ParseException e)
                {
                  e.printStackTrace();
                }
                catch (IOException e)
                {
                  e.printStackTrace();
                }
              }

              @Override
              public void onContentUpdate(HttpRequest request)
              {
              }

              @Override
              public void onAborted(HttpRequest request)
              {
              }
            });
  }

  /**
   * Runs the same remote date fetch as showForced, then applies the preference rules before
   * offering the update. It returns without a dialog when the stored successful update is not
   * older than the remote date. It also returns when the last check falls on the same day of year
   * (DAILY) or week of year (WEEKLY), when fewer than 1 MB of tiles is estimated, or when the
   * interval is NEVER.
   */
  public void showIfRequired()
  {
    HttpRequest.request(
        "http://www.mapupdate.example/app/maps/mapdate.txt",
        new IHttpListener()
        {
          @Override
          public void onResponseReceived(HttpRequest request)
          {
            try
            {
              BufferedReader r = new BufferedReader(
                  new InputStreamReader(request.getInputStream()));
              String version =
                  r.readLine();
              // Same parsing as in showForced; a malformed first line ends the callback in the
              // ParseException handler.
              Date date = new SimpleDateFormat("yyyyMMdd").parse(version);
              remoteMapValidityTimestamp = date.getTime();

              Calendar cal = Calendar.getInstance();
              cal.set(2015, 01, 01);
              long lastMapUpdateCheckTimestamp =
                  Long.parseLong(ProfileManager.getInstance()
                      .getAppPreference("LastMapUpdateCheckTimestamp",
                          String.valueOf(cal.getTimeInMillis())));
              long lastSuccessfulMapUpdateTimestamp =
                  Long.parseLong(ProfileManager.getInstance()
                      .getAppPreference("LastSuccessfulMapUpdateTimestamp",
                          String.valueOf(cal.getTimeInMillis())));
              // Interval and counter are read once per response. The cancel handler below uses
              // these captured values, not the values stored when the button is pressed.
              final MapUpdateCheckInterval interval =
                  MapUpdateCheckInterval.valueOf(ProfileManager.getInstance()
                      .getAppPreference("MapUpdateCheckInterval",
                          "DAILY"));
              final int mapUpdateCheckCounter = Integer.parseInt(ProfileManager
                  .getInstance()
                  .getAppPreference(
                      "MapUpdateCheckCounter", "1"));

              // we already checked this for mapupdates!
              if (lastMapUpdateCheckTimestamp > 0)
              {
                // When the remote date is not newer than the stored successful update, the prompt
                // is skipped regardless of interval.
                if (lastSuccessfulMapUpdateTimestamp >= remoteMapValidityTimestamp)
                {
                  // there is no new mapupdate available...
                  MDVLogger.d(LOG_TAG,
                      "no new mapupdate available!");
                  return;
                }
                else
                {
                  Calendar lastCheck = Calendar.getInstance();
                  lastCheck.setTimeInMillis(lastMapUpdateCheckTimestamp);
                  Calendar now = Calendar.getInstance();

                  // Compares only the day or week number, not the year: a check made on the same
                  // day number in another year also counts as already asked.
                  if (interval == MapUpdateCheckInterval.DAILY)
                  {
                    if (lastCheck.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                    {
                      MDVLogger.d(LOG_TAG,
                          "Current MapUpdateCheckInterval=DAILY, but we already asked today");
                      return;
                    }
                  }
                  else if (interval == MapUpdateCheckInterval.WEEKLY)
                  {
                    if (lastCheck.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR))
                    {
                      MDVLogger.d(LOG_TAG,
                          "Current MapUpdateCheckInterval=WEEKLY, but we already asked this week");
                      return;
                    }
                  }
                }
              }

              // Uses the whole-megabyte estimate, so a small offline cache rounding down to 0
              // never gets the prompt.
              if (estimateSizeOnSDCardInMB() == 0)
              {
                MDVLogger.d(LOG_TAG,
                    "No maptiles downloaded yet, so do not show the dialog");
              }
              else if (interval == MapUpdateCheckInterval.NEVER)
              {
                MDVLogger.d(LOG_TAG,
                    "Current MapUpdateCheckInterval=NEVER, so do not show the dialog");
              }
              else
              {
                ui.runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    CustomDialogDesigner.Builder builder =
                        new CustomDialogDesigner.Builder(context);
                    builder.setTitle(R.string.dialog_mapupdate_title);

                    builder
                        .setContentView(R.layout.dialog_mapupdate);

                    builder
                        .setPositiveButton(
                            R.string.update_now,
                            new DialogInterface.OnClickListener()
                            {
                              @Override
                              public void onClick(
                                  DialogInterface dialog,
                                  int which)
                              {
                                mainDialog
                                    .hide();

                                showDownloadingDialog();
                              }
                            });

                    builder
                        .setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                              @Override
                              public void onClick(
                                  DialogInterface dialog,
                                  int which)
                              {
                                // on the second refusal, step down to a
                                // less frequent check interval
                                if (mapUpdateCheckCounter == 2)
                                {
                                  // Example: with counter 1 and DAILY, one refusal stores counter
                                  // 2. The next shown prompt, if refused, switches to WEEKLY and
                                  // resets the counter to 1. Two more refusals then switch to
                                  // NEVER, after which the prompt stops.
                                  switch (interval)
                                  {
                                    case DAILY:
                                    {
                                      ProfileManager
                                          .getInstance()
                                          .setAppPreference(
                                              "MapUpdateCheckInterval",
                                              MapUpdateCheckInterval.WEEKLY
                                                  .toString());
                                      break;
                                    }
                                    case WEEKLY:
                                      ProfileManager
                                          .getInstance()
                                          .setAppPreference(
                                              "MapUpdateCheckInterval",
                                              MapUpdateCheckInterval.NEVER
                                                  .toString());
                                      break;
                                    case NEVER:
                                      break;
                                  }

                                  ProfileManager
                                      .getInstance()
                                      .setAppPreference(
                                          "MapUpdateCheckCounter",
                                          "1");
                                }
                                else
                                {
                                  // On other refusals the counter is increased by one from the
                                  // captured value.
                                  ProfileManager
                                      .getInstance()
                                      .setAppPreference(
                                          "MapUpdateCheckCounter",
                                          String.valueOf(mapUpdateCheckCounter + 1));
                                }

                                dialog.dismiss();
                                if (dismissListener != null)
                                {
                                  dismissListener
                                      .onDismiss(dialog);
                                }
                              }
                            });
                    mainDialog = builder.create();
                    mainDialog.setCancelable(false);

                    TextView estSize = (TextView) mainDialog.findViewById(R.id.map_update_dialog_estimatesize);
                    String text = context.getResources().getString(R.string.map_update_dialog_estimatesize);
                    text = text.replace("$AMOUNT$", String.valueOf(estimateSizeOnSDCardInMB()));
                    estSize.setText(text);

                    if (interval == MapUpdateCheckInterval.DAILY)
                    {
                      MDVLogger.d(LOG_TAG,
                              "Current MapUpdateCheckInterval=DAILY");
                      MDVLogger.d(LOG_TAG,
                              "Current MapUpdateCheckCounter=" + mapUpdateCheckCounter);
                    }
                    else if (interval == MapUpdateCheckInterval.WEEKLY)
                    {
                      MDVLogger.d(LOG_TAG,
                          "Current MapUpdateCheckInterval=WEEKLY");
                      MDVLogger.d(LOG_TAG,
                          "Current MapUpdateCheckCounter=" + mapUpdateCheckCounter);
                    }

                    mainDialog.show();

                    // Stored only when the prompt is actually shown, so skipped checks do not move
                    // the day or week comparison.
                    ProfileManager.getInstance()
                        .setAppPreference("LastMapUpdateCheckTimestamp",
                            String
                                .valueOf(Calendar.getInstance()
                                    .getTimeInMillis()));

                  }
                });
              }
            }
            catch (ParseException e)
            {
              e.printStackTrace();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }

          @Override
          public void onContentUpdate(HttpRequest request)
          {
          }

          @Override
          public void onAborted(HttpRequest request)
          {
          }
        });
  }

  /**
   * Shown by showForced when no update is to be offered; unlike the offer prompts, this dialog can
   * be dismissed with the back button.
   */
  private void showMapsAreUpToDateDialog()
  {
    CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
        context);
    builder.setTitle(R.string.dialog_mapupdate_title);

    builder.setContentView(R.layout.dialog_mapupdate_uptodate);

    builder.setPositiveButton(R.string.close,
        new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            if (dismissListener != null)
            {
              dismissListener.onDismiss(dialog);
            }
          }
        });

    mainDialog = builder.create();
    mainDialog.setCancelable(true);

    TextView estSize = (TextView) mainDialog.findViewById(R.id.map_update_dialog_estimatesize);
    String text = context.getResources().getString(R.string.map_update_dialog_estimatesize);
    text = text.replace("$AMOUNT$", String.valueOf(estimateSizeOnSDCardInMB()));
    estSize.setText(text);

    mainDialog.show();

    // Records the check time just as the offer prompts do.
    ProfileManager.getInstance()
        .setAppPreference("LastMapUpdateCheckTimestamp",
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
  }

  /**
   * Creates the runnable and its listener and starts it on a new thread. updateRunnable is
   * assigned before the thread starts, so the cancel button can reach it.
   */
  private void startUpdating()
  {
    updateRunnable = new MapUpdateRunnable(new UpdateProgressListener()
    {
      // Closes the downloading dialog, re-shows the offer prompt and shows an error toast on the
      // UI thread.
      @Override
      public void onDownloadError(int returnCode)
      {
        MDVLogger.d(LOG_TAG, "DownloadError:" + returnCode);
        ui.runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            downloadingDialog.dismiss();
            mainDialog.show();
            Toast.makeText(context, R.string.error_offlinemap_http,
                Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onUpdateCancelled()
      {
        MDVLogger.d(LOG_TAG, "UpdateCancelled:");
      }

      // Resets the interval and counter and records remoteMapValidityTimestamp as the last
      // successful update. Later showIfRequired calls then stay quiet until the remote date
      // becomes newer.
      @Override
      public void onUpdateFinished()
      {
        MDVLogger.d(LOG_TAG, "UpdateFinished:");

        // reset preferences to normal state
        ProfileManager.getInstance().setAppPreference(
            "MapUpdateCheckInterval",
            MapUpdateCheckInterval.DAILY.toString());
        ProfileManager.getInstance().setAppPreference(
            "MapUpdateCheckCounter", "1");

        ProfileManager
            .getInstance()
            .setAppPreference("LastSuccessfulMapUpdateTimestamp",
                String.valueOf(remoteMapValidityTimestamp));

        ui.runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            downloadingDialog.dismiss();
            mainDialog.dismiss();
          }
        });
      }

      // Rewrites the description placeholder in the downloading dialog with the new percentage on
      // the UI thread.
      @Override
      public void onUpdateProgress(int progress)
      {
        MDVLogger.d(LOG_TAG, "UpdateProgress:" + progress + "%");
        ui.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            TextView progressView = (TextView) downloadingDialog.findViewById(R.id.map_update_dialog_description);
            String text = context.getResources().getString(R.string.map_update_download_description);
            text = text.replace("$PERCENTAGE$", String.valueOf(progress));
            progressView.setText(text);
          }
        });
      }
    });

    Thread t = new Thread(updateRunnable);
    t.start();
  }

  /**
   * Stored in preferences by name through toString and read back with valueOf; absent values
   * default to DAILY.
   */
  public enum MapUpdateCheckInterval
  {
    NEVER,
    DAILY,
    WEEKLY;
  }
}
