/*
 * Runs public transport trip searches between two Odv points, collects the trips they return,
 * reports them to a TripListenerListener and keeps the last raw response per origin and
 * destination in SharedPreferences. A search starts in requestTrips or loadLastTripResults, which
 * record lastOrigin, lastDestination, lastVias and the calc time. The follow-up methods (earlier,
 * later, first, last, without a line, relaxed settings) build a new TripRequest from those fields
 * and throw IllegalStateException if no search came first. Each TripRequest reports back to this
 * object. Trips arrive one by one in onContentUpdate, and onResponseReceived sorts them, may start
 * a relaxed follow-up search, notifies the listener and persists the result. A Timer aborts a
 * request that takes too long.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each TripRequest is built with this object as its IHttpListener and is also given it as live
 * listener. Every callback compares the request with tripRequest by identity, so events from a
 * replaced or aborted request are ignored.
 */
public class TripHelper implements LiveUpdateListener, IHttpListener
{
	/**
	 * Entries in this preference file use the key "<origin parameters>;<destination parameters>"
	 * and the value "<calc time in ms>####<response text>".
	 */
	private static final String LAST_TRIP_RESULTS_PREF_NAME = "TripRequest.LastResults";
	
	/**
	 * When null, the active profile's config is looked up on each request.
	 */
	private EfaConfig efaConfig = null;
	private Odv lastDestination;
	/**
	 * Measured from beginRequest, which startTimeoutTimer sets, to the response or abort callback.
	 */
	private long lastRequestDuration;
	/**
	 * Starts at construction time and is only read and written through the synchronized accessors,
	 * because timer and loader threads also update it.
	 */
	private long lastServerContact = System.currentTimeMillis();
	private boolean isRequestRunning = false;
	private Odv lastOrigin;
	private TripListenerListener listener = null;
	private List<ViaPoint> lastVias;
	/**
	 * Null for an ordinary search. "WalkDuration", "MOTs" and "MobilityRestrictions" mark the
	 * steps of the fallback chain run in onResponseReceived when a search returns no trips.
	 */
	private String settingsAlternativesMode = null;
	/**
	 * Calc time of the current search. Fallback requests reuse it, and updateLastTripResults
	 * stores it in front of the saved response.
	 */
	private long lastTimestamp;
	private boolean lastIsArrival = false;
	private Timer timeoutTimer;
	private long beginRequest;
	/**
	 * The only request whose callbacks are accepted. Each new search replaces it.
	 */
	private TripRequest tripRequest = null;
	private final SharedPreferences lastTripResults;
	/**
	 * Collects the trips of the current search. New searches clear it, but earlier and later
	 * requests append to it, and it is re-sorted on each response.
	 */
	private final ArrayList<Trip> trips = new ArrayList<Trip>();

	/**
	 * Both flags are only passed on in requestTrips.
	 */
	private boolean doNotShowTripsBeforeCalcTime = false;
	private boolean useCompanionViaCalculationParameters = true;
	
	/**
	 * Callback for results: onNewTrip fires once per parsed trip, and onTripRequestFinished fires
	 * afterwards, always with 0. onTripError gets -3 on timeout, -4 when stored results cannot be
	 * loaded, and otherwise the aborted request's return code.
	 */
	public interface TripListenerListener
	{
		public void onNewTrip(Trip newTrip);
		public void onTripRequestFinished(int counter);
		public void onTripError(int errorCode);
	}

