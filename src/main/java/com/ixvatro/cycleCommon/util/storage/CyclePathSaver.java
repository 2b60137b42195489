/*
 * Saves a cycle path for offline use as an AsyncTask. It shows an optional blocking progress
 * dialog, then in the background it loads and persists the path through the app's database helper.
 * For paths that are not official, it also starts an elevation-profile request whose response is
 * written under baseDir. Finally it hands the path to the app's map download queue and shows a
 * toast matching the chosen mode. Call setContext before execute if a dialog is wanted.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class CyclePathSaver extends AsyncTask<CyclePath, Integer, Void> {
    /**
     * VERSION is the last segment of baseDir, so saved elevation files live under cyclepaths/1;
     * raising it to 2 points every later save at cyclepaths/2.
     */
    protected int VERSION = 1;

    private Context context;
    private File baseDir;
    private ProgressDialog pleaseWaitDialog;
    private CycleCommonApp app;
    private CyclePath cyclePath;

    /**
     * True downloads at once; false stores the path with its save-later flag set and the download
     * deferred.
     */
    private boolean saveNow;
    /**
     * Map types handed to the download queue; a non-empty list also selects the "download now"
     * toast.
     */
    private List<String> mapTypesToDownload;

    /**
     * Only affects the progress dialog, so it must be set before execute runs onPreExecute;
     * without it no dialog is shown.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public CyclePathSaver(CycleCommonApp app, boolean saveNow) {
        this.app = app;
        this.saveNow = saveNow;

        // baseDir is built here but only created on disk by the mkdirs calls when elevation files
        // are written.
        File xmlCacheDir = this.app.getApplicationContext().getExternalFilesDir(null);
        xmlCacheDir = new File(xmlCacheDir, "cyclepaths");
        baseDir = new File(xmlCacheDir, "" + VERSION);
    }

    /**
     * Always uses saveNow false, so the list alone decides which toast appears after saving.
     */
    public CyclePathSaver(CycleCommonApp app, List<String> mapTypesToDownload) {
        this(app, false);
        this.mapTypesToDownload = mapTypesToDownload;
    }

    @Override
    protected void onPreExecute() {
        if (context != null) {
            pleaseWaitDialog = new ProgressDialog(context);
            pleaseWaitDialog.setTitle(R.string.please_wait);
            pleaseWaitDialog.setMessage(context.getString(R.string.please_wait));
            pleaseWaitDialog.setIndeterminate(true);
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.show();
        }
    }


    @Override
    protected Void doInBackground(CyclePath... params) {
        // Only the first path passed to execute is handled; any further arguments are ignored.
        cyclePath = params[0];
        MDVLogger.d("CyclePathSaver", "Saving cycle path: " + cyclePath.getOfficialID() + " " + cyclePath.getTitle());

        // Partial trips are loaded first so that insertPartialCyclePaths below has the sections to
        // write.
        if (!cyclePath.isPartialTripsLoaded()) {
            app.getDBHelper().loadPartialTrips(cyclePath);
        }

        // Mark the path as stored locally; if it is not saved now, the download happens later.
        cyclePath.setSaveLater(!saveNow);
        cyclePath.setLocallyStored(1);

        // Runs after the flags are set, so the stored row already carries the save-later and
        // locally-stored values.
        app.getDBHelper().insertOrUpdateCyclePath(cyclePath);

        // Official paths skip partial-trip storage, elevation and thumbnail handling and go
        // straight to the download queue.
        if (!cyclePath.isOfficialCyclePath()) {
            app.getDBHelper().insertPartialCyclePaths(cyclePath);

            // Download the elevation profile images and data
            if (cyclePath.getSessionId() != null)
                startTripRequest();

            // Pick a thumbnail by trip type, if the trip type drawables exist
            int resId = app.getResources().getIdentifier("triptype_takebikealong", "drawable", app.getPackageName());
            // The lookup returns 0 when the drawable is missing, so no thumbnail is set then; a
            // cycle trip is checked first and wins over partial public transport.
            if (resId > 0 && cyclePath.isCycleTrip())
                cyclePath.setThumbUri("triptype_cycle");
            else if (resId > 0 && cyclePath.isPartialPublicTransport())
                cyclePath.setThumbUri("triptype_takebikealong");
        }

        // Enqueue the map download request
        app.enqueueDownload(cyclePath, saveNow, mapTypesToDownload);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (context != null) {
            if (pleaseWaitDialog != null) {
                pleaseWaitDialog.dismiss();
                pleaseWaitDialog = null;
            }
        }

        // A non-empty map type list or saveNow shows the "now" toast; otherwise, including an
        // empty list, the save-later toast appears.
        if (mapTypesToDownload != null && mapTypesToDownload.size() != 0) {
            Toast.makeText(app, R.string.download_toast_now, Toast.LENGTH_LONG).show();
        } else if (saveNow) {
            Toast.makeText(app, R.string.download_toast_now, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(app, R.string.download_toast_save_later, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the URL fully into memory, decodes it, and writes customTrips/<filename>.png under
     * baseDir; exceptions from the network go to the caller.
     */
    private void saveImage(String file, String filename) throws Exception {
        File xmlCacheDir = new File(baseDir, "customTrips");
        if (!xmlCacheDir.exists()) {
            xmlCacheDir.mkdirs();
        }

        Bitmap b = null;
        {
            URL url = new URL(file);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);

            con.connect();
            InputStream is = con.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            byte[] data = baf.toByteArray();
            // An OutOfMemoryError during decoding is only printed, leaving b null so no file is
            // written.
            try {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        if (b != null) {
            File f = new File(xmlCacheDir, filename + ".png");
            if (!f.exists()) {
                f.createNewFile();
            }
            ImageHelper.saveBitmap(f, b);
        }
    }


    private void startTripRequest() {
        TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(cyclePath.getSessionId(), cyclePath.getRequestId(), cyclePath.getResultIndex());
        // The length is truncated before scaling, so 12.7 km gives 12*16=192 pixels; on a
        // 1080-pixel display the 0.9 floor of 972 then wins.
        int width = (int) cyclePath.getLengthInKM() * 16;

        if (width < CycleCommonActivity.displayWidth * 0.9)
            width = (int) (CycleCommonActivity.displayWidth * 0.9);

        tr.setSize(width, 400, 345, 42);

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig config = AppConfig.getInstance();
        // The config is picked by the active profile's key, and its TripRequest_BaseUrl takes
        // precedence over the general BaseUrl.
        AppConfig.EfaConfig efaConfig = config.EfaConfigs.get(efaKey);
        if(efaConfig.TripRequest_BaseUrl!=null){
            tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
        } else {
            tr.setBaseUrl(efaConfig.BaseUrl);
        }
        tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);

        tr.setListener(new IHttpListener() {

            @Override
            public void onResponseReceived(HttpRequest request) {
                try {
                    File xmlCacheDir = new File(baseDir, "customTrips");
                    xmlCacheDir.mkdirs();
                    // The listener runs when the response arrives, after doInBackground may
                    // already have returned, so files appear asynchronously.
                    ElevationData ed = ((TripRequestCommandElevationProfile) request).getElevationData();
                    ElevationResponseCreator elev = new ElevationResponseCreator(ed);
                    String text = elev.toXml().toString();

                    File f = new File(xmlCacheDir, cyclePath.getId() + ".elevation");
                    // writeToFile reports failure by returning false rather than throwing, so the
                    // image downloads still run if this write fails.
                    writeToFile(f, text);

                    String imagesUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;

                    String file = imagesUrl + ed.getElevationUrl();
                    saveImage(file, cyclePath.getId() + "_elevation");

                    // If the profile image download above throws, the catch skips this axis image
                    // as well.
                    file = imagesUrl + ed.getDdYAxisImage();
                    saveImage(file, cyclePath.getId() + "_elevationaxis");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            @Override
            public void onAborted(HttpRequest request) {
            }
        });
        tr.start();
    }

    /**
     * Returns true once the text is written, false on an IOException; the writer is closed in
     * finally on both paths, and a close error is only printed.
     */
    protected boolean writeToFile(File f, String text) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(f);
            writer.write(text);
            return true;
        } catch (IOException e) {
            // fall through and report failure
        } finally {
            if(writer!=null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
