/*
 * Runs departure requests for one stop and time, gathers each Departure that arrives through the
 * live-update callback into one shared list, and reports to a single DepartureListenerListener.
 * Each request method aborts any pending request and clears the list. It then builds a new
 * DepartureRequest with the active profile's realtime flag and map name, adjusts its additional
 * parameters, starts it and arms a timeout timer. The repeat methods reuse the origin, time and
 * arrival flag saved by the initial request methods, and throw if no request was made before. When
 * settingsAlternativesMode is set and a response brings no departures, onResponseReceived starts
 * the next relaxed repeat instead of finishing.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

// Central class for doing a departure request and helping to handle departure results
//
public class DepartureHelper implements IHttpListener, LiveUpdateListener 
{
	// Membervariables
	//
	private DepartureRequest departureRequest = null;
	/**
	 * Filled only by onContentUpdate while a listener is set, emptied at the start of every
	 * request method, and handed out as this same instance by getDepartures.
	 */
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	/**
	 * Set just before each start and cleared by onAborted and onResponseReceived; the timeout task
	 * does not clear it.
	 */
	private boolean isRequestRunning = false;
	/**
	 * Saved by requestDepartures, requestDeparturesWithoutProxFootwalk and
	 * requestDeparturesWithoutAssignedStops; the repeat methods rebuild their request from this
	 * origin.
	 */
	private Odv lastOrigin;
	/**
	 * A -1 passed to requestDepartures is stored here as the current time, so repeats send a
	 * concrete time.
	 */
	private long lastTimestamp;
	private boolean lastIsArrival = false;
	/**
	 * Refreshed when a request starts and by the abort, response and live-departure callbacks;
	 * read and written through synchronized accessors.
	 */
	private long lastServerContact = System.currentTimeMillis(); 
	private DepartureListenerListener listener = null;
	/**
	 * One Timer per request; startTimeoutTimer replaces it, and the callbacks that end or feed a
	 * request cancel it.
	 */
	private Timer timeoutTimer;
	/**
	 * Null for a normal request; "WalkDuration", "MOTs" or "MobilityRestrictions" record which
	 * step of the retry chain is running.
	 */
	private String settingsAlternativesMode = null;
    
    ///////////////////////////////////
    // Constructors
    ///////////////////////////////////
	public DepartureHelper(Context context, DepartureListenerListener listener)
	{
		// The context is not kept; with a null listener the abort and response callbacks do
		// nothing and live departures are not stored.
		this.listener = listener;
	}
	
	///////////////////////////////////
    // Public Methods
    ///////////////////////////////////
	public boolean areMobilityOptionsEnabled()
	{ 
		// True if any of the four mobility keys has the value "true" in the current request's
		// parameters; for example, wheelchair=false alone gives false.
		if (departureRequest != null)
		{
			HashMap<String, String> params = departureRequest.getAdditionalParameters();
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				String value = params.get(key);
				if (key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair"))
				{
					if (value.equals("true"))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True as soon as any key starts with exclMOT_, whatever its value; with no request made yet
	 * it gives false.
	 */
	public boolean areMOTsExcluded()
	{ 
		if (departureRequest != null)
		{
			HashMap<String, String> params = departureRequest.getAdditionalParameters();
			Iterator<String> keys = params.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (key.startsWith("exclMOT_"))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	public ArrayList<Departure> getDepartures() 
	{
		return departures;
	}

	public synchronized long getLastServerContact() 
	{
		return lastServerContact;
	}
	
	public String getSettingsAlternativesMode() 
	{
		return settingsAlternativesMode;
	}
	
	public boolean isRequestRunning() 
	{
		return isRequestRunning;
	}
	
	/**
	 * True only if trITMOTvalue100 parses to an integer below 60, so "30" gives true and "60"
	 * false; a missing or non-numeric value fails parsing, lands in the empty catch and gives
	 * false.
	 */
	public boolean isShortWalkDurationSet()
	{ 
		if (departureRequest != null)
		{
			HashMap<String, String> additionalParameters = departureRequest.getAdditionalParameters();
			try
			{
				String duration = additionalParameters.get("trITMOTvalue100");
				
				int value = Integer.parseInt(duration);
				if (value < 60)
				{
					return true;
				}
			}
			catch (Exception e)
			{
			}
		}

		return false;
	}

	// IHttpListener implementation
	//
	@Override
	public void onAborted(HttpRequest request)
	{
		// The identity check ignores notices for a request that has already been replaced by a
		// newer one.
		if (request == departureRequest && listener != null)
		{
			setLastServerContact(System.currentTimeMillis());
			isRequestRunning = false;
			
			if (timeoutTimer != null) 
			{
				timeoutTimer.cancel();
			}
			
			listener.onDepartureError(request.getReturnCode());
		}
	}

	/**
	 * Left empty; departures arrive through the Object overload instead.
	 */
	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}
	
	/**
	 * Only Departure content counts; the first live result cancels the timeout, so a slow but
	 * answering server is not reported as timed out.
	 */
	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		if (newContent instanceof Departure)
		{
			setLastServerContact(System.currentTimeMillis());
			
			if (timeoutTimer != null) 
			{
				timeoutTimer.cancel();
			}
			
			if (listener != null)
			{
				Departure dep = (Departure)newContent;
				departures.add(dep);

				listener.onNewDeparture(dep);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// Only the current request's response is handled; a response for a replaced request is
		// dropped.
		if (request == departureRequest && listener != null)
		{
    		setLastServerContact(System.currentTimeMillis());
    		isRequestRunning = false;
    		
			if (timeoutTimer != null) 
			{
				timeoutTimer.cancel();
			}
			
			// No results yet: retry step by step with relaxed settings
			//
			if (settingsAlternativesMode != null && departures.size() == 0)
			{
				// Fallback order: from WalkDuration it goes to MOTs if exclMOT_ keys exist,
				// otherwise to MobilityRestrictions if mobility options are on; from MOTs only to
				// MobilityRestrictions. Each retry returns early, so the listener hears no finish
				// until the chain ends. For example, with exclMOT_ keys, wheelchair=true and no
				// results each time, the chain runs: longer walks, then all MOTs, then no mobility
				// options, then finishes with an empty list.
				if (settingsAlternativesMode.equals("WalkDuration"))
				{
					if (areMOTsExcluded())
					{
						settingsAlternativesMode = "MOTs";
						
						// Do second departure request - without any MOT exclusions
						//
						requestDeparturesWithAllMOTs();
						
						return;
					}
					else if (areMobilityOptionsEnabled())
					{
						settingsAlternativesMode = "MobilityRestrictions";
						
						// Do second departure request - without the mobility options
						//
						requestDeparturesWithoutMobilityOptions();
						
						return;
					}
				}
				else if (settingsAlternativesMode.equals("MOTs"))
				{
					if (areMobilityOptionsEnabled())
					{
						settingsAlternativesMode = "MobilityRestrictions";
						
						// Do second departure request - without the mobility options
						//
						requestDeparturesWithoutMobilityOptions();
						
						return;
					}
				}
			}

			// Sort departures
			//
			Collections.sort(departures, new Comparator<Departure>() 
			{
				public int compare(Departure d1, Departure d2)
				{
			        // Orders ascending by realtime departure time, so a departure at 10:05 sorts
			        // before one at 10:07.
			        return (int)(d1.getRealtimeDepartureTime() - d2.getRealtimeDepartureTime());
				}
			});

			// The finish code is always 0; errors go through onDepartureError instead.
			listener.onDepartureRequestFinished(0);
		}
	}
    
    
    // Get departures. Results are passed to the listener given in the constructor
	//
    public void requestDepartures(Odv origin, long timestamp, boolean isArrival) 
    {
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			// Aborting first keeps an older request from adding departures to the list that is
			// cleared next.
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		// A fresh request disarms the retry chain, so an empty result finishes at once.
		settingsAlternativesMode = null;
	
		// Only the saved copy is replaced; setDepartureTime below still receives the timestamp as
		// passed.
		if (lastTimestamp == -1) 
			lastTimestamp = System.currentTimeMillis();

        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);
        
		// Add custom departure parameters from active profile if any
		//
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		
        // Start the request
        //
		isRequestRunning = true;
		// The timer is armed right after start and always replaces any earlier timer.
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
    }  
    
	// Repeat the last departure request with all MOTs included
	//
	public void requestDeparturesWithAllMOTs() 
	{
		// Check again
		//
		if (departureRequest == null || lastOrigin == null)
		{
			// Precondition: one of the initial request methods must have run before, since the
			// origin and parameters come from it.
			throw new IllegalStateException("No normal departure request was calculated previously!");
		}
		
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		// Read before departureRequest is replaced, so the repeat inherits every parameter of the
		// previous request.
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

		// Copies everything except exclMOT_ keys; for example, {exclMOT_5=1, limit=40} becomes
		// {limit=40}.
		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!key.startsWith("exclMOT_"))
			{
				String value = params.get(key);
				filteredParams.put(key, value);
			}
		}
		departureRequest.setAdditionalParameters(filteredParams);

        // Start the request
        //
		isRequestRunning = true;
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
	}

	// Repeat the last departure request with relaxed settings,
	// starting with a longer walk duration
	//
	public void requestDeparturesWithDifferentSettings() 
	{
		// Setting the mode arms the fallback chain in onResponseReceived; it is never reset to
		// null here, a new normal request resets it.
		settingsAlternativesMode = "WalkDuration";
		requestDeparturesWithLongerWalks();
	}

	// Repeat the last departure request with the walk duration set to 60
	//
	public void requestDeparturesWithLongerWalks() 
	{
		// Check again
		//
		if (departureRequest == null || lastOrigin == null)
		{
			// Same precondition as the other repeats: it needs a previous request and origin.
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!key.equals("trITMOTvalue100"))
			{
				String value = params.get(key);
				filteredParams.put(key, value);
			}
		}
		// Any earlier walk value is replaced; for example, trITMOTvalue100=20 becomes 60, after
		// which isShortWalkDurationSet gives false because 60 is not below 60.
		filteredParams.put("trITMOTvalue100", "60");
		departureRequest.setAdditionalParameters(filteredParams);

        // Start the request
        //
		isRequestRunning = true;
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
	}

	// Repeat the last departure request without mobility options
	//
	public void requestDeparturesWithoutMobilityOptions() 
	{
		// Check again
		//
		if (departureRequest == null || lastOrigin == null)
		{
			throw new IllegalStateException("No normal trip request was calculated previously!");
		}
		
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		HashMap<String, String> params = departureRequest.getAdditionalParameters();
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Drops the four mobility keys whatever their values; all other parameters are kept.
			if (!key.equals("noSolidStairs") && !key.equals("noEscalators") && !key.equals("noElevators") && !key.equals("wheelchair"))
			{
				String value = params.get(key);
				filteredParams.put(key, value);
			}
		}
		departureRequest.setAdditionalParameters(filteredParams);

        // Start the request
        //
		isRequestRunning = true;
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
	}

    // Get departures without proximity foot search, limited to the given number
	//
    public void requestDeparturesWithoutProxFootwalk(Odv origin, long timestamp, boolean isArrival, int numberOfDepartures) 
    {
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);

		// Add custom departure parameters from active profile if any
		//
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			// Both keys are dropped here and set again below, so the profile's own values for them
			// are overridden.
			if (!key.equals("useProxFootSearch") && !key.equals("limit"))
			{
				String value = params.get(key);
				filteredParams.put(key, value);
			}
		}
		// The count is sent as a decimal string, for example 10 becomes "10"; unlike the
		// assigned-stops variant, -1 is sent as is.
		filteredParams.put("limit", ""+numberOfDepartures);
		filteredParams.put("useProxFootSearch", "0");
		departureRequest.setAdditionalParameters(filteredParams);
		// A normal request, so the retry chain is disarmed.
		settingsAlternativesMode = null;
		
        // Start the request
        //
		isRequestRunning = true;
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
    }  
    
	// Get departures only for the given stop, without assigned stops
	// (a limit of -1 means no limit)
	//
    public void requestDeparturesWithoutAssignedStops(Odv origin, long timestamp, boolean isArrival, int numberOfDepartures) 
    {
		// Abort pending depature request
		//
		if (departureRequest != null) 
		{
			departureRequest.abort();
		}
		
		setLastServerContact(System.currentTimeMillis());
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		departures.clear();

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
        departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);

		// Add custom departure parameters from active profile if any
		//
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

		HashMap<String, String> params = departureRequest.getAdditionalParameters();
		HashMap<String, String> filteredParams = new HashMap<String, String>();
		Iterator<String> keys = params.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!key.equals("useProxFootSearch") && !key.equals("limit"))
			{
				String value = params.get(key);
				filteredParams.put(key, value);
			}
		}
		// -1 leaves out limit entirely, which also removes any limit the profile set.
		if (numberOfDepartures != -1)
		{
			filteredParams.put("limit", ""+numberOfDepartures);
		}
		filteredParams.put("useProxFootSearch", "0");
		// These two flags restrict results to the given stop, on top of turning off the proximity
		// foot search.
		filteredParams.put("doNotSearchForStops", "1");
		settingsAlternativesMode = null;
		filteredParams.put("deleteAssignedStops_dm", "1");
		departureRequest.setAdditionalParameters(filteredParams);
		
        // Start the request
        //
		isRequestRunning = true;
		departureRequest.start();

		// Start a timer for request timeout
		//
		startTimeoutTimer();
    }
	
	// Set last server contact time
	//
	public synchronized void setLastServerContact(long lastServerContact) 
	{
		this.lastServerContact = lastServerContact;
	}
	
	// Start a timer for request timeout
	//
	protected void startTimeoutTimer()
	{
		// A timer of an earlier request must not abort the new one
		//
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}
		
		// A new Timer is needed each time because a cancelled java.util.Timer cannot schedule
		// again.
		timeoutTimer = new Timer();
		// The task runs on the timer's own thread after HttpRequest.CONNECTION_TIMEOUT
		// milliseconds. It aborts whichever request is current when it fires and reports code -3
		// to the listener; it does not clear isRequestRunning.
		timeoutTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				departureRequest.abort();
				
				if (listener != null)
				{
					listener.onDepartureError(-3);
				}
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}

	///////////////////////////////////
	// Interface Definition
	///////////////////////////////////
    /*
     * Call Interface Listener
     */
    public interface DepartureListenerListener 
    {
    	/**
    	 * Called once for each live departure, in arrival order, before sorting.
    	 */
    	public abstract void onNewDeparture(Departure departure);
    	/**
    	 * Gets the request's return code on abort, or -3 on timeout.
    	 */
    	public abstract void onDepartureError(int returnCode);
    	/**
    	 * Called once the list is final and sorted; getDepartures then gives the result.
    	 */
    	public abstract void onDepartureRequestFinished(int returnCode);
    }
}
