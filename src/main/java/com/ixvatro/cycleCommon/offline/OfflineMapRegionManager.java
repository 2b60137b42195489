package com.ixvatro.cycleCommon.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Xml;
import android.util.Xml.Encoding;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions.DownloadState;
import com.ixvatro.cycleCommon.offline.OfflineMapRegions.Region;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * This class manages the offline regions. Initializing the files, downloading and deleting certain regions is handled 
 * by this class
 */
public class OfflineMapRegionManager {
	/**
	 * Base for the definition file and all region images.
	 */
	public static String BASEURL = "http://tiles.example/maps/";
	private static final String LOG_TAG = "OfflineMaps";
	private File baseDir;
	private File imageDir;
	private final Context context;

	private DeletionRunnable deletionRunnable;

	private OfflineMapRegionDownloadListener downloadListener;

	private DownloadRunnable downloadRunnable;

	private OfflineMapRegions mapRegions;
	private final TileFileSystemProvider sharedFileTileProvider;
	private HashMap<Integer,List<Integer>> savedCountiesHashMap;
	private File tempDir;

	/**
	 * prepare() must run first, because the load methods below resolve their files against
	 * baseDir. Loading the local definition may fetch missing images over the network.
	 */
	public OfflineMapRegionManager(Context context) {
		this.context = context;
		
		// prepare base filesystem
		prepare();
		
		sharedFileTileProvider = new TileFileSystemProvider(this.context, true, "map");
		
		// try to load hashmap with already loaded counties
		loadSavedCountiesHashmap();
		
		// try to load the local regions definition file from the base path
		loadLocalDefinitionFile();
	}

	/**
	 * Fetches the icon and overview image of every region that lacks one, synchronously over the
	 * network. tryLoadImage logs its own failures, so this still returns true and the missing
	 * files are tried again on the next call.
	 */
	private boolean acquireCurrentMapRegionImages() {
		if (mapRegions!= null) {
			try {
				for (int regionKey : mapRegions.getRegions().keySet()) {
					String s = "icon" + regionKey + ".png";
					File file = new File(imageDir,s);
					if (!file.exists()) {
						// the image does not exist...load it
						MDVLogger.d(LOG_TAG, "Image " + s + " missing! Loading...");
						tryLoadImage(s);
					}
					s = "overview" + regionKey + ".png";
					file = new File(imageDir,s);
					if (!file.exists()) {
						// the image does not exist...load it
						MDVLogger.d(LOG_TAG, "Image " + s + " missing! Loading...");
						tryLoadImage(s);
					}
				}
				
				return true;
			}
			catch (Exception e) {
				MDVLogger.e(LOG_TAG, "Error while loading missing images.", e);				
			}
		}		
		return false;
	}

	

	/**
	 * Links a region to a county without duplicating it, and saves the map after every change.
	 */
	public void addRegionToSavedCounties(int countyid , int regionid) {
		// acquire list of already downloaded and linked regions
		if (savedCountiesHashMap.containsKey(countyid)) {
			// check if linked list contains this regionid
			if (!savedCountiesHashMap.get(countyid).contains(Integer.valueOf(regionid))) {
				savedCountiesHashMap.get(countyid).add(Integer.valueOf(regionid));
			}
		}
		else {
			// hashMap does not contain county yet at all => then insert the current region to the new entry
			List<Integer> list = new ArrayList<Integer>();
			list.add(Integer.valueOf(regionid));
			savedCountiesHashMap.put(Integer.valueOf(countyid), list);
		}
		
		// try to save the hashmap
		saveCurrentSavedCountiesHashMap();
	}
	
	public void cancelCurrentDownload() {
		if (downloadRunnable != null) {
			downloadRunnable.abort();
		}
	}

