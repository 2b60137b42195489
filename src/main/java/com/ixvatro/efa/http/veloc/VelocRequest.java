/*
 * Builds a VELOC GET address from the active profile's settings and, when a line is set, that
 * line's identifiers, then sends it and parses the JSON array reply into Veloc vehicle records.
 * The object is its own HTTP listener. start() sends the call, and onResponseReceived appends to
 * the shared vehicles list before notifying the outer listener. onAborted re-sends up to three
 * times while still active, then forwards the abort, and live-update events are passed on to the
 * outer listener as content updates.
 */
package com.ixvatro.efa.http.veloc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * sends a HTTP GET request for a line's current position
 */
public class VelocRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * When null, generateUrl leaves out the LineID parameter entirely.
	 */
	private Line line;
	private PartialTrip pt;
	/**
	 * Each response appends to this list without clearing it, and both getters lock on it.
	 */
	private ArrayList<Veloc> vehicles = new ArrayList<Veloc>();
	final private IHttpListener listener;
	
	/**
	 * Capped at 3 in onAborted, which allows up to four attempts in total.
	 */
	private int retries = 0;

	public VelocRequest(Line line, IHttpListener listener) {
		super(null);
		this.line = line;
		this.listener = listener;
	}
	
	public VelocRequest(PartialTrip pt, IHttpListener listener) {
		super(null);
		this.pt = pt;
		// Trip requests use the trip's own line, so the URL gets the same LineID as a line
		// request.
		this.line = pt.getLine();
		this.listener = listener;
	}
	
	@Override
	public String generateUrl() {
        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_BaseUrl; //request base url
        if(baseUrl==null){
            baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl; //fallback: use efa base url
        }
        String url = baseUrl;        
        // Ensures the endpoint becomes a path segment, e.g. "base/efa" becomes "base/efa/VELOC?".
        if(!url.endsWith("/")){
        	url+="/";
        }
        url+="VELOC?";
        
        if(line!=null){
	        String network = line.getNet();
	        String id = line.getId();
	        String direction = line.getDirection();
	        String project = line.getProject();
	        String branch = line.getBranch();
	        // do not URLEncode as '-' should not be converted, but spaces in
			// line id should
	        url += "LineID="+project+"-"+network+"-"+branch+id+"-"+direction+"-";
	        url= url.replace(" ", "%20");
	        // Separates the LineID pair from the configured parameters; without a line those
	        // follow "?" directly.
	        url += "&";
        }
		
        // add additional parameters (activate real time, line colors, etc.)
        String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).VelocRequest_AdditionalParameters;
        if(permanentParameters!=null){
        	// Appended verbatim, so the configured text must already be URL-ready.
        	url+=permanentParameters;
        }
		
		return url;
	}

	public Line getLine() {
		return line;
	}
	
	public PartialTrip getPartialTrip(){
		return pt;
	}
	
	public ArrayList<Veloc> getVehicles() {
		// Returns the field's own list, not a copy.
		synchronized(vehicles){
			return vehicles;
		}
	}

    public ArrayList<Veloc> getVehiclesWithRealtime() {
        synchronized (vehicles) {
            // Builds a new list, so callers can keep it while later responses grow the shared one.
            ArrayList<Veloc> vehiclesWithRealtime = new ArrayList<>();
            for (Veloc vel : vehicles) {
                if (vel.isRealtimeAvailable()) {//only count vehicles with realtime available
                    vehiclesWithRealtime.add(vel);
                }
            }
            return vehiclesWithRealtime;
        }
    }

	@Override
	public void onAborted(HttpRequest request) {
		//retry while active, otherwise report the abort
		if(isActive() && retries< 3) {
    		retries++;
    		String url = generateUrl();
    		// Clears the aborted flag and re-sends with this object as listener, so a further
    		// failure comes back here and uses up another retry.
    		setActive(true);//reset aborted state
    	    HttpRequest.request(url, this);
		}else{
			// Copies the failed inner request's code so callers reading this object see why it
			// ended.
			setReturnCode(request.getReturnCode());
	        if (listener != null){
	            listener.onAborted(this);
	    	}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		byte[] data = HttpRequest.readStreamToArray(request.getInputStream());
        // Decoded with the platform default charset.
        String response = new String(data);
        
        JsonElement jElement = new JsonParser().parse(response);
        JsonArray jArray = jElement.getAsJsonArray();
        for(JsonElement element:jArray)
        {
        	Veloc veloc = new Veloc();
        	JsonObject jVehicle = element.getAsJsonObject();
			// Only the text before the first '#' is kept as the stop ID, e.g. "123#x" gives "123".
			String[] currentStopInfo = jVehicle.get("CurrentStop").getAsString().split("#");
			Odv currentStopOdv = new Odv();
			currentStopOdv.setID(currentStopInfo[0]);
        	veloc.setCurrentStop(currentStopOdv);
			String[] nextStopInfo = jVehicle.get("NextStop").getAsString().split("#");
			Odv nextStopOdv = new Odv();
			nextStopOdv.setID(nextStopInfo[0]);
        	veloc.setNextStop(nextStopOdv);
			// Optional fields; when absent, the Veloc keeps its constructor defaults.
			if(jVehicle.get("IsAtStop")!=null){
				veloc.setAtStop(jVehicle.get("IsAtStop").getAsBoolean());
			}
            if(jVehicle.get("RealtimeAvailable")!=null){
                // Only the value 1 counts as real time available.
                veloc.setRealtimeAvailable(jVehicle.get("RealtimeAvailable").getAsInt()==1);
            }
        	// ID and Delay are read without null checks, so an element lacking either throws and
        	// ends parsing.
        	veloc.setId(jVehicle.get("ID").getAsString());
			veloc.setDelay(jVehicle.get("Delay").getAsInt());

			vehicles.add(veloc);
        }

        // Called only after the whole array has been parsed.
        if(listener != null){
			listener.onResponseReceived(this);
		}
	}

	/**
	 * start the request
	 */
	public void start() {

		String url = generateUrl();
	    HttpRequest.request(url, this);
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
        if(listener != null){
			// Forwards with this request as the source and drops newContent.
			listener.onContentUpdate(this);
		}
	}

}
