/*
 * Builds and runs an HTTP GET to the map server's XSLT_COORD_REQUEST endpoint for vector objects,
 * either around a centre coordinate within a radius or inside a bounding box. The constructors
 * fill the inherited additional-parameter map with numbered filters. start() turns the fields into
 * a URL through generateUrl() and hands this object to HttpRequest as its own listener. When the
 * response arrives, onResponseReceived() streams it through a fresh GisVectorJSONHandler, which
 * reports each parsed object back here, and it is forwarded under this request's key. The outer
 * listener hears once parsing ends, unless the handler was aborted.
 */
package com.ixvatro.efa.gis.json;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;

import java.util.ArrayList;
import java.util.HashMap;

public class GISVectorJSONRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	
	/**
	 * Read once, when the class loads, from the AppConfig singleton.
	 */
	public static final String URL_BASE = AppConfig.getInstance().Map_GIS_BaseUrl;
	
	private Odv odv = null;
	private int radius = 0;
	/**
	 * Sent as the max parameter, so the query always carries max=2147483647.
	 */
	private final int maxObjectNum = Integer.MAX_VALUE;
	/**
	 * Numbering counter shared by both addFilter overloads; the first filter gets suffix 1.
	 */
	private int numberOfFilters = 0;
	private byte[] response;
	private final IHttpListener listener;
	private final ArrayList<GISObject> foundMatches = new ArrayList<GISObject>();
	private String key;
	/**
	 * Handler for the response currently being parsed, kept so abort() can flag it.
	 */
	private GisVectorJSONHandler handler;
	
	/*coordinates of the bounding box - these stay null when the request is based on center coordinates and radius.
	 */
	private Odv leftUpper = null;
	private Odv rightLower = null;
	
	/**
	 * Centre-and-radius mode: radius is assigned before the addFilter calls because each filter
	 * copies it into its radius_N value. The corners stay null, so generateUrl takes the coord
	 * branch, and key stays null, so live updates are forwarded with a null key.
	 */
	public GISVectorJSONRequest(Odv odv, int radius, IHttpListener listener) {
		super(null);
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		setAdditionalParameters(additionalParameters);
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	}

	/**
	 * Same centre mode, but the line draw classes go to the STREETNAME filter and the area draw
	 * classes go to both area filters.
	 */
	public GISVectorJSONRequest(Odv odv, int radius, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		super(null);
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		setAdditionalParameters(additionalParameters);
		addFilter("STREETNAME", drawClassesLines);
		addFilter("POI_AREA", drawClassesAreas);
		addFilter("GIS_AREA", drawClassesAreas);
	}

	/**
	 * Bounding-box mode: radius stays 0, so every radius_N parameter is sent as "0".
	 */
	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, IHttpListener listener) {
		super(null);
		this.setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		setAdditionalParameters(additionalParameters);
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
	}

	public GISVectorJSONRequest(String key, Odv leftUpper, Odv rightLower, String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		super(null);
		this.setKey(key);
		this.leftUpper = leftUpper;
		this.rightLower = rightLower;
		this.listener = listener;
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		setAdditionalParameters(additionalParameters);
		addFilter("STREETNAME", drawClassesLines);
		addFilter("POI_AREA", drawClassesAreas);
		addFilter("GIS_AREA", drawClassesAreas);
	}
	
	public GISVectorJSONRequest(String key, double leftLongitude, double upperLatitude, double rightLongitude, double lowerLatitude, IHttpListener listener) {
		// The upper-left corner pairs the left longitude with the upper latitude, and the
		// lower-right corner pairs the right longitude with the lower latitude.
		this(key, new Odv(leftLongitude, upperLatitude), new Odv(rightLongitude, lowerLatitude), listener);
	}
	
	public GISVectorJSONRequest(String key, double leftLongitude, double upperLatitude, double rightLongitude, double lowerLatitude, 
			String drawClassesLines, String drawClassesAreas, IHttpListener listener) {
		this(key, new Odv(leftLongitude, upperLatitude), new Odv(rightLongitude, lowerLatitude), drawClassesLines, drawClassesAreas, listener);
	}
	
	/**
	 * The handler's flag is read only after parseResponse returns, so a parse already running
	 * finishes, but onResponseReceived then skips notifying the listener.
	 */
	@Override
	public void abort() {
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}
	
	/**
	 * The constructors' three calls yield type_1=STREETNAME, type_2=POI_AREA and type_3=GIS_AREA,
	 * each with a matching radius_N; a later call only affects URLs generated afterwards.
	 */
	public void addFilter(String filterName) {
		numberOfFilters = numberOfFilters + 1;
		this.getAdditionalParameters().put("type_" + numberOfFilters, filterName);
		this.getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
	}

	public void addFilter(String filterName, String drawClasses) {
		numberOfFilters = numberOfFilters + 1;
		this.getAdditionalParameters().put("type_" + numberOfFilters, filterName);
		this.getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		this.getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, drawClasses);
	}
	
	@Override
	public String generateUrl() {
		// Result shape: base + "/XSLT_COORD_REQUEST?" + area part + fixed options + the filter
		// parameters.
		String address = URL_BASE;
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		address = address + "XSLT_COORD_REQUEST?";
		
		// Bounding-box mode needs both corners; with either one null the centre branch runs and
		// reads odv instead.
		if (this.leftUpper != null && this.rightLower != null) {
			address = address + "boundingBox=1";
			// Each point is written as x:y:mapName, with %3A being the URL-encoded colon.
			address = address + "&boundingBoxLU=" + leftUpper.getCoordX() + "%3A" + leftUpper.getCoordY() + "%3A" + leftUpper.getMapName();
			address = address + "&boundingBoxRL=" + rightLower.getCoordX() + "%3A" + rightLower.getCoordY() + "%3A" + rightLower.getMapName();
		}
		else {
			address = address + "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName() + "%3A";
		}
		address = address + "&" + "coordListOutputFormat" + "=" + "STRING";
		address = address + "&" + "max" + "=" + maxObjectNum;
		address = address + "&" + "inclFilter" + "=1";
		// Appends the type_N/radius_N/inclDrawClasses_N pairs collected by addFilter.
		address = address + "&" + generateAdditionalParameterString();
		return address;
	}

	public String getKey() {
		return key;
	}
	
	public Odv getOdv() {
		return odv;
	}
	
	public byte[] getResponse() {
		return response;
	}
	
	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Only updates coming from a handler are forwarded; the handler source is swapped for this
		// request's key so receivers can tell which request produced the object.
		if (source instanceof GisVectorJSONHandler && this.getLiveListener() != null) {
			this.getLiveListener().onContentUpdate(this.getKey(), newContent);
		}

	}
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses arriving after abort are ignored. Parsing runs inside this callback, and
		// foundMatches is never cleared, so a second response would append to the first.
		if (isActive()) {
			handler =new GisVectorJSONHandler();
			handler.setLiveListener(this);
			long begin = System.currentTimeMillis();
			handler.parseResponse(request.getInputStream(), this.foundMatches);
			Log.v("GIS Vector JSON", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");
			if (handler.isActive() && listener != null) {
				listener.onResponseReceived(this);
			}
		}
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setResponse(byte[] response) {
		this.response = response;
	}

	public void start() {
		// URL is built first, then the request is marked active before sending, so a quick
		// response already passes the isActive() check.
		String request = this.generateUrl();
		setActive(true);
		HttpRequest.request(request, this);
	}
}