	/**
	 * Deletes tiles only for counties that no region links to any more (null or empty list), then
	 * persists the map.
	 */
	private void cleanUpUnusedSavedCounties() {
		LinkedCache cache = (LinkedCache) sharedFileTileProvider.getTilesCache();
		// step through all counties currently found in hashmap
		Set<Entry<Integer, List<Integer>>> entrySet = new HashSet<Entry<Integer, List<Integer>>>(savedCountiesHashMap.entrySet());		
		// Iterate over a copy of the entries, because counties are removed from the map inside the
		// loop and removing while iterating the live entry set would throw
		// ConcurrentModificationException.
		for (Entry<Integer, List<Integer>> entry: entrySet) {
			if (entry.getValue() == null || entry.getValue().size() == 0) {
				// list is empty...delete the county's map tiles and its entry in hashmap
				try {
					// Tiles are grouped in the cache under "county_" plus the county id;
					// extraction rollback uses the same key.
					cache.removeAllFiles(String.valueOf("county_" + entry.getKey()));
					// The entry is dropped only after its tiles are removed; on IOException it
					// stays, so the next cleanup retries it.
					savedCountiesHashMap.remove(entry.getKey());
				} catch (IOException e) {
					MDVLogger.e(LOG_TAG, "Error while removing county maptiles. this will be tried again next time.", e);
				}
			}
		}
		saveCurrentSavedCountiesHashMap();
	}
	
	public void clearTempFolder() {
		MDVLogger.d(LOG_TAG, "Clearing temp folder contents...");
		// Only direct entries of the temp folder are deleted.
		for (File f: tempDir.listFiles()) {
			f.delete();
		}
	}
	
	private boolean deleteCurrentMapImages() {
		boolean result = false;
		try {
			// Only files are removed; subdirectories are kept.
			for (File f: imageDir.listFiles()) {
				if (!f.isDirectory()) {
					f.delete();
				}
			}
			MDVLogger.d(LOG_TAG, "Current offline region images deleted.");
			result = true;
		}
		catch (Exception e) {
			MDVLogger.e(LOG_TAG, "Error while deleting remote offline region images.", e);
		}
		return result;
	}

	public DownloadState getDownloadStateOfRegion(Region region) {
		// check if this region is already downloaded
		int numberOfLoadedCounties = 0;
		for (int countyid: region.getCounties()) {
			if (isCountyAlreadySavedForRegion(countyid,region.getId())) {
				numberOfLoadedCounties++;
			}
		}
		
		// A region is LOADED only when every one of its counties is linked to it; a region with no
		// counties also counts as LOADED, since 0 equals 0.
		return numberOfLoadedCounties == region.getCounties().size() ? DownloadState.LOADED : (numberOfLoadedCounties > 0 ? DownloadState.PARTIALLY_LOADED : DownloadState.NOT_LOADED);
	}

	public Bitmap getIconOfRegion(Region region) {
		return ImageHelper.loadBitmap(new File(imageDir, "icon" + region.getId() + ".png"));
	}
	
	public OfflineMapRegions getMapRegions() {
		return mapRegions;
	}
	
	/**
	 * Only fully loaded regions count; partially loaded ones add nothing.
	 */
	public int getOverallDownloadedSize() {
		int downloadedSize = 0;
		
		for (Region r: mapRegions.getRegions().values()) {
			if (getDownloadStateOfRegion(r).equals(DownloadState.LOADED)) {
				downloadedSize += r.getSizeValue();
			}
		}
		return downloadedSize;
	}
	
	public Bitmap getOverviewIconOfRegion(Region region) {
		return ImageHelper.loadBitmap(new File(imageDir, "overview" + region.getId() + ".png"));
	}
	
	/**
	 * True as soon as the county has an entry, even with no linked regions.
	 */
	public boolean isCountyAlreadySaved(int countyid) {
		return savedCountiesHashMap.containsKey(countyid);
	}
	