	/**
	 * Uses the given config for every request instead of the active profile's config.
	 */
	public TripHelper(final Context context, final EfaConfig efaConfig, final TripListenerListener listener) 
	{
		this.efaConfig = efaConfig;
		this.listener = listener;
	    this.lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Leaves efaConfig null, so each request uses the config of the currently active profile.
	 */
	public TripHelper(final Context context, final TripListenerListener listener) 
	{
		this.listener = listener;
	    this.lastTripResults = context.getSharedPreferences(LAST_TRIP_RESULTS_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Scans the current request's additional parameters and returns true as soon as any of the
	 * four accessibility keys has the exact value "true". It needs a request to exist, since
	 * tripRequest is read without a null check.
	 */
	public boolean areMobilityOptionsEnabled()
	{
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		final Iterator<String> keys = params.keySet().iterator();
		boolean result = false;
		
		while (keys.hasNext())
		{
			final String key = keys.next();
			final String value = params.get(key);
			
			if ( (key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair") ) && value.equals("true"))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Only the key prefix counts here: any "exclMOT_" key makes it true, whatever its value.
	 */
	public boolean areMOTsExcluded()
	{
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		final Iterator<String> keys = params.keySet().iterator();
		boolean result = false;
		
		while (keys.hasNext())
		{
			final String key = keys.next();

			if (key.startsWith("exclMOT_"))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the given response text as if the server had sent it. The handler gets the current
	 * tripRequest, so trips pass the identity check in onContentUpdate. The finish callback is
	 * called directly, so no sorting, fallback or persistence happens.
	 */
	public void fakeTripRequest(final String tripResponse)
	{
		final TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
		trh.setLiveListener(this);
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
		byte[] b;
		
		// If the configured XML encoding is rejected, the platform default charset is used.
		try {
			b = tripResponse.getBytes(useEncoding);
		} catch (Exception ex) {
			b = tripResponse.getBytes();
		}
		
		HttpRequest.parseXmlResponse(b, trh);
		
		if (this.listener != null) {
			this.listener.onTripRequestFinished(0);
		}
	} 	
	
	/**
	 * A trip-specific base URL in the config takes precedence, otherwise the general BaseUrl is
	 * used.
	 */
	protected String getCurrentBaseUrl() {
		EfaConfig config = efaConfig;
		
		if (config == null) {
			final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			config = AppConfig.getInstance().EfaConfigs.get(efaKey);
		}
 
		String baseUrl = config.TripRequest_BaseUrl;
		
		if (baseUrl == null) {
			baseUrl = config.BaseUrl;
		}
		
		return baseUrl;
	}

	public EfaConfig getEfaConfig() {
		return efaConfig;
	}	

	public long getLastRequestDuration() {
		return lastRequestDuration;
	}

	public synchronized long getLastServerContact() {
		return lastServerContact;
	}
	
	public String getLastServerID() {
		// Gives "unknown" until a first request exists.
		return tripRequest != null ? tripRequest.getLastServerID() : "unknown";
	}

	/**
	 * Returns the query part of the current request's URL including the leading "?", for example
	 * "?a=1&b=2", or an empty string before any request.
	 */
	public String getLastTripParameters() {
		String parameters = "";
		
		if (tripRequest != null) {
			final String url = tripRequest.generateUrl();
			parameters = url.substring(url.indexOf("?"));
		}
		
		return parameters;
	}
	
	/**
	 * Reads the stored value for this origin and destination and returns its calc time. It returns
	 * -1 when no entry exists, when the value does not split into exactly two parts on "####", or
	 * on any exception. Example: "1000####<xml>" gives 1000.
	 */
	public long getLastTripResultStamp(final Odv origin, final Odv destination) {
		long result = -1;
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		try {
			final String key = origin.getParameterString("origin", useEncoding)+";"+destination.getParameterString("destination", useEncoding);		
			final String stamp = lastTripResults.getString(key, "");
			final String[] cols = stamp.split("####");
			
			if (cols.length == 2) {
				result = Long.parseLong(cols[0]);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public TripListenerListener getListener() {
		return listener;
	}

	/**
	 * Splits on the first "?" and then on "&" and "=", so "h/x?a=1&b=2" gives {a=1, b=2}. A pair
	 * without "=" makes keyValuePair[1] throw, and anything after a second "=" in a pair is
	 * dropped.
	 */
	public Map<String, String> getParametersFromURLString(final String requestURL) 
	{
		final String[] url = requestURL.split("\\?");
		final	String[] splittedParams = url[1].split("\\&");
		
		final Map<String, String> parameters = new HashMap<String, String>();
		
		for(String s : splittedParams)
		{
			String[] keyValuePair = s.split("=");
			parameters.put(keyValuePair[0], keyValuePair[1]);
		}
		
		return parameters;		
	}
	
	public String getSettingsAlternativesMode() {
		return settingsAlternativesMode;
	}	
	
	/**
	 * Returns the live list, so callers see later additions and clears.
	 */
	public ArrayList<Trip> getTrips() {
		return trips;
	}
	
	/**
	 * False when either point is null. Otherwise it checks only that the key exists, not that its
	 * value can be parsed.
	 */
	public boolean isLastResultStored(final Odv origin, final Odv destination) {
		boolean result = false;
		
		if (origin != null && destination != null) {
			final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
			final String key = origin.getParameterString("origin", useEncoding)+";"+destination.getParameterString("destination", useEncoding);
			result = lastTripResults.contains(key);
		}
		
		return result;
	}
	
	public boolean isRequestRunning() {
		return isRequestRunning;
	}
	
	/**
	 * True when trITMOTvalue100 parses to an integer below 60, for example "50". A missing value
	 * makes parseInt throw and gives false, and "60", which requestTripWithLongerWalks sets, also
	 * gives false.
	 */
	public boolean isShortWalkDurationSet() 
	{
		final HashMap<String, String> additionalParameters = tripRequest.getAdditionalParameters();
		boolean result = false;
		
		try 
		{
			final String duration = additionalParameters.get("trITMOTvalue100");
			final int walkSpeedPercent = Integer.parseInt(duration);
			
			if (walkSpeedPercent < 60) 
			{
				result = true;
			}
		} 
		catch (Exception ex) {
			// NOP
		}
		
		return result;
	}
	
	/**
	 * Replays already parsed trips through onContentUpdate with tripRequest as source, so they
	 * pass the identity check and the same filtering as live results.
	 */
	public void loadLastTripResults(final ArrayList<Trip> trips) {
		this.trips.clear();
		
		for (Trip trip : trips) {
			onContentUpdate(tripRequest, trip);
		}
	}	

	/**
	 * Works on a new thread, so the listener callbacks here run off the caller's thread. With no
	 * stored entry the value is "", splitting gives [""], and parseLong throws, which is reported
	 * as error -4. A value without a second part fails the same way at cols[1].
	 */
	public void loadLastTripResults(final Odv origin, final Odv destination) {
		final Thread t = new Thread(new Runnable() {
			
			public void run() {
				final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
				final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				
				try {
					final String key = origin.getParameterString("origin", useEncoding)+";"+destination.getParameterString("destination", useEncoding);		
					final String stamp = lastTripResults.getString(key, "");
					final String[] cols = stamp.split("####");
					
					// These fields are set so that earlier, later and fallback requests work after
					// a restore as they would after a live search.
					lastOrigin = origin;
					lastDestination = destination;
					lastTimestamp = Long.parseLong(cols[0]);
					lastIsArrival = false;
					lastVias = null;
					trips.clear();
					
					// The request is only created, never started. It exists so the handler and the
					// identity check in onContentUpdate refer to the same request.
					tripRequest = new TripRequest(origin, destination, TripHelper.this);
					
					final TripResponseHandler trh = new TripResponseHandler(new ArrayList<Trip>(), tripRequest);
					trh.setLiveListener(TripHelper.this);
					
					final String useXMLEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
					byte[] b;
					
					try {
						b = cols[1].getBytes(useXMLEncoding);
					} catch (Exception ex) {
						b = cols[1].getBytes();
					}
					
					HttpRequest.parseXmlResponse(b, trh);
					
					if (listener != null) {
						listener.onTripRequestFinished(0);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					if (listener != null) {
						listener.onTripError(-4);
					}
				}
			}
		});
		
		t.start();
	}

	
	// IHttpListener implementation 
	public void onAborted(final HttpRequest request) {
 
		// Only handled for the current request and only when a listener is set, otherwise no state
		// changes.
		if (request == tripRequest && listener != null) {
			setLastServerContact(System.currentTimeMillis());
			lastRequestDuration = System.currentTimeMillis() - beginRequest;
			isRequestRunning = false;
			
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			
			listener.onTripError(request.getReturnCode());
		}
	}

	/**
	 * Trips arrive through the two-argument overload instead.
	 */
	public void onContentUpdate(HttpRequest request) {
		// NOP
	}
	
	// LiveUpdateListener implementation
	public void onContentUpdate(final Object source, final Object newContent) {
 
		// Each accepted trip cancels the timeout, so one timely trip is enough to stop the timer
		// firing.
		if (newContent instanceof Trip && source == tripRequest) {
			setLastServerContact(System.currentTimeMillis());
			
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}

			// With TripRequest_StoreLastAndFirstTrips on, every trip is kept. Otherwise trips from
			// the requests tagged "LastTripRequest" or "FirstTripRequest" are shown to the
			// listener but not added, so trips keeps the regular result window that earlier and
			// later requests work from.
			if (listener != null && AppConfig.getInstance().TripRequest_StoreLastAndFirstTrips) {
				final Trip newTrip = (Trip)newContent;
				trips.add(newTrip);
				listener.onNewTrip(newTrip);
			}
			else if (listener != null) {
				final String tripRequestType = (String)((TripRequest)source).getTag();
				final Trip newTrip = (Trip)newContent;

				if ("LastTripRequest".equalsIgnoreCase(tripRequestType) == false && "FirstTripRequest".equalsIgnoreCase(tripRequestType) == false)
				{
					trips.add(newTrip);
				}
				
				listener.onNewTrip(newTrip);				
			}
		}
	}

	public void onResponseReceived(HttpRequest request)
	{
		// Only the current request is handled, and only while a listener is set.
		if (request == tripRequest && listener != null) {
			setLastServerContact(System.currentTimeMillis());
			lastRequestDuration = System.currentTimeMillis() - beginRequest;
			isRequestRunning = false;
			
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			
			// Fallback only runs when requestTripsAndTryDifferentSettings started the chain and
			// nothing was found. Example: longer walks give 0 trips and an "exclMOT_" key exists,
			// so all transport modes are tried. If that also gives 0 and "wheelchair" is "true",
			// mobility options are dropped. If that still gives 0, no branch matches and the empty
			// result is finished normally. Each return skips the finish callback because the new
			// request will report.
			if ( settingsAlternativesMode != null && trips.size() == 0 )
			{
				if (settingsAlternativesMode.equals("WalkDuration"))
				{
					if (areMOTsExcluded() == true)
					{
						settingsAlternativesMode = "MOTs";
						requestTripWithAllMOTs();
						return;
					}
					else if (areMobilityOptionsEnabled() == true)
					{
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
				else if (settingsAlternativesMode.equals("MOTs") )
				{
					if (areMobilityOptionsEnabled() == true)
					{
						settingsAlternativesMode = "MobilityRestrictions";
						requestTripWithoutMobilityOptions();
						return;
					}
				}
			}
			
			// Sorts by realtime departure, earliest first, so trips.get(0) and the last element
			// are the bounds used by the earlier, later, first and last requests.
			Collections.sort(trips,new Comparator<Trip>() {
			    public int compare(Trip t1, Trip t2) {
			        return (int)(t1.getRealtimeDepartureStamp() - t2.getRealtimeDepartureStamp());
			    }
			});
			
			listener.onTripRequestFinished(0);
			
			// Only non-empty results replace the stored response.
			if (trips != null && trips.size() > 0) {
				updateLastTripResults(lastOrigin, lastDestination, request);
			}
		}
	}
	
	/**
	 * Deletes stored responses whose origin and destination pair no longer matches any connection
	 * in the profile's last trips or favorite trips. The stored keys are compared with parameter
	 * strings built with the same URL encoding.
	 */
	protected void removeUnusedLastTripResults() {
		final Object[] keys = lastTripResults.getAll().keySet().toArray();
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		for (int i=0; i<keys.length; i++) {
			final String key = (String)keys[i];
			// The key is split back into the two parameter strings joined with ";" in
			// updateLastTripResults.
			final String[] cols = key.split(";");
			final String originParams = cols[0];
			final String destParams = cols[1];
			boolean isStillUsed = false;
			final ArrayList<Connection> conns = ProfileManager.getInstance().getLastTrips();
			
			for (Connection con : conns) {
				String o = con.getOrigin().getParameterString("origin", useEncoding);
				String d = con.getDestination().getParameterString("destination", useEncoding);
				
				if (o.equals(originParams) && d.equals(destParams)) {
					isStillUsed = true;
 					break;
				}
			}
			
			if (isStillUsed == false) {
				final ArrayList<FavoriteConnection> favCons = ProfileManager.getInstance().getFavoriteTrips();
				
				for (FavoriteConnection fcon : favCons) {
					final String o = fcon.getOrigin().getParameterString("origin", useEncoding);
					final String d = fcon.getDestination().getParameterString("destination", useEncoding);
										
					if (o.equals(originParams) && d.equals(destParams)) {
						isStillUsed = true;
						break;
					}
				}
			}
	
			if (isStillUsed == false) {
				// commit writes each removal synchronously before the next key is checked.
				lastTripResults.edit().remove(key).commit();
			}
		}
	}	

	/**
	 * Asks for one trip arriving at the given hour and minute on the day after the first trip's
	 * realtime arrival. Seconds and milliseconds are kept from that arrival stamp. Example: first
	 * trip arrives at 14:37:20 on day D, and (3, 30) gives an arrival time of 03:30:20 on day D+1.
	 * The previous request is not aborted but is ignored once replaced. No timeout timer is
	 * started and isRequestRunning is left unchanged.
	 */
	public void requestLastTrip(int endOfTheDayHour, int endOfTheDayMinute) {
		
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		// Without results there is no first trip to derive the time from, so nothing is requested.
		if (trips.size() == 0) {
			return;
		}
				
		setLastServerContact(System.currentTimeMillis());		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		final Trip first = trips.get(0);
		final Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(first.getRealtimeArrivalStamp());
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
		cal.set(Calendar.MINUTE, endOfTheDayMinute);
		
		long calcTime = cal.getTimeInMillis(); 
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if (lastVias != null) {
			for (ViaPoint via : lastVias) {
				tripRequest.addViaPoint(via);
			}
		}

		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(1);
		
		// These two values go into the map that addTripParameter then extends with the profile's
		// trip settings.
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(calcTime, true);
		// The tag lets onContentUpdate keep this trip out of the list when storing first and last
		// trips is off.
		tripRequest.setTag("LastTripRequest");
		
		tripRequest.start();
	}

	/**
	 * Asks for one trip departing at the given hour and minute on the same day as the first trip's
	 * realtime arrival. Example: arrival at 14:37 on day D and (4, 0) give a departure at 04:00 on
	 * day D.
	 */
	public void requestFirstTrip(int endOfTheDayHour, int endOfTheDayMinute) {

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if (trips.size() == 0) {
			return;
		}
				
		setLastServerContact(System.currentTimeMillis());		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		final Trip first = trips.get(0);
		final Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(first.getRealtimeArrivalStamp());
		cal.set(Calendar.HOUR_OF_DAY, endOfTheDayHour);
		cal.set(Calendar.MINUTE, endOfTheDayMinute);
		
		long calcTime = cal.getTimeInMillis(); 
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if (lastVias != null) {
			for (ViaPoint via : lastVias) {
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(1);
		
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(calcTime, false);
		tripRequest.setTag("FirstTripRequest");
		
		tripRequest.start();
	}
	
	/**
	 * Asks for count trips that arrive one minute before the first trip's realtime arrival.
	 * Example: an arrival at 10:15:00 gives an arrival time of 10:14:00. Trips are not cleared, so
	 * the new ones are added and re-sorted on response.
	 */
	public void requestEarlierTrips(int count) {
		
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if (trips.size() == 0) {
			return;
		}
				
		setLastServerContact(System.currentTimeMillis());		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		final Trip first = trips.get(0);
		long calcTime = first.getRealtimeArrivalStamp() - 1000*60;

		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if (lastVias != null) {
			for (ViaPoint via : lastVias) {
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(count);
		
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(calcTime, true);
		tripRequest.start();
	}	
	
	/**
	 * Asks for count trips departing one minute after the last trip's realtime departure. Example:
	 * 10:42:00 gives 10:43:00. Trips are added to the existing list.
	 */
	public void requestLaterTrips(int count) {
		
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		if (trips.size() == 0) {
			return;
		}
				
		setLastServerContact(System.currentTimeMillis());		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		final Trip last = trips.get(trips.size() - 1);
		long calcTime = last.getRealtimeDepartureStamp() + 1000*60;

		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		
		if (lastVias != null) {
			for (ViaPoint via : lastVias) {
				tripRequest.addViaPoint(via);
			}
		}
		
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setNumberOfTrips(count);
		
		tripRequest.getAdditionalParameters().put("calcOneDirection", "1");
		tripRequest.getAdditionalParameters().put("calcMonoPTTrip", "0");
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(calcTime, false);
		tripRequest.start();
	}
	
	/**
	 * Uses the fixed config if one was given, otherwise the active profile's config. No via points
	 * are used.
	 */
	public void requestTrips(Odv fromOdv, Odv toOdv, long timestamp, boolean isArrival) {


		if (efaConfig != null) {
			requestTrips(fromOdv, toOdv, null, timestamp, isArrival, efaConfig);
		} else {
			final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
			requestTrips(fromOdv, toOdv, null, timestamp, isArrival, efa);
		}
	}
	
	public void requestTrips(Odv fromOdv, Odv toOdv, List<ViaPoint> vias, long timestamp, boolean isArrival) {
		if (efaConfig != null) {
			requestTrips(fromOdv, toOdv, vias, timestamp, isArrival, efaConfig);
		} else {
			final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
			requestTrips(fromOdv, toOdv, vias, timestamp, isArrival, efa);
		}
	}
	
	/**
	 * Aborts any running request, clears the fallback mode so an ordinary search never starts the
	 * relaxed-settings chain, and records the inputs that every follow-up request reuses.
	 */
	protected void requestTrips(Odv fromOdv, Odv toOdv, List<ViaPoint> vias, long timestamp, boolean isArrival, EfaConfig efa) {
		if (tripRequest != null) {
			tripRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		settingsAlternativesMode = null;
		
		trips.clear();
		lastOrigin = fromOdv;
		lastDestination = toOdv;
		lastVias = vias;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		
		// -1 means "now" for follow-ups, but the request below still receives the timestamp as it
		// was passed in.
		if (lastTimestamp == -1) {
			lastTimestamp = System.currentTimeMillis();
		}
		
		tripRequest = new TripRequest(fromOdv, toOdv, this);
		
		if (vias != null) {
			for (ViaPoint via : vias) {
				tripRequest.addViaPoint(via);
			}
		}
		
		// The base URL comes from getCurrentBaseUrl, which reads efaConfig or the active profile,
		// not the efa argument.
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setLiveListener(this);
		
		if (useCompanionViaCalculationParameters) {
			tripRequest.setUseCompanionViaCalculationParameters(true);
		}
		
		if (doNotShowTripsBeforeCalcTime) {
			tripRequest.setDoNotShowTripsBeforeCalcTime(true);
		}
		
		tripRequest.setCalcTime(timestamp, isArrival);
		
		ProfileManager.getInstance().addTripParameter(tripRequest.getAdditionalParameters(), null);		

		// Set before start and cleared again in onResponseReceived or onAborted for the current
		// request.
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();

		if(AppConfig.getInstance().HERMES_Support_Enabled) {
			String tripRequestUrl = tripRequest.generateUrl();
			Log.d("TripHelper", "fire a trip request: "+tripRequestUrl);
		}
	}
	
	/**
	 * Each iteration aborts the previous request and replaces tripRequest, so only the request for
	 * the last key with a config stays current. Results for the earlier keys are ignored.
	 */
	public void requestTrips(Odv fromOdv, Odv toOdv, long timestamp, boolean isArrival, String[] efaKeys) {
		for (String efaKey : efaKeys) {
			final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

			if (efa != null) {
				requestTrips(fromOdv, toOdv, null, timestamp, isArrival, efa);
			}
		}
	}
	
	/**
	 * Starts the fallback chain, whose first step allows longer walks. It needs a previous search.
	 */
	public void requestTripsAndTryDifferentSettings() {
		settingsAlternativesMode = "WalkDuration";
		requestTripWithLongerWalks();
	}
	
	public void requestTripsWalkOnly(Odv fromOdv, Odv toOdv) {
		// No session, realtime or permanent parameters are applied here, only the pedestrian
		// options below. It is the last search now, as in requestTrips.
		trips.clear();
		lastOrigin = fromOdv;
		lastDestination = toOdv;
		lastVias = null;
		lastTimestamp = DateTimeHelper.now();
		lastIsArrival = false;
		tripRequest = new TripRequest(fromOdv, toOdv, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		
		tripRequest.setLiveListener(this);
		// Departs now and asks for one trip. The four parameters below ask for a pedestrian-only
		// trip with trITMOTvalue100 at 60. The previous request is not aborted, but it is ignored
		// once replaced.
		tripRequest.setCalcTime(DateTimeHelper.now(), false);
		tripRequest.setNumberOfTrips(1);
		
		tripRequest.getAdditionalParameters().put("itOptionsActive", "1");
		tripRequest.getAdditionalParameters().put("computeMonomodalTripPedestrian", "1");
		tripRequest.getAdditionalParameters().put("onlyITPedestrian", "1");
		tripRequest.getAdditionalParameters().put("trITMOTvalue100", "60");
		
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();
	}

	/**
	 * Repeats the last search but excludes the given line. It changes the previous request's own
	 * parameter map and passes it on, so earlier exclusion keys stay and mustExclLine holds only
	 * the newest line.
	 */
	public void requestTripsWithoutLine(String line) {
		
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

		trips.clear();

		setLastServerContact(System.currentTimeMillis());
		
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		
		if (params.containsKey("selLine") == false) {
			params.put("selLine", "1");
		}
		
		if (params.containsKey("mustExcl") == false) {
			params.put("mustExcl", "1");
		}
		
		
		// Spaces are written as "%20", so "U 1" becomes "U%201".
		params.put("mustExclLine", line.replaceAll(" ", "%20"));
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		tripRequest.setAdditionalParameters(params);
		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);
		
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();
	}

	public void requestTripWithAllMOTs() 
	{
		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}

		if (tripRequest != null) {
			tripRequest.abort();
		}

		setLastServerContact(System.currentTimeMillis());
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		// Read before tripRequest is replaced, because the old request is the only holder of the
		// previous search's parameters.
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		// Must run after the new request exists, since addLastVias adds to tripRequest.
		addLastVias();

		// Copies every parameter except the "exclMOT_" ones, so all transport modes are allowed
		// again.
		final HashMap<String, String> transferParams = new HashMap<String, String>();;
		final Iterator<String> keys = params.keySet().iterator();
		
		while (keys.hasNext()) {
			final String key = keys.next();
			if (key.startsWith("exclMOT_") == false) 
			{
				transferParams.put(key, params.get(key));
			}
		}
				
		tripRequest.setAdditionalParameters(transferParams);
		
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();
	}


	/**
	 * Repeats the last search with every previous parameter and trITMOTvalue100 set to 60.
	 */
	public void requestTripWithLongerWalks()
	{

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}	
		
		if (tripRequest != null) {
			tripRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		// Taken from the old request before it is replaced.
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		
		final HashMap<String, String> transferParams = new HashMap<String, String>();;
		final Iterator<String> keys = params.keySet().iterator();
		
		while (keys.hasNext()) {
			final String key = keys.next();
			if (key.equals("trITMOTvalue100") == false) {
				transferParams.put(key, params.get(key));
			}
		}
		
		addLastVias();
		
		transferParams.put("trITMOTvalue100", "60");
		
		tripRequest.setAdditionalParameters(transferParams);
		
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();
		
	}

	/**
	 * Repeats the last search without the four accessibility parameters that
	 * areMobilityOptionsEnabled checks.
	 */
	public void requestTripWithoutMobilityOptions()
	{

		if (tripRequest == null || lastOrigin == null || lastDestination == null) {
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}	
		
		if (tripRequest != null) {
			tripRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		trips.clear();

		// Taken from the old request before it is replaced.
		final HashMap<String, String> params = tripRequest.getAdditionalParameters();
		
		tripRequest = new TripRequest(lastOrigin, lastDestination, this);
		tripRequest.setBaseUrl(getCurrentBaseUrl());
		tripRequest.setRequiresEFASession(efa.RequiresSession);
		tripRequest.setUseRealtime(efa.UseRealtime);
		tripRequest.setPermanentAdditionalParameterString(efa.TripRequest_AdditionalParameters);
		
		tripRequest.setLiveListener(this);
		tripRequest.setCalcTime(lastTimestamp, lastIsArrival);

		
		final HashMap<String, String> transferParams = new HashMap<String, String>();;
		final Iterator<String> keys = params.keySet().iterator();
		
		while (keys.hasNext()) {
			final String key = keys.next();
			if (key.equals("noSolidStairs") == false &&
				key.equals("noEscalators") == false && 
				key.equals("noElevators") == false &&
				key.equals("wheelchair") == false)
			{
				transferParams.put(key, params.get(key));
			}
		}
		
		addLastVias();
		
		tripRequest.setAdditionalParameters(transferParams);
		
		isRequestRunning = true;

		tripRequest.start();
		startTimeoutTimer();
		
	}	
	
	
	/**
	 * Adds the remembered via points to whatever tripRequest is current, so callers create the new
	 * request first.
	 */
	private void addLastVias() {
		if (lastVias != null) {
			for (ViaPoint via : lastVias) {
				tripRequest.addViaPoint(via);
			}
		}
	}
	
	public void setEfaConfig(final EfaConfig efaConfig) {
		this.efaConfig = efaConfig;
	}
	
	public synchronized void setLastServerContact(long millis) {
		this.lastServerContact = millis;
	}

	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}
	
	public void setListener(final TripListenerListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets the duration start and schedules a one-shot task. After
	 * HttpRequest.CONNECTION_TIMEOUT it aborts whichever request is current at that moment and
	 * reports -3 on the timer's thread. The first accepted trip, the response or an abort of the
	 * current request cancels it.
	 */
	protected void startTimeoutTimer() {
		beginRequest = System.currentTimeMillis();
				
		timeoutTimer = new Timer();
		
		timeoutTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				tripRequest.abort();
				
				if (listener != null) {
					listener.onTripError(-3);
				}
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}
	
	/**
	 * Stores the current response text under the origin and destination key, together with
	 * lastTimestamp. A null origin or a current-position origin is not stored. Pruning always runs
	 * afterwards, even when storing failed.
	 */
	protected void updateLastTripResults(final Odv origin, final Odv destination, final HttpRequest request) {
		
		if (origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			return;
		}
		
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		final String useEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
		
		try {
			final String key = origin.getParameterString("origin", useEncoding)+";"+destination.getParameterString("destination", useEncoding);	
			final byte[] response = ((TripRequest)request).getResponse();
			final String useXMLEncoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			String s;			
			
			// Decodes with the configured XML encoding and falls back to the platform default
			// charset if it is rejected.
			try {
				s = new String(response, useXMLEncoding);
			}
			catch (Exception ex) {
				s = new String(response);
			}
			
			// The "####" separator is what getLastTripResultStamp and loadLastTripResults split
			// on.
			lastTripResults.edit().putString(key, lastTimestamp+"####"+s).commit();
			GlobalDataManager.getInstance().saveGlobalValue("TripResponse",s);			
		}
		catch (Exception ex) {
			android.util.Log.e("TripHelper","Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		removeUnusedLastTripResults();		
	}

	public boolean isDoNotShowTripsBeforeCalcTime() {
		return doNotShowTripsBeforeCalcTime;
	}

	public boolean saveConnectionTripResults(final Context context) {
		// Hands the last origin, destination and current request to OfflineTripResultsManager and
		// returns its result.
		return OfflineTripResultsManager.getInstance().saveConnectionTripResults(context, lastOrigin, lastDestination, this.tripRequest);
	}

	public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime) {
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}
}
