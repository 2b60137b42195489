/*
 * Asks the active profile's EFA server for its lines and turns the JSON reply into Line objects.
 * start builds the URL from the configuration and sends the request with this object as callback.
 * onResponseReceived parses the reply into linesArray, and onAborted re-sends the request up to
 * three times. Each outcome is then passed to the wrapped listener with this request as the
 * source.
 */
package com.ixvatro.efa.http.linefinder;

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
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * May be null; every forwarding call checks it first.
	 */
	private final IHttpListener listener;
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private Line line;
	private boolean requestAllLines;
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	/**
	 * Counts re-sends after an abort. It is never reset, so one instance makes at most three
	 * re-sends.
	 */
	private int retries = 0;
	
	public LineFinderRequest(IHttpListener listener){
		super(null);
		this.listener = listener;
	}
	
	/**
	 * Requires an EfaConfigs entry for the active key. For example, a base URL ending in "efa"
	 * becomes
	 * "efa/XSLT_LINEFINDER_REQUEST?mergeSup=1&mergeDir=1&mergeProj=1&hideBannerInfo=1&hideGeneralInfo=1&",
	 * followed by any extra parameters.
	 */
	@Override
	public String generateUrl() {
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String LF_BaseURL = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_BaseUrl;
		
		if(LF_BaseURL == null)
		{
			LF_BaseURL = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		
		if (!LF_BaseURL.endsWith("/"))
			LF_BaseURL += "/";

		LF_BaseURL += "XSLT_LINEFINDER_REQUEST?";
		
		LF_BaseURL += "mergeSup" + "=1";
		LF_BaseURL += "&";
		LF_BaseURL += "mergeDir" + "=1";
		LF_BaseURL += "&";
		LF_BaseURL += "mergeProj" + "=1";
		LF_BaseURL += "&";
		LF_BaseURL += "hideBannerInfo" + "=1";
		LF_BaseURL += "&";
		LF_BaseURL += "hideGeneralInfo" + "=1";
		LF_BaseURL += "&";
		
		// Extra parameters are appended verbatim after the trailing "&", so they must already be
		// query-string text.
		String pk = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_AdditionalParameters;
		
		if(pk != null)
		{
			LF_BaseURL += pk;
		}
		
		return LF_BaseURL;
	}
	
	/**
	 * The lock only covers handing out the reference; callers receive the live list, which
	 * onResponseReceived appends to.
	 */
	public ArrayList<Line> getLines() {
		synchronized (linesArray) {
			return linesArray;
		}
	}

	public ArrayList<com.ixvatro.efa.basic.Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// With the request still active, the first three aborts re-send it. A fourth abort
		// forwards the failure to the listener.
		if(isActive() && retries < 3)
		{
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		}					
		else
		{
			// Copies the failed request's return code so the listener can read it from this
			// object.
			setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}
	
	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (listener != null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		        // The whole body is decoded with the platform default charset and must be a JSON
		        // object holding an array "ms". The fields "n", "nu", "des" and the chosen type
		        // field must be present, or the get(...) calls on them throw.
		        String response = new String(readStreamToArray(request.getInputStream()));
		        JsonElement jElement = new JsonParser().parse(response);
		        JsonObject jObject = jElement.getAsJsonObject();
		        JsonArray jModes = jObject.getAsJsonArray("ms");
		        
		        String lineName = "";

		        for (JsonElement je : jModes) {
		          JsonObject modeObject = je.getAsJsonObject();
		          Line line = new Line();
		          lineName = modeObject.get("n").getAsString();
		          line.setName(lineName);
		          
		          line.setNumber(modeObject.get("nu").getAsString());
		          line.setDestination(modeObject.get("des").getAsString());
		          if(modeObject.get("de") != null)
		            line.setDescription(modeObject.get("de").getAsString());
		          // The configuration chooses whether the mode of transport comes from "co" or
		          // from "ty".
		          if(AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT == true)
		          {
		            line.setMotType(modeObject.get("co").getAsInt());
		          }
		          else
		          {
		            line.setMotType(modeObject.get("ty").getAsInt());
		          }
		          // "dv" is optional. Its "li" value is split after two characters, so "XY1234"
		          // gives branch "XY" and id "1234", and a shorter value throws
		          // StringIndexOutOfBoundsException.
		          JsonElement dvElement = modeObject.get("dv");
		          modeObject = dvElement != null ? dvElement.getAsJsonObject() : null;
		          if(modeObject != null)
		          {
		            line.setNet(modeObject.get("ne").getAsString());
		            line.setBranch(modeObject.get("li").getAsString().substring(0, 2));
		            line.setId(modeObject.get("li").getAsString().substring(2, modeObject.get("li").getAsString().length()));
		          }
		          
		         
		          // Lines are appended to the existing list, which is never cleared here.
		          linesArray.add(line);
		        }
		
		if (listener != null)
			listener.onResponseReceived(this);
	}

	/**
	 * The result arrives later through onResponseReceived or onAborted.
	 */
	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);
	}
}
