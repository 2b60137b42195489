/*
 * Posts a JSON payload of stop coordinates and timestamps to a journey-matching service and turns
 * the JSON array reply into VehicleInfo entries keyed by journey identifier. request(List) builds
 * the payload, and request(String) tags the call with a random ID for logging and posts it with
 * this object as listener. onResponseReceived rebuilds the shared lines map under its lock and
 * then notifies the outer listener. Transport aborts forward the inner request, while parse
 * failures forward this object.
 */
package com.ixvatro.efa.json;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.VehicleInfo;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindJourneysRequestJSON extends HttpPostRequest implements IHttpListener{
	
	private static final String LOG_TAG = "FindJourneyRequestJSON";

	/**
	 * Cleared and refilled on each response, and locked while being rebuilt.
	 */
	volatile	Map<String, VehicleInfo> lines = new HashMap<String, VehicleInfo>();
	
	private final IHttpListener listener;
	/**
	 * Random value from 0 to 99, used only in log lines, so separate calls may share an ID.
	 */
	private int requestID = 0;
	
	public FindJourneysRequestJSON(IHttpListener listener){
		this.listener = listener;
	}
	
	private static final String FIND_JOURNEYS_URL = "http://203.0.113.10:8088/FIND_JOURNEYS";

	/**
	 * The app preference "FindJourneys_Url" overrides the built-in address.
	 */
	@Override
	public String generateUrl() {
		return ProfileManager.getInstance().getAppPreference("FindJourneys_Url", FIND_JOURNEYS_URL);
	}
	
	public Map<String, VehicleInfo> getLines() {
		synchronized (lines) {
			return lines;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		Log.w(LOG_TAG, "onAborted: "+request.getReturnCode());
		if(listener!=null){
			// Passes the inner request, not this object, unlike the parse-failure path.
			listener.onAborted(request);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		byte[] data = HttpRequest.readStreamToArray(request.getInputStream());

        String response = new String(data);
        
		Log.d(LOG_TAG, "requestID "+requestID+" response length: "+response.length());
		
		// Only replies under 1000 characters are logged in full.
		if(response.length()<1000){
			Log.d(LOG_TAG, "server's response: "+response);
		}

		
		try {
			synchronized (lines) {
				// Cleared before parsing, so if parsing fails partway the map keeps only the
				// entries read before the error.
				lines.clear();

				JSONArray outer = new JSONArray(response);
				for (int i = 0; i < outer.length(); i++) {
					JSONObject dataHolder = outer.getJSONObject( i );
					// A missing key or a wrong type throws JSONException, which leads to the
					// onAborted path below.
					String journeyIdentifier = dataHolder.getString("JourneyIdentifier");
					String lineDirection = dataHolder.getString("LineDirection");
					String lineText = dataHolder.getString("LineText");
					int quality = dataHolder.getInt("MatchQuality");

					VehicleInfo vehicleInfo = new VehicleInfo(journeyIdentifier, lineDirection, lineText, quality);
					// A repeated JourneyIdentifier overwrites the earlier entry.
					lines.put(journeyIdentifier, vehicleInfo);
				}

				Log.d(LOG_TAG, "Number of lines: " + lines.size());
				// Called while still holding the map lock.
				if(listener != null){
					listener.onResponseReceived(this);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
			if(listener != null){
				listener.onAborted(this);
			}
		}
	}
	
	/**
	 * send a request to find the journeys matching the given stops
	 * @param currentOdvs the stops whose coordinates and times are sent, in reverse order
	 */
	public void request(List<Odv> currentOdvs) {

		try {
			JSONObject outer = new JSONObject();

			JSONArray coordinates = new JSONArray();
			// Attached before filling, and the loop below adds to these same array instances.
			outer.put("Coordinates", coordinates);

			JSONArray dataTimestamps = new JSONArray();
			outer.put("DataTimestamps", dataTimestamps);

			outer.put("MapName", "MVTT");

			//RequestTimestamp
			outer.put("RequestTimestamp", DateTimeHelper.jsonDate(System.currentTimeMillis(), false));

			// Stops [A, B, C] give Coordinates [[Cx,Cy],[Bx,By],[Ax,Ay]], with DataTimestamps in
			// the same reversed order.
			for (int i = currentOdvs.size() - 1; i >= 0; i--) {
				Odv odv = currentOdvs.get(i);

				JSONArray odvCoord = new JSONArray();
				odvCoord.put(odv.getCoordX());
				odvCoord.put(odv.getCoordY());

				coordinates.put(odvCoord);

				// A real time of -1 is replaced by the current time, so every coordinate still
				// gets a timestamp.
				if(odv.getRealTime() == -1)
				{
					dataTimestamps.put(DateTimeHelper.jsonDate(System.currentTimeMillis(),false));
				}else {
					dataTimestamps.put(DateTimeHelper.jsonDate(odv.getRealTime(),false));
				}
			}
			String requestString = outer.toString();
			Log.d(LOG_TAG, "payload: "+requestString);
			// If building the payload throws, nothing is sent and the listener is not told.
			request(outer.toString());
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	public void request(String postData) {
		synchronized (FindJourneysRequestJSON.class) {
			// Locks on the class and creates a new Random for each call.
			this.requestID = (new Random()).nextInt(100);
		}

		Log.d(LOG_TAG, "requesting data... requestID: "+requestID);
		// The body is encoded with the platform default charset.
		HttpPostRequest.request(generateUrl(), postData.getBytes(), this);
	}
}
