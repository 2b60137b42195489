package com.ixvatro.bayernnetz;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.Toast;

import com.ixvatro.bayernnetz.ui.BfRMapUpdateDialog;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.cycleCommon.offline.OfflineMapRegionManager;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen that runs cache and preference cleanups on start, opens GPX tracks handed in by
 * intents and refreshes offline region definitions on every resume.
 */
public class BayernnetzActivity extends MainScreen  {

	
	private void initOfflineRegions () {
		
		OfflineMapRegionManager manager = new OfflineMapRegionManager(getApplicationContext());
		manager.loadRemoteDefinitionFile();	
		
		
	}
	
	private void cleanUpNormalOfflineDownloads () {

		
		// Tile deletion runs on its own thread so onCreate does not wait on disk work.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// remove disk-cached tiles of the normal offline downloads for zoom levels 0 to 9
				TileFileSystemProvider sharedFileTileProvider = new TileFileSystemProvider(BayernnetzActivity.this, true, "map");
				// Zoom levels 0 to 9 inclusive, so the list holds ten entries.
				List<Integer> zoomlevels = new ArrayList<Integer>(10);
				for (int i=0; i<=9; i++) {
					zoomlevels.add(i);
				}
				deleteOfflineMapTiles(sharedFileTileProvider, zoomlevels);
			}

		});
		
		t.start();


		
	}
	
	private void cleanUpOfflineMapTempFolder () {
		
		OfflineMapRegionManager offlineMapRegionsManager = new OfflineMapRegionManager(this);
		offlineMapRegionsManager.clearTempFolder();
	}
	
	private void cleanUpOpenedGPXTracks() {
		// remove hash codes of opened gpx tracks whose files no longer exist
		MDVLogger.d("BfR", "Starting cleanup of opened GPXTracks");
		// Stored value is a ';'-separated list of filename hash codes, e.g. "123;-456".
		if (ProfileManager.getInstance().hasAppPreference("gpxtracks_opened") ) {
			
			// list all files
			List<String> fileNames = ((CycleCommonApp)this.getApplication()).getGPXManager().listImportedGPXFilenames();

			if (fileNames != null) {
				
				// check apppreference: if there is an hashcode which doesn't match with
				// an filename, remove it from apppreferences
				String[] savedHashCodes = ProfileManager.getInstance().getAppPreference("gpxtracks_opened").split(";");

				// Hash codes are compared, not names, because only hashes are stored; two names
				// with equal hashes keep each other's entry.
				List<Integer> fileHashes = new ArrayList<Integer>(fileNames.size());
				for (String fileName : fileNames) {
					fileHashes.add(fileName.hashCode());
				}

				String openedFilenameHashCodes = "";

				for (String hash : savedHashCodes) {
					// A stored entry that is not a number throws NumberFormatException here and
					// ends the cleanup.
					if (fileHashes.contains(Integer
							.parseInt(hash))) {
						if (openedFilenameHashCodes.length() > 0)
							openedFilenameHashCodes += ";";
						openedFilenameHashCodes += hash;
					}
				}

				// An empty result removes the preference rather than storing an empty string.
				if (!openedFilenameHashCodes.equals("")) {
					MDVLogger.d("BfR","crosschecked filename hashcodes, set cleaned preference");

					ProfileManager.getInstance().setAppPreference(
							"gpxtracks_opened", openedFilenameHashCodes);
				} else {
					MDVLogger.d("BfR","crosschecked filename hashcodes, but no hashcode remains; remove preference");

					ProfileManager.getInstance().removeAppPreference(
							"gpxtracks_opened");
				}
			} else {
					// there are no saved files, remove apppreference
					MDVLogger.d("BfR","There are no saved files, remove apppreference");

					ProfileManager.getInstance().removeAppPreference(
							"gpxtracks_opened");
			}
		} 
		MDVLogger.d("BfR", "Finished cleanup of opened GPXTracks");
		
	}

	
	/**
	 * Recursive: handles the first zoom level, then calls itself on the remaining sublist until it
	 * is empty.
	 */
	public void deleteOfflineMapTiles (TileFileSystemProvider sharedFileTileProvider, List<Integer> zoomLevels ) {
		
		if (sharedFileTileProvider != null ) {
			
			// Only a LinkedCache can remove files by reference id; any other cache type deletes
			// nothing.
			if (sharedFileTileProvider.getTilesCache() instanceof LinkedCache && zoomLevels.size() > 0) {
			
				// Tiles of one zoom level share the reference id "offline_<level>", e.g.
				// "offline_3".
				String refID = "offline_"+String.valueOf(zoomLevels.get(0));
				LinkedCache cache = (LinkedCache) sharedFileTileProvider.getTilesCache();
				try {
					cache.removeAllFiles(refID);
					// The saved flag is reset only when removal did not throw, so a failed level
					// stays marked as saved.
					ProfileManager.getInstance().setAppPreference("saved_zoomlevel"+String.valueOf(zoomLevels.get(0)), "false");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				deleteOfflineMapTiles(sharedFileTileProvider, zoomLevels.subList(1, zoomLevels.size()));
			}	
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		// load fake gps file
		if (AppConfig.getInstance().IsFairVersion) 
			loadFakeGPSPostion();
		
		super.onCreate(savedInstanceState);
		
        // Marks this class as the main screen before the cleanups and GPX handling below run.
        MainScreen.mainScreenInstanceClass = BayernnetzActivity.class;
        
        // CleanUp Cache
        cleanUpMapCacheOnce();
        cleanUpOpenedGPXTracks();
        cleanUpNormalOfflineDownloads();
        cleanUpOfflineMapTempFolder();
        // open gpx if started with GPXTrack, gpx open here is used when app is not already open
    	if (readGPXTrack(getIntent()) ) {
    		GlobalDataManager.getInstance().saveGlobalValue("ShowGPXList", true);
  
    		// switch to bfr tab and switch again to list
    		switchTab("myBfR", (Button)findViewById(R.id.tab_button_owncyclepaths));
    	}
    	
    	// MapUpdate Dialog
    	BfRMapUpdateDialog dialog = new BfRMapUpdateDialog(this, this, new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				// nothing to do
				
			}
    		
    	});
    	
    	dialog.showIfRequired();
        
	}

	private void cleanUpMapCacheOnce() {
		// The preference marks the one-time cache clear as done, so later starts skip it.
		if (!ProfileManager.getInstance().hasAppPreference("BfRMapCacheCleanedUp")) {
			TileManager.clearMapTileCache();
			ProfileManager.getInstance().setAppPreference("BfRMapCacheCleanedUp", "1");
		}
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so region definitions reload each time the screen comes back.
		initOfflineRegions();
		
	}
	
	private void loadFakeGPSPostion() {
		// check if file exist
		File file = new File("/data/data/com.ptvag.vib.vmsettings");
		
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				InputStreamReader reader = new InputStreamReader(is);
				StringBuilder sb = new StringBuilder();
				String read;
				
				BufferedReader br = new BufferedReader(reader); 
				read = br.readLine();
				
				while(read != null) {
				    sb.append(read);
				    read = br.readLine();
				}
				
				reader.close();
				
				String settingsContents = sb.toString();
				// The settings file must hold one JSON object; a key "position" holds "lat,lng",
				// e.g. "48.1,11.7".
				JSONObject settings = new JSONObject(settingsContents);
				
				if (settings != null && settings.has("position")) {
					String position = settings.getString("position");
					// position is lat, lng
					String[] latlng = position.split(",");
					
					// Fewer than two comma-separated parts throw here and fall to the default
					// position below.
					double lat = Double.valueOf(latlng[0].trim());
					double lng = Double.valueOf(latlng[1].trim());
					
					Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
					fakeLocation.setLatitude(lat);
					fakeLocation.setLongitude(lng);
					
					// save fake location so that the application uses this location.
					GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
					
				} else {
					// fall back to a default location
					Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
					fakeLocation.setLatitude(48.13666);
					fakeLocation.setLongitude(11.702308);
					
					// save fake location so that the application uses this location.
					GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
				}
			} catch (IOException e) {
				// Every failure path sets the same default position, so a fake location is always
				// set when this runs.
				Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
				fakeLocation.setLatitude(48.13666);
				fakeLocation.setLongitude(11.702308);
				
				GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
				MDVLogger.e("BfR","fake location error!", e);

				
			} catch (JSONException e) {
				Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
				fakeLocation.setLatitude(48.13666);
				fakeLocation.setLongitude(11.702308);
				GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
				MDVLogger.e("BfR","fake location error!", e);
				
			} catch (Exception e) {
				Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
				fakeLocation.setLatitude(48.13666);
				fakeLocation.setLongitude(11.702308);
				GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
				MDVLogger.e("BfR","fake location error!", e);
				
			}
		} else {
			Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);
			fakeLocation.setLatitude(48.13666);
			fakeLocation.setLongitude(11.702308);
			GlobalDataManager.getInstance().setFakeLocation(fakeLocation);
	
			Toast.makeText(this, "error: fake location file not found!", Toast.LENGTH_LONG).show();
			
			MDVLogger.d("BfR","fake location file not found!");

		}
	}

	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// intent may contain a gpx file
		MDVLogger.d("BfR","new intent");
    	if (readGPXTrack(intent) ) {
    		GlobalDataManager.getInstance().saveGlobalValue("ShowGPXList", true);

    		// switch to bfr tab and switch again to list
    		switchTab("myBfR", (Button)findViewById(R.id.tab_button_owncyclepaths));
    	}
		
	}
	
	/**
	 * read the content of the intent to get an gpx-track, and open it!
	 * return true if an gpx-track could have been opened
	 */
	private boolean readGPXTrack(Intent intent) {
		
		Uri uri = null;
		InputStream is = null;

		String url;
		
		MDVLogger.d("BfR","try to read gpx of the intent");

		try {
			// Open a GPX file from a local file system / email attachment
			uri = intent.getData();
			// A missing data URI or scheme just means the intent carries no track.
			if (uri == null) return false;
			
			String scheme = uri.getScheme();
			if (scheme == null) return false;
			
			String docName = null;

			// Only file, content and http schemes are accepted; each gives the document name a
			// different way.
			if (scheme.equals("file")) {
				//from sdcard
				List<String> pathSegments = uri.getPathSegments();
				if (pathSegments.size() > 0) {
					docName = pathSegments.get(pathSegments.size()-1);
				}
			} else if (scheme.equals("content")) {
				//from email attachment
				Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
				cursor.moveToFirst();
				int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					docName = cursor.getString(nameIndex);
				}
				cursor.close();
			} else if (scheme.equals("http")) {
				// use the last path segment as file name
				docName = uri.getLastPathSegment();
			} else {
				return false;
			}
				
			if (docName == null) return false;
			
			// The name must end in ".gpx" in any case; a name with no dot is rejected.
			int n = docName.lastIndexOf(".");
			if (n == -1) return false;
			String ext = docName.substring(n);
			if (!ext.equalsIgnoreCase(".gpx")) return false;		

			// The http download happens only after the name check, so other links are never
			// fetched.
			if (scheme.equals("http")) {
				// download gpx via http, on a thread of its own (the platform refuses network
				// access on the main thread); the import waits for the whole file
				url = uri.toString();
				final HttpURLConnection conn = (HttpURLConnection) new URL(
						url).openConnection();
				conn.setConnectTimeout(60000);

				FutureTask<InputStream> download = new FutureTask<InputStream>(new Callable<InputStream>() {
					public InputStream call() throws IOException {
						return new ByteArrayInputStream(HttpRequest.readStreamToArray(conn.getInputStream()));
					}
				});
				new Thread(download).start();
				is = download.get();
				
			} else {
				is = this.getContentResolver().openInputStream(uri);	
			}
			
			// Bounding box passed to the importer as latitude 46.8 to 51.0 and longitude 8.5 to
			// 14.8; the argument order follows how importGPXFile reads it.
			RectF bb = new RectF(46.8f, 14.8f, 51.0f, 8.5f) ; //Rectf order is confusing
			List<GPX> gpxList = ((CycleCommonApp)this.getApplication()).getGPXManager().importGPXFile(is, bb);
			
			if (gpxList != null && !gpxList.isEmpty()) {
				GlobalDataManager.getInstance().saveGlobalValue("ShowGPXTrack", gpxList.get(0));
			}
			
			is.close();

			// This request has its own catch and thread (no network on the main thread), so a
			// failure here still returns true.
			new Thread(new Runnable() {
				public void run() {
					try {
						// request the url; the response is ignored
						String url = "http://www.cycle-portal.example/gpxloadandroid.htm";
						HttpURLConnection conn = (HttpURLConnection) new URL(
								url).openConnection();
						conn.setConnectTimeout(60000);
						// call url; don't save locally.
						conn.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			return true;
			
		} catch (GPXException e) {
			MDVLogger.w("GPX","Error during gpx import.",e);
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					// no matter what happens here
				}
			}
			
			// 1: track out of bounds, 3: too many track points
			if (e.getErrorCode() == 1) {
				Toast.makeText(this, R.string.error_gpxtrack_import_outofbounds, 
						 Toast.LENGTH_LONG).show();
			} else if (e.getErrorCode() == 3) {
				
				String text = this.getResources().getString(R.string.error_gpxtrack_import_toomanytrackpoints);
				// The message template holds "$number$", which is replaced with the parser's track
				// point limit.
				text = text.replace("$number$", String.valueOf(GPXFileParser.MAX_NUMBEROF_TRACKPOINTS));
				
				Toast.makeText(this, text, 
						 Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_gpxtrack_import, 
						Toast.LENGTH_LONG).show();
			}
			
 		} catch (SocketTimeoutException e) {
			MDVLogger.w("GPX","http timeout while downloading the gpx track",e);
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					// no matter what happens here
				}
			}
			Toast.makeText(this, R.string.error_gpxtrack_http, 
						Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			MDVLogger.w("GPX","Error while parsing GPX tracks",e);

			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					// no matter what happens here
				}
			}
			Toast.makeText(this, R.string.error_gpxtrack_import, 
						 Toast.LENGTH_LONG).show();
		
		} catch (Exception e) {
			MDVLogger.w("GPX","Unknown Error while parsing GPX tracks",e);

			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					// no matter what happens here
				}
			}
			Toast.makeText(this, R.string.error_gpxtrack_import, 
						 Toast.LENGTH_LONG).show();
		
		}

		return false;
	}

    
    
  
}
