/*
 * Keeps the locally stored official cycle paths in step with a remote changelog, at most once per
 * day. checkForUpdates fetches the changelog on a background task, and changelogReceived parses it
 * and checks the required app version and the data version. From there it either finishes, pauses
 * for user confirmation or for potential conflicts with saved paths, or calls update. update
 * deletes removed paths together with their cached map tiles, then downloads changed paths one at
 * a time, each response starting the next request, until updateSucceeded stores the new data
 * version and the update time. State, progress counters and error text are shared fields that an
 * optional listener is told about.
 */
package com.ixvatro.cycleCommon.controllers;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedCache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;
import com.ixvatro.cycleCommon.efa.http.CyclePathRequest;
import com.ixvatro.cycleCommon.model.Changeset;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.cycleCommon.util.update.ChangelogParser;
import com.ixvatro.cycleCommon.util.update.ChangesetProcessor;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CyclePathsUpdater
{
	protected static final String LOG_TAG = "CyclePathsUpdater";

	protected CycleCommonApp app;
	
	/**
	 * Preference key for the local data version. A null value means no data version was ever
	 * stored, which makes a failed changelog fetch critical.
	 */
	protected static final String PREFS_STATE_KEY_DATA_VERSION = "cycle_paths_data_version";
	
	/**
	 * Placed in lastErrorMessage when the changelog demands a newer app version than appVersion.
	 */
	public static final String CYCLE_PATHS_UPDATER_ERROR_WRONG_APP_VERSION = "a";
	
	public static final String CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP = "CyclePathsUpdater.lastUpdateTimestamp";
	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000, which still fits in an int before
	 * widening to long.
	 */
	private static final long UPDATE_INTERVAL = 1000*60*60*24;
	
	/**
	 * These states end a check without downloading anything: incompatible app, waiting for
	 * confirmation, or saved paths touched by the changes.
	 */
	public static final int STATE_APP_INCOMPATIBLE = 1;
	public static final int STATE_UPDATE_REQUIRED = 2;
	public static final int STATE_POTENTIAL_CONFLICTS = 6;
	
	public static final int STATE_DONE = 0;
	public static final int STATE_UPDATING = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_CRITICAL_ERROR = 5;
	
	private CyclePathsUpdaterListener listener;
	/**
	 * Set by checkForUpdates and cleared by every branch that ends or pauses a run, so a second
	 * check is ignored while one is in flight.
	 */
	private boolean updateRunning = false;
	
	/**
	 * total is only ever added to, by changelogReceived. progress counts finished downloads and is
	 * replaced by a fresh counter at the start of update.
	 */
	AtomicLong total = new AtomicLong();
	AtomicLong progress = new AtomicLong();
	
	
	private CyclePathDBHelper dbHelper;
	private ProfileManager profileManager;
	
	/**
	 * When true, a changelog with no critical paths stops at STATE_UPDATE_REQUIRED instead of
	 * calling update directly.
	 */
	private boolean needsUserConfirmation = false;
	private int appVersion = -1;
	
	
	private int currentState = STATE_DONE ;
	
	/**
	 * Changesets newer than the local data version, filled by changelogReceived and processed
	 * again by update.
	 */
	private List<Changeset> changesets = new ArrayList<Changeset>();
	/**
	 * Download queue of official IDs. requestCyclePath takes from the front, and downloadFailed
	 * puts a failed ID back at the end.
	 */
	private List<String> cyclePathIds = new ArrayList<String>();
	/**
	 * Official IDs of saved paths touched by the changes. They trigger STATE_POTENTIAL_CONFLICTS
	 * and are saved again in updateSucceeded.
	 */
	private List<String> criticalCyclePathIds = new ArrayList<String>();
	private long overallDuration = 0;
	/**
	 * Empty until a changelog has been parsed. While empty, updateRequired reports false as long
	 * as a local version exists.
	 */
	private String remoteDataVersion ="";
	
	
	/**
	 * Failures are counted across the whole run and reset only on success. With 5, the fifth
	 * failed request ends the update, giving four retries in total.
	 */
	private static final int MAX_DOWNLOAD_ERRORS = 5;
	private int errorDownloadCounter = 0;
	
	protected String currentDownload = "";
	
	private String lastErrorMessage = "";
	
	/**
	 * Local primary keys of the critical paths, captured before downloading so updateSucceeded can
	 * clear their map tiles afterwards.
	 */
	protected List<Long> oldPrimaryKeys = new ArrayList<Long>();
	

	
	public CyclePathsUpdater(CycleCommonApp app, ProfileManager profileManager, CyclePathDBHelper dbHelper, int appVersion, boolean needsUserConfirmation)
	{
		super();
		this.app = app;
		
		this.dbHelper = dbHelper;
		this.appVersion = appVersion;
		this.profileManager = profileManager;
		this.currentState = STATE_DONE;
		this.needsUserConfirmation = needsUserConfirmation;

	}
	
	/**
	 * Takes the next official ID and starts its download. The response handler saves the path and
	 * then calls this method again, so downloads run strictly one after another.
	 */
	private void requestCyclePath()
	{
		// Every caller ensures the queue is not empty: update and the response handler check it,
		// and downloadFailed adds an ID back first.
		currentDownload = cyclePathIds.remove(0);
		
		IHttpListener httplistener = new IHttpListener()
		{
			
			@Override
			public void onResponseReceived(HttpRequest request)
			{

				long officialID = -1;
				String cyclePathName = null;
				
				try
				{
					long begin = SystemClock.elapsedRealtime();
					
					CyclePathRequest cpReq = (CyclePathRequest) request;
					CyclePath cyclePath = cpReq.getCyclePath();
					
					// The stored version and its images are loaded before the insert so that their
					// files are still known afterwards.
					CyclePath old = dbHelper.getCyclePathWithOfficialID(cyclePath.getOfficialID());
					if(old != null) 
						dbHelper.loadImages(old);
					
					// Old image files and the thumbnail are dropped from the images cache only
					// when the insert succeeded and an older version existed. The thumbnail path
					// comes from the new path's thumb URI, or from Image.thumbnailPath when that
					// is null.
					if (dbHelper.insertJSONCyclePath(cyclePath) > -1 && old != null)
					{
						for (Image image : old.getImages())
						{
							app.getImagesCache().removeFile(image.getFile());
						}
						
						String imagepath = cyclePath.getThumbUri();
						if(imagepath == null)
						{
							imagepath = Image.thumbnailPath(cyclePath.getOfficialID());
						}
						app.getImagesCache().removeFile(imagepath);
					}
					
				
					progress.addAndGet(1);
						
					MDVLogger.v("BENCHMARK", "CPUpdater parsing+saving [#id] " + currentDownload + " elapsed time: " + (SystemClock.elapsedRealtime() - begin));
					
					overallDuration+=(SystemClock.elapsedRealtime() - begin);
					
					// The next request starts before the listener is told about progress. After
					// the last path, updateSucceeded is called instead.
					if (cyclePathIds.isEmpty())
					{
						updateSucceeded();
					} else
						requestCyclePath();
					
					
					if (listener != null)
						listener.onProgress(progress.get(), total.get());
					
				} catch (Exception e)
				{
					
					Exception newE = new Exception("CyclePathsUpdater: parsing failed "+ cyclePathName +" ["+officialID +"]" + e.getLocalizedMessage());
					newE.setStackTrace(e.getStackTrace());
					newE.printStackTrace();
					
					updateFailed();
				}
					
				
			}

			

			public void onContentUpdate(HttpRequest request)
			{
				
			}

			// HTTP failure: the error text is looked up by return code, then downloadFailed
			// decides whether to retry.
			public void onAborted(HttpRequest request)
			{
				lastErrorMessage = I18n.get("Error_Http" + request.getReturnCode());
				downloadFailed();
			}
		};
		
		executeCyclePathRequest(httplistener);
	}

	protected void downloadFailed()
	{
		errorDownloadCounter++;
		
		if (errorDownloadCounter < MAX_DOWNLOAD_ERRORS)
		{
			cyclePathIds.add(currentDownload);
			requestCyclePath();
		} else
		{
			updateFailed();
		}
		
	}

	/**
	 * Protected hook that starts a request for currentDownload, with results delivered to the
	 * given listener.
	 */
	protected void executeCyclePathRequest(IHttpListener httplistener)
	{
		
		CyclePathRequest cpr = new CyclePathRequest(httplistener, currentDownload);
		
	
		cpr.start();

	}

	/**
	 * Ends the run with STATE_ERROR, leaving the queue and the stored data version untouched.
	 */
	protected void updateFailed()
	{
	
		updateRunning = false;
		this.currentState = STATE_ERROR;
		if (listener != null)
			listener.onStateChanged(STATE_ERROR);

	}

	/**
	 * Finishes a run, and is also called when no update was needed. If critical saved paths were
	 * involved, their old map tiles are removed under the old primary keys and the paths are saved
	 * again. The remote data version and the current time are then stored, so
	 * isDailyUpdateRequired returns false for the next 24 hours.
	 */
	protected void updateSucceeded()
	{
		if (!criticalCyclePathIds.isEmpty()) // Try to resave files
		{
			// Only the plain map tile cache is cleared here, whereas update clears all three tile
			// caches for removed paths.
			ICache cache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
			for (Long pk : oldPrimaryKeys)
			{
				if (cache != null && cache instanceof LinkedMapTilesCache)
				{
					LinkedMapTilesCache mapCache = (LinkedMapTilesCache) cache;
					try
					{
						mapCache.removeAllFiles("" + pk);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			List<CyclePath> retVal = getCriticalCyclePaths();
			CyclePathSaver cps = new CyclePathSaver(app, false);
			cps.execute(retVal.toArray(new CyclePath[0]));
		}
		currentState = STATE_DONE;
		updateRunning = false;
		errorDownloadCounter = 0;
		lastErrorMessage= "";
		
		String localDataVersion = profileManager.getAppPreference(PREFS_STATE_KEY_DATA_VERSION);
		
		profileManager.setAppPreference(PREFS_STATE_KEY_DATA_VERSION, remoteDataVersion);
		
		MDVLogger.v("BENCHMARK", "Updating data done. from version [" + localDataVersion + "] to [" + remoteDataVersion + "] elapsed time: [ " + overallDuration + "]");
		overallDuration = 0;
		
		profileManager.setAppPreference(CyclePathsUpdater.CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		
		if (listener != null)
			listener.onStateChanged(STATE_DONE);

		
	}
	
	/**
	 * A missing timestamp counts as 0, so the first check always proceeds. For example, a last
	 * update 90,000,000 ms ago exceeds 86,400,000 and returns true, while one 3,600,000 ms ago
	 * returns false.
	 */
	protected boolean isDailyUpdateRequired()
	{
		boolean updateRequired = true;
		
		String lastUpdates = profileManager.getAppPreference(CYCLE_PATHS_UPDATER_LAST_UPDATE_TIMESTAMP);
		if (lastUpdates == null)
			lastUpdates = "0";
		long timestamp= Long.parseLong(lastUpdates); 
		
		
		if (System.currentTimeMillis() - timestamp > UPDATE_INTERVAL)
			updateRequired = true;
		else
			updateRequired = false;
		
		
		return updateRequired;
	}
	
	
	/**
	 * Returns at once if a run is in progress or the last successful update is less than a day
	 * old. Otherwise it marks a run as started and fetches the changelog on a background task.
	 */
	public void checkForUpdates(final String changelogUrl)
	{
		if(updateRunning)
			return;
		
		if (!isDailyUpdateRequired())
			return;
		
		updateRunning = true;
		

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				HttpGetRequest.request(changelogUrl, new IHttpListener()
				{
					public void onResponseReceived(HttpRequest request)
					{
						changelogReceived(request.getInputStream());
					}

					public void onContentUpdate(HttpRequest request)
					{
					}

					public void onAborted(HttpRequest request)
					{
						updateRunning = false;
						
						lastErrorMessage = I18n.get("Error_Http" + request.getReturnCode());
						String localDataVersion = profileManager.getAppPreference(PREFS_STATE_KEY_DATA_VERSION);
						// A failed fetch counts as critical only when no local data version was
						// ever stored.
						currentState = localDataVersion == null ? STATE_CRITICAL_ERROR :  STATE_ERROR;
						if (listener != null)
							listener.onStateChanged(currentState);
					}
				});
				
				return null;
			
			}

		};
		task.execute();

	}
	
	/**
	 * Applies the changesets stored by changelogReceived on a background task. It recomputes the
	 * removed and updated IDs against the saved path IDs, deletes removed paths and their tiles,
	 * then queues the updated IDs and starts downloading.
	 */
	public void update()
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				// Progress restarts at zero on each run, while total keeps what changelogReceived
				// added.
				progress = new AtomicLong(0);
				currentState = STATE_UPDATING;
				if (listener != null)
					listener.onStateChanged(STATE_UPDATING);
				
		
				ChangesetProcessor processor = new ChangesetProcessor(changesets, dbHelper.getSavedOfficialCyclePathIdsAsList());
				processor.process();
				
				for (String officialId : processor.getRemoved())
				{
					long official = Long.valueOf(officialId);
					// The row is read before deleting because its local id is needed afterwards to
					// find its cached tiles.
					CyclePath cp = dbHelper.getCyclePathWithOfficialID(official);
			
					dbHelper.deleteOfficialCyclePath(official);
					
					// With no row, or id -1, there are no tile folders to clear.
					if(cp == null || cp.getId() == -1)
						continue;
					
	
					 for (Class<? extends ICache> nextCacheClass : new Class[]{
							 LinkedMapTilesCache.class,
							 LinkedHybridMapTilesCache.class,
							 LinkedSatMapTilesCache.class
					}) {
						try
						{
							ICache cache = ExternalStorageManager.getInstance().getCache(nextCacheClass);
							if (cache != null && cache instanceof LinkedCache)
							{
								LinkedCache mapCache = (LinkedCache) cache;
								// Tiles are grouped by local id. Exceptions are ignored so one
								// failing cache does not stop the loop.
								mapCache.removeAllFiles("" + cp.getId());
								
							}
						} catch (Exception e)
						{
							// ignore.
						}
					};
				}
				
				cyclePathIds.addAll(processor.getUpdatedCyclePathIds());
				
		

				// With nothing to download, the run completes at once.
				if (!cyclePathIds.isEmpty())
					requestCyclePath();
				else{
					updateSucceeded();
				}
				return null;
			}

		};
		task.execute();

	}

	/**
	 * Replays the current state and progress to the new listener, so one attached mid-run catches
	 * up immediately.
	 */
	public void setListener(CyclePathsUpdaterListener listener)
	{
		this.listener = listener;
		if (listener != null)
		{
			listener.onStateChanged(currentState);
			listener.onProgress(progress.get(), total.get());
			
		}
	}
	
	/**
	 * Versions are compared as integers. No local version means an update is needed, while an
	 * empty remote version or an unparsable value means none is. For example, local 12 and remote
	 * 13 give true, and 13 and 13 give false.
	 */
	public boolean updateRequired()
	{
		boolean updateRequired = true;
		String localDataVersion = profileManager.getAppPreference(PREFS_STATE_KEY_DATA_VERSION);
		
		
		if (localDataVersion != null)
		{
			if(remoteDataVersion.length() == 0)
				updateRequired = false;
			else
			{
				MDVLogger.d(LOG_TAG, "local version: "+localDataVersion+" remote version "+remoteDataVersion);
				try
				{
					updateRequired = Integer.parseInt(localDataVersion) < Integer.parseInt(remoteDataVersion);
				} catch (NumberFormatException e)
				{
					MDVLogger.w(LOG_TAG, "couldn't format version string: "+localDataVersion +" remote version "+remoteDataVersion);
					updateRequired = false;
				}
			}
			
		}
		
		return updateRequired;
	}
	
	/**
	 * The required version is trimmed before parsing. For example, " 42 " becomes 42, so
	 * appVersion 41 fails and 42 passes.
	 */
	protected boolean appVersionFits(String requiredAppVersion)
	{
		int requiredAppV = Integer.parseInt(requiredAppVersion.trim());
		
		
		return appVersion >= requiredAppV;
	}

	
	/**
	 * Parses the changelog. Everything after that is decided in onFinished, which always ends in a
	 * listener state or in update or updateSucceeded.
	 */
	protected void changelogReceived(InputStream inputStream)
	{
		final ChangelogParser parser = new ChangelogParser();
		parser.setListener(new IGenericProgressListener()
		{
			
			@Override
			public void onStarted()
			{
			}
			
			@Override
			public void onProgress(long progress, long total)
			{
			}
			
			
			@Override
			public void onFinished(boolean successful, String errorMsg)
			{
				
				if (!successful)
				{
					currentState = STATE_CRITICAL_ERROR;
					updateRunning = false;
					if (listener != null)
						listener.onStateChanged(currentState);
					
					if (parser.getLastError() != null)
					MDVLogger.e(LOG_TAG, parser.getLastError().getMessage(), parser.getLastError());
				} else
				{
					String requiredAppVersion = parser.getRequiredAppVersion();
					
					if (!appVersionFits(requiredAppVersion))
					{
						currentState = STATE_APP_INCOMPATIBLE;
						lastErrorMessage = CYCLE_PATHS_UPDATER_ERROR_WRONG_APP_VERSION;
						if (listener != null)
							listener.onStateChanged(currentState);
						
						updateRunning = false;
					} else
					{
						remoteDataVersion = parser.getDataVersion();
						// Critical IDs and old keys are cleared for each accepted changelog so an
						// earlier conflict list does not carry over.
						criticalCyclePathIds.clear();
						oldPrimaryKeys.clear();
						if (!updateRequired())
						{
							updateSucceeded();
						} else
						{
							String localDataVersion = profileManager.getAppPreference(PREFS_STATE_KEY_DATA_VERSION);
							// Only changesets newer than the local version are kept; update
							// processes them again.
							changesets = parser.getMostRecentChangesets(localDataVersion);
							ChangesetProcessor processer = new ChangesetProcessor(changesets, dbHelper.getSavedOfficialCyclePathIdsAsList());
							processer.process();
							
							// total grows by the number of paths to download and is the figure
							// onProgress reports against.
							total.getAndAdd(processer.numberOfUpdatedCyclePaths());
							
							// Saved paths touched by the changes stop the run before any download.
							// Their current primary keys are recorded now so updateSucceeded can
							// clear their tiles later.
							if (!processer.getCritical().isEmpty())
							{
								currentState = STATE_POTENTIAL_CONFLICTS;
								criticalCyclePathIds.addAll(processer.getCritical());
								
								for (String officialID : criticalCyclePathIds)
								{
									CyclePath cp = dbHelper.getCyclePathWithOfficialID(Long.parseLong(officialID));
									oldPrimaryKeys.add(cp.getId());
								}
								
								if (listener != null)
									listener.onStateChanged(STATE_POTENTIAL_CONFLICTS);
								
								updateRunning = false;
								
							} else if (needsUserConfirmation)
							{
								updateRunning = false;
								currentState = STATE_UPDATE_REQUIRED;
								if (listener != null)
									listener.onStateChanged(STATE_UPDATE_REQUIRED);
							} else
								update();
						}
					}
				}
			}
		});
		parser.parseChangelog(inputStream);
		
	}
	
	protected void setAppVersion(int appVersion)
	{
		this.appVersion = appVersion;
	}

	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}

	public boolean isUpdateRunning()
	{
		return updateRunning;
	}

	public boolean isNeedsUserConfirmation()
	{
		return needsUserConfirmation;
	}

	public void setNeedsUserConfirmation(boolean needsUserConfirmation)
	{
		this.needsUserConfirmation = needsUserConfirmation;
	}

	public int getCurrentState()
	{
		return currentState;
	}
	
	/**
	 * Reads each critical path fresh from the database by its official ID, in queue order.
	 */
	public List<CyclePath> getCriticalCyclePaths()
	{
		List<CyclePath> retVal = new ArrayList<CyclePath>();
		for (String officialID : criticalCyclePathIds)
		{
			CyclePath cp = dbHelper.getCyclePathWithOfficialID(Long.parseLong(officialID));
			retVal.add(cp);
		}
		return retVal;
	}
	
	public long getTotal()
	{
		return total.longValue();
	}
	

	
	
	

	
}