	private boolean isCountyAlreadySavedForRegion(int countyid, int regionid) {
		// check if this countyid is in hashmap
		if (savedCountiesHashMap.containsKey(countyid)) {
			// check if the current regionid is found in the linked list
			if (savedCountiesHashMap.get(countyid).contains(regionid)) {
				return true;
			}
		}
		// the current county id is not in the hashmap yet => so the region is not present, too
		return false;
	}

	
	private boolean isSdPresent() {
		return(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	private void loadLocalDefinitionFile() {
		File mapRegionDefinitionFile = new File(baseDir,"mapregion_definition.xml");
		if (!mapRegionDefinitionFile.exists()) {
			MDVLogger.d(LOG_TAG, "There is no mapregion definition file yet.");
		}
		else {
			// try to load and parse the current file
			OfflineMapRegionParser handler = new OfflineMapRegionParser(-1);
			try {
				Xml.parse(new FileReader(mapRegionDefinitionFile), handler);
				mapRegions = handler.getRegions();
				MDVLogger.d(LOG_TAG, "local offline regions definition file loaded.");
				acquireCurrentMapRegionImages();
			}
			catch (FileNotFoundException e) {
				MDVLogger.e(LOG_TAG, "Error while loading local offline regions definition file.", e);				
			} catch (IOException e) {
				MDVLogger.e(LOG_TAG, "Error while loading local offline regions definition file.", e);				
			} catch (SAXException e) {
				MDVLogger.e(LOG_TAG, "Error while loading local offline regions definition file.", e);				
			}
		}
	}

	public void loadRemoteDefinitionFile() {
		// try to load and parse the current file from the webserver
		HttpRequest.request(BASEURL + "offlineMaps.xml", new IHttpListener() {
			@Override
			public void onAborted(HttpRequest request) {
				MDVLogger.e(LOG_TAG, "HttpRequest aborted! Errorcode:" + request.getReturnCode() + " Error while requesting remote offline regions definition file.");
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onResponseReceived(HttpRequest request) {
				int currentVersion = -1;
				if (mapRegions != null) {
					currentVersion = mapRegions.getVersion();
				}
				// The parser gets the version of the loaded definition, or -1 when none is loaded.
				OfflineMapRegionParser handler = new OfflineMapRegionParser(currentVersion);
				try {
					// The whole response is buffered so the same bytes can be parsed and then
					// written to disk.
					byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
					Xml.parse(new ByteArrayInputStream(response), Encoding.UTF_8, handler);
					// When the parser yields no regions, the current definition and images are
					// kept.
					if (handler.getRegions() != null) {
						mapRegions = handler.getRegions();
						// Images are wiped and fetched again only once the new definition is on
						// disk. If saving fails, the new regions are used in memory but the old
						// images stay.
						if (saveRegionDefinition(response)) {
							// delete existing images => short lived inconsistence!
							deleteCurrentMapImages();
							// now load the definition objects images
							acquireCurrentMapRegionImages();
						}
					}
				}
				catch (IOException e) {
					MDVLogger.e(LOG_TAG, "Error while loading remote offline regions definition file.", e);				
				} catch (SAXException e) {
					MDVLogger.e(LOG_TAG, "Error while loading remote offline regions definition file.", e);	
				}
			}			
		});
	}

	/**
	 * Returns false only when an existing file cannot be read. In that case the map starts empty,
	 * so every county is treated as not downloaded.
	 */
	private boolean loadSavedCountiesHashmap() {
		File savedCountiesHashMapFile = new File(baseDir, "savedCountiesHashMap.ser");
		if (savedCountiesHashMapFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(savedCountiesHashMapFile);
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        savedCountiesHashMap = (HashMap<Integer, List<Integer>>) ois.readObject();
		        ois.close();
		        fis.close();
		        
		        MDVLogger.d(LOG_TAG, "SavedCountiesHashmap has been loaded from file system!");
		        
		        return true;
			}
			catch (IOException e) {
				MDVLogger.e(LOG_TAG, "SavedCountiesHashmap has not been loaded!", e);				
			} catch (ClassNotFoundException e) {
				MDVLogger.e(LOG_TAG, "SavedCountiesHashmap has not been loaded!", e);				
			}

			// loading failed => fall back to an empty hashmap
			savedCountiesHashMap = new HashMap<Integer,List<Integer>>();
			return false;
		}
		else {
			MDVLogger.d(LOG_TAG, "No SavedCountiesHashmap on file system...creating new instance");
			// no saved hashmap yet...create a new one => nothing is downloaded
			savedCountiesHashMap = new HashMap<Integer,List<Integer>>();
			return true;
		}
	}

	private void prepare() {
		File offlineDir = new File(context.getExternalFilesDir(null),"offline");
		if (!offlineDir.exists()) {
			offlineDir.mkdirs();
		}
		
		baseDir = new File(offlineDir,"regions");
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		
		imageDir = new File(baseDir,"images");
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		
		// create a temp directory for download storage space
		tempDir = new File(baseDir,"temp");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
	}
	
	public void reloadLocalDefinitionFile() {
		loadLocalDefinitionFile();
	}

	// this removes only the regionid (means linking between hashmap and region)
	// counties should be removed only if its list is empty (local data not used anymore)
	public void removeRegionFromSavedCounties(int countyid, int regionid) {
		// The county entry stays even when its list becomes empty; isCountyAlreadySaved still
		// reports it until cleanUpUnusedSavedCounties runs.
		if (savedCountiesHashMap.containsKey(countyid)) {
			savedCountiesHashMap.get(countyid).remove(Integer.valueOf(regionid));	
		}
		
		saveCurrentSavedCountiesHashMap();
	}

	private boolean saveCurrentSavedCountiesHashMap() {
		try {
			FileOutputStream fos = new FileOutputStream(new File(baseDir,"savedCountiesHashMap.ser"));
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        oos.writeObject(savedCountiesHashMap);
	        oos.close();
	        fos.close();
	        MDVLogger.d(LOG_TAG, "SavedCountiesHashmap has been saved!");
	        return true;
		}
		catch (IOException e) {
			MDVLogger.e(LOG_TAG, "SavedCountiesHashmap has not been saved!", e);
			return false;
		}
	}
	
	private boolean saveRegionDefinition(byte[] regionDefinitionFile) {
		File mapRegionDefinitionFile = new File(baseDir,"mapregion_definition.xml");
		FileWriter fw = null;
		try {
			fw = new FileWriter(mapRegionDefinitionFile);
			// The bytes are decoded as UTF-8, matching the encoding used to parse them.
			fw.write(new String(regionDefinitionFile,"UTF-8"));
			fw.close();
			MDVLogger.d(LOG_TAG, "Remote offline regions definition file saved.");
			return true;
		}
		catch (UnsupportedEncodingException e) {
			MDVLogger.e(LOG_TAG, "Error while saving remote offline regions definition file.", e);
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ex) {
				}
			}
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "Error while saving remote offline regions definition file.", e);	
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ex) {
				}
			}
		}
		return false;
	}

	public void setDownloadListener(OfflineMapRegionDownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	/**
	 * Each call starts a new thread with no check for a deletion already running.
	 */
	public void startDeletionOfRegion(Region region) {
		deletionRunnable = new DeletionRunnable(region);
		Thread t = new Thread(deletionRunnable);
		t.start();
	}
	
	/**
	 * The previous run is only flagged to stop; its thread keeps going until it checks the flag.
	 */
	public void startDownloadOfRegion(Region region) {
		if (downloadRunnable != null) {
			// there is already a download running...shut it down
			downloadRunnable.abort();
		}
		
		// initiate the downloader runnable
		downloadRunnable = new DownloadRunnable(region);
		// launch it to a separate thread
		Thread t = new Thread(downloadRunnable);
		t.start();
	}

	private void tryLoadImage(String filename) {
		try {
			URL url = new URL(BASEURL + filename);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			File file = new File(imageDir,filename);
			InputStream is = con.getInputStream();
			OutputStream os = new FileOutputStream(file);			
			byte[] b = new byte[8*1024];
			int length;
			while ((length = is.read(b)) != -1) {
			    os.write(b,0,length);
			}
			is.close();
			os.close();
		} catch (MalformedURLException e) {
			MDVLogger.e(LOG_TAG, "HTTP problem while image was requested", e);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "HTTP problem while image was requested", e);
		}
	}
	
	/**
	 * The ERROR_ constants are the values passed to onError.
	 */
	public interface OfflineMapRegionDownloadListener {
		public static final int ERROR_TIMEOUT = 0;
		public static final int ERROR_HTTP = 1;
		public static final int ERROR_NOSDCARD = 2;
		static final int ERROR_EXTRACTING = 3;
		public void onDeletionFinished();
		public void onDeletionProgress(int progressInPercent);
		public void onDeletionStarted();
		public void onDownloadFinished();
		public void onDownloadProgress(int progressInPercent);
		public void onDownloadStarted();
		public void onError(int errorType);
		public void onInstallationFinished();
		// this covers also the extracting process
		public void onInstallationProgress(int progressInPercent);
		public void onInstallationStarted();
	}
	
	public class DeletionRunnable implements Runnable {

		private final Region region;
		
		public DeletionRunnable(Region region) {
			this.region = region;
		}

		@Override
		public void run() {
			if (downloadListener != null) {
				downloadListener.onDeletionStarted();
			}
			
			// go through each county and try to remove the region id
			for (int i = 0; i < region.getCounties().size(); i++) {
				int countyid = region.getCounties().get(i);
				removeRegionFromSavedCounties(countyid,region.getId());
			}
			
			// also try to clean up unused counties
			cleanUpUnusedSavedCounties();
			
			if (downloadListener != null) {
				downloadListener.onDeletionFinished();
			}
		}
		
	}

	public class DownloadRunnable implements Runnable {
		private final Region region;
		private boolean isActive;
		private OfflineMapRegionDownloader downloader;
		
		public DownloadRunnable(Region region) {
			// Starts active so that downloadRegions proceeds until abort() or an error clears the
			// flag.
			isActive = true;
			this.region = region;
		}

		public void abort() {
			isActive = false;
			if (downloader != null) {
				downloader.abort();
			}
		}
		
		/**
		 * A county needs downloading only if no region uses it yet and no "<id>.zip" is waiting in
		 * the temp folder. If the temp folder cannot be listed, every unsaved county is
		 * downloaded.
		 */
		private void downloadRegions() {
			
			// determine already downloaded and extracted counties for this region
			final List<Integer> countiesToDownload = new ArrayList<Integer>(region.getCounties().size()); 
			for (int countyid: region.getCounties()) {
				boolean alreadyAvailable = isCountyAlreadySaved(countyid);		

				if (!alreadyAvailable) {
					boolean downloaded = false;
					String[] filesInTmpDir = tempDir.list();
					if (filesInTmpDir != null) {
						for (String file: filesInTmpDir) {
							if (file.equalsIgnoreCase(countyid + ".zip")){
								// this zipfile has already been downloaded but not extracted..so just extract it now
								downloaded = true;
								break;
							}
						}
						if (!downloaded) {
							// the county has not been downloaded yet => download it later
							countiesToDownload.add(countyid);
						}
					}
					else {
						countiesToDownload.add(countyid);							
					}
				}
			}

			
			// download counties which are not downloaded and extracted
			if (countiesToDownload.size() > 0 && isActive) {
				// the number of counties which do not need to be downloaded
				final double numberOfAlreadyDownloaded = region.getCounties().size() - countiesToDownload.size();
				
				if (downloadListener != null) {
					downloadListener.onDownloadStarted();
					// report the status between 0 and 100%
					downloadListener.onDownloadProgress((int) ((numberOfAlreadyDownloaded / region.getCounties().size()) * 100.0 ) );
				}
				
				// Adapter that turns the downloader's per-county progress into progress for the
				// whole region; the other callbacks are ignored.
				OfflineMapRegionDownloadListener completeDownloadListener = new OfflineMapRegionDownloadListener() {
					
					@Override
					public void onDeletionFinished() {
					}
					
					@Override
					public void onDeletionProgress(int progressInPercent) {
					}
					
					@Override
					public void onDeletionStarted() {
					}
					
					@Override
					public void onDownloadFinished() {
					}
					
					@Override
					public void onDownloadProgress(int progressInPercent) {
						// With only one county to fetch, its own progress is the region's
						// progress.
						if (countiesToDownload.size() == 1) {
							if (downloadListener != null) {
								// for single counties, just show overall progress
								downloadListener.onDownloadProgress(progressInPercent);
							}
						}
						else if (countiesToDownload.size() > 1){
							// Each county still to download gets an equal, truncated share of 100;
							// for example, 3 counties give 33 each, and 50% inside one county adds
							// 16.
							int oneHundertPercentSteps = (int) (100.0f / (float) countiesToDownload.size());
							int currentProgressInThisStep = (int) ((float)progressInPercent / 100.0f * (float) oneHundertPercentSteps);
							if (downloadListener != null) {
								downloadListener.onDownloadProgress((int)(numberOfAlreadyDownloaded * oneHundertPercentSteps) + currentProgressInThisStep);
							}
						}
							
					}
					
					@Override
					public void onDownloadStarted() {
					}
					
					@Override
					public void onError(int errorType) {
					}
					
					@Override
					public void onInstallationFinished() {
					}
					
					@Override
					public void onInstallationProgress(int progressInPercent) {
					}
					
					@Override
					public void onInstallationStarted() {
					}
					};
					
				// set this listener, so the downloader does not need to know about the current offline region only the current county
				downloader.setDownloadListener(completeDownloadListener);
				// and now start the downloading of the counties
				for (int i = 0; i < countiesToDownload.size(); i++) {
					int countyid = countiesToDownload.get(i);
					try {
						// An abort is honoured only between counties here; the abort() call on the
						// downloader covers a transfer already in progress.
						if (isActive) {
							downloader.downloadCountyZipFile(countyid);
						}
						else {
							return;
						}
					}
					catch (IOException e) {
						MDVLogger.e(LOG_TAG, "Error while downloading.", e);				
						if (downloadListener != null){
							downloadListener.onError(OfflineMapRegionDownloadListener.ERROR_HTTP);
						}
						// On an HTTP error the run is marked inactive, so run() skips extraction.
						isActive = false;
						return;
					}
					if (downloadListener != null){
						// Counties already present count as done; for example, with 5 counties of
						// which 2 were present, the first finished download reports (1 + 2) / 5 =
						// 60%.
						downloadListener.onDownloadProgress((int) (((i + 1.0 + numberOfAlreadyDownloaded) / region.getCounties().size() ) * 100.0) );
					}
				}
				
				if (downloadListener != null) {
					downloadListener.onDownloadFinished();
				}
			}
		}

		private void extractRegions() {
			if (downloadListener != null) {
				downloadListener.onInstallationStarted();
				downloadListener.onInstallationProgress(0);
			}
			
			// determine already downloaded and extracted counties for this region
			final List<Integer> countiesToInstall = new ArrayList<Integer>(); 
			// A county without a zip in the temp folder is assumed to be installed and is just
			// linked to this region.
			for (int countyid: region.getCounties()) {
				// check whether the county's zip file is present in the tmp dir
				final File zipFile = new File(tempDir,countyid + ".zip");
				// if the zipfile was found, then it needs to be extracted,
				// if NOT (assuming that the county is already installed) just link the region to it
				if (zipFile.exists()) {
					countiesToInstall.add(countyid);
				}
				else {
					// simply link this region to the county, so it will appear in the installed counties
					MDVLogger.d(LOG_TAG, "ZipFile was not found. County has already been downloaded and extracted before. Just link the region to it");
					addRegionToSavedCounties(countyid, region.getId());				
				}
			}

			// the number of counties which do not need to be installed
			final double numberOfAlreadyInstalled = region.getCounties().size() - countiesToInstall.size();

			OfflineMapRegionDownloadListener completeInstallationListener = new OfflineMapRegionDownloadListener() {
				
				@Override
				public void onDeletionFinished() {
				}
				
				@Override
				public void onDeletionProgress(int progressInPercent) {
				}
				
				@Override
				public void onDeletionStarted() {
				}
				
				@Override
				public void onDownloadFinished() {
				}
				
				@Override
				public void onDownloadProgress(int progressInPercent) {
				}
				
				@Override
				public void onDownloadStarted() {
				}
				
				@Override
				public void onError(int errorType) {
				}
				
				@Override
				public void onInstallationFinished() {
				}
				
				@Override
				public void onInstallationProgress(int progressInPercent) {
					if (countiesToInstall.size() == 1) {
						if (downloadListener != null) {
							// for single counties, just show overall progress
							downloadListener.onInstallationProgress(progressInPercent);
						}
					}
					else if (countiesToInstall.size() > 1){
						int oneHundertPercentSteps = (int) (100.0f / (float) countiesToInstall.size());
						int currentProgressInThisStep = (int) ((float)progressInPercent / 100.0f * (float) oneHundertPercentSteps);
						if (downloadListener != null) {
							downloadListener.onInstallationProgress((int)(numberOfAlreadyInstalled * oneHundertPercentSteps) + currentProgressInThisStep);
						}
					}
				}
				
				@Override
				public void onInstallationStarted() {
				}
			};
			
			
			// extract zip file from SD card
			downloader.setDownloadListener(completeInstallationListener);
			// Extraction is tried for every county of the region. A FileNotFoundException is
			// treated as already installed and only links the region.
			for (int i = 0; i < region.getCounties().size(); i++) {
				int countyid = region.getCounties().get(i);
				try {
					if (isActive) {
						downloader.extractZipFileOfCounty(countyid);
						addRegionToSavedCounties(countyid, region.getId());
					}
					else {
						// immediate shutdown
						return;
					}
				} catch (FileNotFoundException e) {
					// the zip file was not found for this county. this means that it must be already
					// downloaded and extracted => just add the region to the county list
					MDVLogger.d(LOG_TAG, "ZipFile was not found. County has already been downloaded and extracted before. Just link the region to it");
					addRegionToSavedCounties(countyid, region.getId());
				} catch (IOException e) {
					// some other errors occurred...better delete the maptiles of this county and give it another try next time
					MDVLogger.e(LOG_TAG, "Error while extracting. Rollback last zip file installation", e);	
					// Rollback removes the failing county's tiles and stops. The zip files stay in
					// the temp folder, so the next attempt extracts them again without
					// downloading.
					try {
						final LinkedCache localCache = (LinkedCache) sharedFileTileProvider.getTilesCache();
						// rollback and stop proceedings with other counties
						localCache.removeAllFiles(String.valueOf("county_" + countyid));
						
					} catch (IOException ex) {
					}
					
				    if (downloadListener != null) {
						downloadListener.onError(OfflineMapRegionDownloadListener.ERROR_EXTRACTING);
					}
					return;
				}
									
				if (downloadListener != null){
					downloadListener.onInstallationProgress((int) (((i + 1.0) / region.getCounties().size()) * 100.0));					
				}
			}
			
			// cleanup of zip file from sdcard
			for (int countyid: region.getCounties()) {
				File zipFile = new File(tempDir,countyid + ".zip");
				if (zipFile.exists()) {
					zipFile.delete();
				}
			}
			
			if (downloadListener != null) {
				downloadListener.onInstallationFinished();
			}
		}

		@Override
		public void run() {
			// create the downloader for this region
			downloader = new OfflineMapRegionDownloader(sharedFileTileProvider, tempDir);
			
			// first download the regions to sdcard
			downloadRegions();
			
			// Extraction runs only if the download was neither aborted nor failed.
			if (isActive) {
				if (!isSdPresent() && downloadListener != null) {
					// no sdcard in the phone => extracting not possible
					downloadListener.onError(OfflineMapRegionDownloadListener.ERROR_NOSDCARD);
				}
				else {
					// extract the downloaded files
					extractRegions();
					
				}
			}
			
		}
		
	}

	
}
