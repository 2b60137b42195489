/*
 * Keeps app-wide state in one lazily created shared instance: the device's current position,
 * transit lines, disruption notes and reports, orientation angles and a key-value store. Location
 * providers run only while at least one current-position listener is registered; each listener has
 * an expiry time, and a check posted every five seconds removes expired ones and shuts the
 * providers down when none remain. Each new fix is converted from WGS84 into the configured map's
 * coordinates and pushed to all listeners. Responses to stop finder, additional info, line finder
 * and report requests all come back through onResponseReceived, which tells them apart by request
 * type. A context must be set before any method that reaches the LocationManager is called.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.EFAProfileManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalDataManager implements IGlobalDataManager,
		SensorEventListener, IHttpListener {

	public static interface CurrentOrientationListener {

	}

	/**
	 * Receives each note or report that was not in the previous result, one call per new item.
	 */
	public static interface DisruptionUpdateListener {
		public void onNewNote(Note note);

		public void onNewReport(Report report);
	}

	/**
	 * onUpdatesStopped is called when a listener's time runs out or it is removed with
	 * notification.
	 */
	public static interface CurrentOdvListener {
		public void onNewCurrentOdv(Odv odv);

		public void onUpdatesStopped();
	}

	private static final String LOG_TAG = "GlobalDataManager";
	private static GlobalDataManager instance = null;

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static GlobalDataManager getInstance() {
		if (instance == null) {
			instance = new GlobalDataManager();
		}
		return instance;
	}

	private float bearing = 0.0f;

	private LocationListener coarseListener = null;

	private Context context = null;

	private CoordinateTransformer coordTransformer = null;

	/**
	 * Starts as a placeholder at longitude and latitude -1, so the first real fix is compared by
	 * distance rather than against null.
	 */
	private Location currentLocation = null;
	private float currentOdvAccuracy;
	private Odv currentOdv = null;
	/**
	 * Gets every position update but has no expiry and does not count as a registered listener, so
	 * it never keeps the providers running.
	 */
	private CurrentOdvListener passiveCurrentOdvListener = null;
	/**
	 * Maps each listener to the time in epoch milliseconds after which it expires; Long.MAX_VALUE
	 * means it never expires.
	 */
	private final HashMap<CurrentOdvListener, Long> currentOdvListeners = new HashMap<CurrentOdvListener, Long>();
	private final ArrayList<DisruptionUpdateListener> disruptionListeners = new ArrayList<GlobalDataManager.DisruptionUpdateListener>();
	private Handler currentOdvHandler;

	private Runnable refreshCurrentOdvListeners;

	private final HashMap<String, Object> exchangeData = new HashMap<String, Object>();

	private Location fakeLocation = null;

	private LocationListener fineListener = null;
	private boolean isCoarseAvailable = false;

	private boolean isFineAvailable = false;

	private final ArrayList<Line> lines = new ArrayList<Line>();

	private ArrayList<Note> notes = new ArrayList<Note>();

	/**
	 * Stays -1 until the first additional info response arrives.
	 */
	private long noteUpdateTimestamp = -1;

	private float pitch = 0.0f;

	private float roll = 0.0f;

	/**
	 * Reused as scratch input for every coordinate transformation.
	 */
	protected Coordinate transformCoord = new Coordinate();

	/**
	 * Minimum movement in metres before a GPS fix replaces the current location; default 1 m.
	 */
	protected float updateLocationTreshold = 1.0f;

	private long disruptionUpdateInterval;

	private long lastDisruptionUpdate;

	private boolean lastNotesUpdateContainedNewEntries;

	/**
	 * initLocationListeners must run first so the listener fields and the refresh runnable exist.
	 * If the transformer cannot be built, it stays null and every later fix takes the stop finder
	 * fallback in setCurrentLocation.
	 */
	private GlobalDataManager() {
		this.initLocationListeners();
		this.currentLocation = new Location(LocationManager.GPS_PROVIDER);
		this.currentLocation.setLongitude(-1);
		this.currentLocation.setLatitude(-1);
		this.currentOdv = new Odv(AppConfig.getInstance().Map_Name);
		this.currentOdv.setType(Odv.TYPE_ODV_CURRENT_POSITION);
		final double x = AppConfig.getInstance().Map_FallbackX;
		final double y = AppConfig.getInstance().Map_FallbackY;
		this.currentOdv.setCoords(x, y);
		this.currentOdv.setName(I18n.get("CurrentLocation"));
		try {
			this.coordTransformer = new CoordinateTransformer(
					"WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch (final Exception ex) {
			Log.e("Coordinate Transformation", ex.toString());
			ex.printStackTrace();
		}
	}

	public void addDisruptionListener(final DisruptionUpdateListener listener) {
		if (!disruptionListeners.contains(listener)) {
			disruptionListeners.add(listener);
		}
	}

	/**
	 * The threshold is stored before the try block, so the GPS listener's filter changes even if
	 * re-registration fails. Updates go to the calling thread's looper, or to the main looper on a
	 * thread without one. Removing the listener first replaces the old request instead of adding a
	 * second one.
	 */
	public void adjustFineListenerLocationUpdatesParameters(
			final long milliseconds, final float meters) {
		updateLocationTreshold = meters;
		try {
			Looper looper = Looper.myLooper();
			if (looper == null) {
				looper = Looper.getMainLooper();
			}
			final LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(getFineListener());
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					milliseconds, meters, getFineListener(), looper);
		} catch (final Exception e) {
			com.ixvatro.common.hermes.Log.e(LOG_TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public boolean checkGPSAvailable() {

		final LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

	}

	public float getBearing() {
		return bearing;
	}

	public LocationListener getCoarseListener() {
		return coarseListener;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public Location getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public Odv getCurrentOdv() {
		return currentOdv;
	}

	public float getCurrentOdvAccuracy() {
		return currentOdvAccuracy;
	}

	public Location getFakeLocation() {
		return fakeLocation;
	}

	public LocationListener getFineListener() {
		return fineListener;
	}

	@Override
	public synchronized Object getGlobalValue(final String key) {

		return exchangeData.get(key);

	}

	public long getLastNoteUpdateTimestamp() {
		return noteUpdateTimestamp;
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	@Override
	public LocationManager getLocationManager() {
		final LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return manager;
	}

	public ArrayList<Note> getNotes() {
		return notes;
	}

	/**
	 * Returns a new list; notes whose provider is null never match.
	 */
	public ArrayList<Note> getNotes(final String provider) {
		final ArrayList<Note> notes = new ArrayList<Note>();
		for (final Note note : this.notes) {
			if (note.getProvider() != null && note.getProvider().equals(provider)) {
				notes.add(note);
			}
		}
		return notes;
	}

	public CurrentOdvListener getPassiveCurrentOdvListener() {
		return passiveCurrentOdvListener;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}

	public boolean hasGlobalValue(final String key) {
		return exchangeData.containsKey(key);
	}

	public boolean hasLocationListener(final CurrentOdvListener listener) {
		synchronized (currentOdvListeners) {
			return listener != null && currentOdvListeners.containsKey(listener);
		}
	}

	/**
	 * The two provider listeners share the availability flags. When one provider is disabled while
	 * the other is also unavailable, the current location is cleared and the position falls back
	 * to the configured coordinates.
	 */
	protected void initLocationListeners() {
		coarseListener = new LocationListener() {

			@Override
			public void onLocationChanged(final Location location) {

				// Network fixes are used only while GPS is unavailable and only after a move of
				// more than 10 m, so coarse fixes never override GPS.
				if (GlobalDataManager.getInstance().isFineAvailable == false
						&& (currentLocation == null || currentLocation
								.distanceTo(location) > 10)) {
					setCurrentLocation(location);
				}
			}

			@Override
			public void onProviderDisabled(final String provider) {

				isCoarseAvailable = false;

				if (!isFineAvailable) {
					currentLocation = null;
					final double x = AppConfig.getInstance().Map_FallbackX;
					final double y = AppConfig.getInstance().Map_FallbackY;

					currentOdv.setCoords(x, y);
				}

			}

			@Override
			public void onProviderEnabled(final String provider) {

				isCoarseAvailable = true;

			}

			@Override
			public void onStatusChanged(final String provider,
					final int status, final Bundle extras) {

				// Any other status value leaves the flag unchanged.
				if (status == LocationProvider.OUT_OF_SERVICE
						|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					GlobalDataManager.getInstance().isCoarseAvailable = false;
				}
				if (status == LocationProvider.AVAILABLE) {
					GlobalDataManager.getInstance().isCoarseAvailable = true;
				}

			}
		};
		fineListener = new LocationListener() {

			@Override
			public void onLocationChanged(final Location location) {

				if (currentLocation == null
						|| currentLocation.distanceTo(location) > updateLocationTreshold) {

					setCurrentLocation(location);

				}
			}

			@Override
			public void onProviderDisabled(final String provider) {

				isFineAvailable = false;
				if (!isCoarseAvailable) {

					currentLocation = null;
					final double x = AppConfig.getInstance().Map_FallbackX;
					final double y = AppConfig.getInstance().Map_FallbackY;

					currentOdv.setCoords(x, y);
				}

			}

			@Override
			public void onProviderEnabled(final String provider) {

				isFineAvailable = true;

			}

			@Override
			public void onStatusChanged(final String provider,
					final int status, final Bundle extras) {

				if (status == LocationProvider.OUT_OF_SERVICE
						|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					GlobalDataManager.getInstance().isFineAvailable = false;
				}
				if (status == LocationProvider.AVAILABLE) {
					GlobalDataManager.getInstance().isFineAvailable = true;
				}

			}
		};
		// The listeners are copied to an array first, so entries can be removed inside the loop.
		// Example: a listener added at t=0 for 12000 ms expires at 12000 and is removed at the
		// check at 15000. When the map becomes empty, the providers stop and the check is not
		// posted again.
		refreshCurrentOdvListeners = new Runnable() {

			@Override
			public void run() {
				Log.d("GPS", "Checking for listeners...");
				synchronized (currentOdvListeners) {
					final long now = System.currentTimeMillis();
					final Object[] listeners = currentOdvListeners.keySet()
							.toArray();
					for (int i = listeners.length - 1; i >= 0; i--) {
						final CurrentOdvListener listener = (CurrentOdvListener) listeners[i];
						final long listensUntil = currentOdvListeners
								.get(listener);
						if (listensUntil < now) {
							listener.onUpdatesStopped();
							currentOdvListeners.remove(listener);
						}
					}
					if (currentOdvListeners.size() == 0) {
						stopLocationListeners();
						if (passiveCurrentOdvListener != null) {
							passiveCurrentOdvListener.onUpdatesStopped();
						}
					} else {
						currentOdvHandler
								.postDelayed(
										refreshCurrentOdvListeners,
										GlobalDataManager.CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
					}
				}
			}
		};
	}

	@Override
	public boolean isCoarseAvailable() {
		return isCoarseAvailable;
	}

	@Override
	public boolean isFineAvailable() {
		return isFineAvailable;
	}

	/**
	 * Reads the map size without taking its lock.
	 */
	public boolean isLocationServiceActive() {
		return currentOdvListeners.size() > 0;
	}

	public boolean isLocationServiceEnabled() {
		final LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Matches by equals, not identity; a null list contains nothing.
	 */
	protected boolean isNoteContained(final ArrayList<Note> list, final Note note) {
		boolean result = false;
		if (list != null) {
			for (final Note n : list) {
				if (n.equals(note)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	protected boolean isReportContained(final ArrayList<Report> list,
			final Report report) {
		boolean result = false;
		if (list != null) {
			for (final Report r : list) {
				if (r.equals(report)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean locationServicesEnabled() {

		final LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		final boolean network = manager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		final boolean gps = manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (gps || network) {

			return true;
		}

		return false;
	}

	protected void notifyListeners(final Note note) {
		for (final DisruptionUpdateListener listener : disruptionListeners) {
			listener.onNewNote(note);
		}
	}

	protected void notifyListeners(final Report report) {
		for (final DisruptionUpdateListener listener : disruptionListeners) {
			listener.onNewReport(report);
		}
	}

	@Override
	public void onAborted(final HttpRequest request) {

	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int arg1) {
	}

	@Override
	public void onContentUpdate(final HttpRequest request) {

	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		// Reached from the fallback in setCurrentLocation; only the first match's coordinates and
		// map name are copied, and no listener is notified.
		if (request instanceof StopFinderRequest) {
			final StopFinderRequest sf = (StopFinderRequest) request;

			if (sf.getPossibleMatches().size() > 0) {
				final Odv odv = (Odv) sf.getPossibleMatches().get(0);

				final double x = odv.getCoordX();
				final double y = odv.getCoordY();

				currentOdv.setCoords(x, y);
				currentOdv.setMapName(odv.getMapName());
			}

		} else if (request instanceof AddInfoRequest) {
			final AddInfoRequest ai = (AddInfoRequest) request;
			// Each incoming note is compared with the previous list before that list is replaced.
			// Reversing the order would mark nothing as new.
			for (final Note n : ai.getNotes()) {
				if (!isNoteContained(notes, n)) {
					lastNotesUpdateContainedNewEntries = true;
					notifyListeners(n);
				}
			}
			noteUpdateTimestamp = System.currentTimeMillis();
			notes = ai.getNotes();

		} else if (request instanceof LineFinderRequest) {
			final LineFinderRequest lfr = (LineFinderRequest) request;

			lines.clear();
			lines.addAll(lfr.getLines());
			// SPNV
			final Line sBranchLine = new Line();
			sBranchLine.setNumber("");
			sBranchLine.setMotType(2);
			sBranchLine.setNet("vvs");
			sBranchLine.setBranch("10");
			sBranchLine.setId("*");
			sBranchLine.setName("");
			lines.add(sBranchLine);
			// U-Bahn
			final Line uBranchLine = new Line();
			uBranchLine.setNumber("");
			uBranchLine.setMotType(1);
			uBranchLine.setNet("vvs");
			uBranchLine.setBranch("20");
			uBranchLine.setId("*");
			uBranchLine.setName("");
			lines.add(uBranchLine);
			// RBahn
			final Line rBranchLine = new Line();
			rBranchLine.setNumber("");
			rBranchLine.setMotType(6);
			rBranchLine.setNet("vvs");
			rBranchLine.setBranch("11");
			rBranchLine.setId("*");
			rBranchLine.setName("");
			lines.add(rBranchLine);

			// Initialise notification lines if none are set yet
			if (ProfileManager.getInstance().getNotificationLines() == null
					|| ProfileManager.getInstance().getNotificationLines()
							.size() == 0) {
				final HashMap<Line, Boolean> notificationLinesHashMap = new HashMap<Line, Boolean>();
				for (final Line ln : lines) {
					notificationLinesHashMap.put(ln, false);
				}
				ProfileManager.getInstance().updateNotificationLines(
						notificationLinesHashMap);
				Log.i("KA", "LineFinder Returned");
			}
			EFAProfileManager.getInstance().synchronize();

		} else {

			// Any other request is treated as a reports response from refreshNotes.
			try {
				final GetReportsResponse response = GetReportsMessage
						.parseResponse(request.getInputStream());
				// Error code 14 removes the stored community ID, so later refreshes skip the
				// reports request.
				if (response.getErrorCode() == 14) {
					// Wrong user ID.
					ProfileManager.getInstance().removeMobileCommunityID();
				} else {
					// The previous reports are read before the new list is saved. On the first
					// response that list is null, so every report counts as new.
					final ArrayList<Report> oldReports = (ArrayList<Report>) getInstance()
							.getGlobalValue("Reports");
					getInstance().saveGlobalValue(
							"Reports",
							response.getReportList());
					for (final Report r : response.getReportList()) {
						if (!isReportContained(oldReports, r)) {
							lastNotesUpdateContainedNewEntries = true;
							notifyListeners(r);
						}
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// With TYPE_ORIENTATION the values are azimuth, pitch and roll in degrees.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			bearing = event.values[0];
			pitch = event.values[1];
			roll = event.values[2];
		}
	}

	/**
	 * Only cancels the pending expiry check; the providers stay registered and listeners get no
	 * expiry until resumeLocationListeners.
	 */
	public void pauseLocationListeners() {
		if (currentOdvHandler != null) {
			currentOdvHandler.removeCallbacks(refreshCurrentOdvListeners);
		}
	}

	public void refreshLines() {

		final LineFinderRequest lfr = new LineFinderRequest(this);
		lfr.start();

	}

	/**
	 * Clears the new-entries flag, then starts the notes request and, if a community ID exists, a
	 * reports request. Both responses come back through onResponseReceived.
	 */
	public void refreshNotes() {

		// Remember when the last refresh was started
		lastDisruptionUpdate = System.currentTimeMillis();
		lastNotesUpdateContainedNewEntries = false;
		final AddInfoRequest ai = new AddInfoRequest(this);
		ai.start();
		final String userId = ProfileManager.getInstance()
				.getMobileCommunityID();
		if (userId != null) {
			try {
				final JSONObject json = GetReportsMessage.createJson(userId,
						true);
				final String requestUrl = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl
						+ "/showReports/";
				HttpPostRequest.request(requestUrl, json.toString().getBytes(),
						this);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void removeDisruptionListener(final DisruptionUpdateListener listener) {
		if (disruptionListeners.contains(listener)) {
			disruptionListeners.remove(listener);
		}
	}

	public synchronized Object removeGlobalValue(final String key) {

		synchronized (exchangeData) {
			return exchangeData.remove(key);
		}

	}

	/**
	 * Informs the listener before removing it. The providers keep running until the next expiry
	 * check finds the map empty.
	 */
	@Override
	public void removeLocationListener(final CurrentOdvListener listener) {
		synchronized (currentOdvListeners) {
			if (listener != null) {
				listener.onUpdatesStopped();
				currentOdvListeners.remove(listener);
			}
		}
	}

	public void removeLocationListener(final CurrentOdvListener listener,
			final boolean informListener) {
		synchronized (currentOdvListeners) {
			if (listener != null) {
				if (informListener) {
					listener.onUpdatesStopped();
				}
				currentOdvListeners.remove(listener);
			}
		}
	}

	public void removeLocationListeners() {
		synchronized (currentOdvListeners) {
			for (final CurrentOdvListener listener : currentOdvListeners
					.keySet()) {
				listener.onUpdatesStopped();
			}
			currentOdvListeners.clear();
		}
	}

	/**
	 * Drops every listener whose expiry is not Long.MAX_VALUE, without calling onUpdatesStopped.
	 * Keys are collected first because removing during iteration of the key set would throw.
	 */
	public void removeLocationListenersWithTimeLimit() {
		synchronized (currentOdvListeners) {
			final List<CurrentOdvListener> listenersToRemove = new ArrayList<CurrentOdvListener>(
					currentOdvListeners.size());
			final Iterator<CurrentOdvListener> iter = currentOdvListeners
					.keySet().iterator();
			while (iter.hasNext()) {
				final CurrentOdvListener listener = iter.next();
				if (currentOdvListeners.get(listener) != Long.MAX_VALUE) {
					listenersToRemove.add(listener);
				}
			}
			for (final CurrentOdvListener listener : listenersToRemove) {
				currentOdvListeners.remove(listener);
			}
		}
	}

	/**
	 * Posts the check to run at once, so listeners that expired during the pause are removed right
	 * away.
	 */
	public void resumeLocationListeners() {
		synchronized (currentOdvListeners) {
			if (currentOdvHandler != null && currentOdvListeners.size() > 0) {
				currentOdvHandler.post(refreshCurrentOdvListeners);
			}
		}
	}

	@Override
	public synchronized void saveGlobalValue(final String key, final Object obj) {

		exchangeData.put(key, obj);

	}

	public void setContext(final Context context) {
		this.context = null;
		this.context = context;
	}

	/**
	 * The location must not be null. Coordinates are passed as x = longitude, y = latitude, z =
	 * altitude.
	 */
	public void setCurrentLocation(final Location location) {

		currentLocation = location;
		currentOdvAccuracy = location.getAccuracy();

		transformCoord.setX(currentLocation.getLongitude());
		transformCoord.setY(currentLocation.getLatitude());
		transformCoord.setZ(currentLocation.getAltitude());

		try {
			final long begin = System.currentTimeMillis();
			final Coordinate coord = coordTransformer.transformCoordinate(
					transformCoord, (short) 0, (short) 0);
			Log.d("CoordTransformation",
					"Transformation from " + transformCoord.getX() + ","
							+ transformCoord.getY() + " to " + coord.getX()
							+ "," + coord.getY() + " took "
							+ (System.currentTimeMillis() - begin) + "ms.");
			currentOdv.setCoords(coord.getX(), coord.getY());
			synchronized (currentOdvListeners) {
				final Iterator<CurrentOdvListener> iter = currentOdvListeners
						.keySet().iterator();
				while (iter.hasNext()) {
					final CurrentOdvListener listener = iter.next();
					listener.onNewCurrentOdv(currentOdv);
				}
			}
			if (passiveCurrentOdvListener != null) {
				passiveCurrentOdvListener.onNewCurrentOdv(currentOdv);
			}
		} catch (final Exception e) {
			final StopFinderRequest sf = new StopFinderRequest(
					currentLocation.getLongitude(),
					currentLocation.getLatitude(), "WGS84[DD.ddddd]", this);
			sf.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
			sf.start();
		}
	}

	public void setCurrentOdvCoords(final double x, final double y) {
		currentOdv.setCoords(x, y);
	}

	public void setFakeLocation(final Location fakeLocation) {
		this.fakeLocation = fakeLocation;
	}

	public void setPassiveCurrentOdvListener(
			final CurrentOdvListener passiveCurrentOdvListener) {
		this.passiveCurrentOdvListener = passiveCurrentOdvListener;
	}

	/**
	 * Nothing happens without a context. Providers and the expiry check start only when the map is
	 * empty, and that size is read outside the lock.
	 */
	@Override
	public void startLocationListeners(final CurrentOdvListener listener,
			final long forHowLong) {

		if (context != null) {
			if (currentOdvListeners.size() == 0) {
				// A fake location is applied once, in place of both providers.
				if (fakeLocation != null) {
					setCurrentLocation(fakeLocation);
				} else {
					final LocationManager lm = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					try {
						// Network updates at most every 5000 ms or 10 m, GPS every 1000 ms or 1 m.
						// Failures, such as a missing provider, are ignored so the other provider
						// can still start.
						lm.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 5000, 10,
								getCoarseListener());
					} catch (final Exception e) {
					}
					try {
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
								1000, 1, getFineListener());
					} catch (final Exception e) {
					}
				}
				// The new Handler is bound to the calling thread's looper, so this must run on a
				// thread that has one.
				currentOdvHandler = new Handler();
				currentOdvHandler
						.postDelayed(
								refreshCurrentOdvListeners,
								GlobalDataManager.CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
			}
			synchronized (currentOdvListeners) {
				// Long.MAX_VALUE is stored as is because adding the current time to it would
				// overflow. Example: 30000 ms at time 1,000,000 is stored as 1,030,000.
				if (forHowLong == Long.MAX_VALUE) {
					currentOdvListeners.put(listener, forHowLong);
				} else {
					currentOdvListeners.put(listener,
							System.currentTimeMillis() + forHowLong);
				}
			}
			// A new listener gets the last known position at once if it is valid.
			if (currentOdv.hasValidCoordinates()) {
				listener.onNewCurrentOdv(currentOdv);
				if (passiveCurrentOdvListener != null) {
					passiveCurrentOdvListener.onNewCurrentOdv(currentOdv);
				}
			}
		}

	}

	public void stopDisruptionUpdates() {
		disruptionUpdateInterval = Long.MAX_VALUE;
	}

	/**
	 * Clears listeners without calling onUpdatesStopped. Calling onProviderDisabled on both
	 * listeners marks both providers unavailable; the second call resets the location to the
	 * fallback. The last step then overwrites it with -1,-1.
	 */
	@Override
	public void stopLocationListeners() {
		Log.d("LocationListeners", "Stopping location updates...");
		synchronized (currentOdvListeners) {
			currentOdvListeners.clear();
		}
		final LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			lm.removeUpdates(getCoarseListener());
		} catch (final Exception e) {
		}
		try {
			lm.removeUpdates(getFineListener());
		} catch (final Exception e) {
		}
		getCoarseListener().onProviderDisabled("network");
		getFineListener().onProviderDisabled("gps");
		getCurrentOdv().setCoords(-1, -1);
	}

	/**
	 * Milliseconds between expiry checks of the current-position listeners.
	 */
	private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;
}
