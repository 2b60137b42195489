/*
 * Deletes locally stored cycle paths on a background thread. For each path it deletes the database
 * record, removes the map, satellite and hybrid tiles linked to the path id, and removes the
 * images and thumbnail when an image cache was given. For paths that are not official it also
 * deletes the elevation files. It then marks the path as not stored and publishes progress. Errors
 * during file cleanup are printed and the loop goes on, and onPostExecute always reports success
 * to the listener.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.Image;

import java.io.File;
import java.io.IOException;

public class CyclePathRemover extends AsyncTask<CyclePath, Integer, Void> {

	private static final String LOG_TAG = "CyclePathRemover";
	private CyclePathDBHelper dbHelper;
	private IGenericProgressListener listener;

	
	/**
	 * Holds the path being processed so that removeMapTiles can read it. It must be set before
	 * that method is called.
	 */
	private CyclePath cyclePath;

	/**
	 * Field initializers run before the constructor body, so baseDir is always built with the
	 * value 1: "cyclepaths/1" under the app's external files directory.
	 */
	protected int VERSION = 1;
	private File baseDir;
	private ICache imageCache;
	/**
	 * Without an image cache, this constructor leaves images and thumbnails on disk and removes
	 * only the database entries, tiles and elevation files.
	 */
	public CyclePathRemover(CyclePathDBHelper dbHelper, IGenericProgressListener listener, Context context) {
		this.dbHelper = dbHelper;
		this.listener = listener;
		final File dir = context.getExternalFilesDir(null);
        baseDir = new File(new File(dir, "cyclepaths"), VERSION+"");
	}
	
	public CyclePathRemover(CyclePathDBHelper dbHelper, IGenericProgressListener listener, ICache imageCache, Context context) {
        this.dbHelper = dbHelper;
        this.listener = listener;
        this.imageCache = imageCache;
        final File dir = context.getExternalFilesDir(null);
        baseDir = new File(new File(dir, "cyclepaths"), VERSION+"");
    }

	@Override
	protected void onPostExecute(Void result) {
		// Runs after the whole batch with success true, even if a cleanup step failed and only
		// printed its error.
		if (listener != null) {
			listener.onFinished(true, null);
		}
	}
	
	@Override
	protected Void doInBackground(CyclePath... params) {
		// Called with no paths, the task throws on the worker thread, and onPostExecute is never
		// reached.
		if (params == null || params.length == 0) {
			throw new IllegalArgumentException("Need a cycle path to work with, but given is null.");
		}
        for (int i=0; i<params.length; i++) {
	        this.cyclePath = params[i];
	        MDVLogger.d(LOG_TAG, "Removing cycle path: " + cyclePath.getId() + " " + cyclePath.getTitle());
	                
	        // The database row is deleted before any files. A file error after this point still
	        // leaves the record gone.
	        dbHelper.deleteCyclePath(cyclePath);
	
	        try {
				removeMapTiles();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Remove the images and the thumbnail from the image cache
    		if (imageCache != null) {
    			try {
    			    // Loads the image list into the path object first, because getImages reads it
    			    // from there.
    			    dbHelper.loadImages(cyclePath);
		    		for(Image image : cyclePath.getImages()){
		    			imageCache.removeFile(image.getFile());
		    		}
		    		String thumbFile = cyclePath.getThumbUri();
		    		   // When no thumbnail URI is stored, the path is rebuilt from the official
		    		   // id.
		    		   if(thumbFile == null){
                            thumbFile = Image.thumbnailPath(cyclePath.getOfficialID());
                           }
    		        imageCache.removeFile(thumbFile);
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
    		
    		// Remove the elevation files in the customTrips folder
    		if (!(cyclePath.isOfficialCyclePath())) {
    			File dir = new File(baseDir, "customTrips");
    			File f = new File(dir, cyclePath.getId()+".elevation");
    			if (f.exists()) {
    				f.delete();
    			}
    			f = new File(dir, cyclePath.getId()+"_elevation.png");
    			if (f.exists()) {
    				f.delete();
    			}
    			f = new File(dir, cyclePath.getId()+"_elevationaxis.png");
    			if (f.exists()) {
    				f.delete();
    			}
    		}

    		cyclePath.setLocallyStored(0);
            // Sends the zero-based index of the path just removed, plus the total. For three paths
            // the listener gets 0/3, 1/3, 2/3 and never 3/3.
            publishProgress(i, params.length);
        }

		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.onProgress(values[0], values[1]);
		}
	}

	/**
	 * Each tile cache is looked up by its class. A cache that is missing or of another type is
	 * skipped, and tiles are removed under the path id as a string.
	 */
	private void removeMapTiles() throws IOException {
		ICache mapTilesCache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);//might be null
		if (mapTilesCache!=null && mapTilesCache instanceof LinkedMapTilesCache) {
			LinkedMapTilesCache linkedCache = (LinkedMapTilesCache)mapTilesCache;
			linkedCache.removeAllFiles(String.valueOf(cyclePath.getId()));
		}
		ICache satTilesCache = ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);//might be null
		if (satTilesCache!=null && satTilesCache instanceof LinkedSatMapTilesCache) {
			LinkedSatMapTilesCache linkedCache = (LinkedSatMapTilesCache)satTilesCache;
			linkedCache.removeAllFiles(String.valueOf(cyclePath.getId()));
		}
		ICache hybridTilesCache = ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);//might be null
		if (hybridTilesCache!=null && hybridTilesCache instanceof LinkedHybridMapTilesCache) {
			LinkedHybridMapTilesCache linkedCache = (LinkedHybridMapTilesCache)hybridTilesCache;
			linkedCache.removeAllFiles(String.valueOf(cyclePath.getId()));
		}
	}
}
