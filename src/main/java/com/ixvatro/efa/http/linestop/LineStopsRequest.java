/*
 * Fetches the stop sequences and route geometry for one transit line from the active EFA profile's
 * geo-object endpoint as JSON, and attaches them to that line and to any other lines in the reply.
 * start builds the URL and sends the request with this object as its own listener, so results
 * arrive in onResponseReceived or onAborted. The response's "modes" entries fill linesArray, with
 * the requested line kept at index 0. Its "items" are then matched to lines by position, turning
 * paths into Routes and points into Odv stops. An abort is retried up to three times before the
 * outer listener is told; a full response reaches it only after every line is filled.
 */
package com.ixvatro.efa.http.linestop;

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
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	/**
	 * Holds the requested line at index 0 from construction on; parsing appends the other lines,
	 * and entry i is later paired with the i-th "items" element.
	 */
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	/**
	 * Counts resends after an abort; onAborted stops retrying once this reaches 3.
	 */
	private int retries = 0;
	private Line line;
	private final IHttpListener listener;
	private boolean isOneDirection;

	public LineStopsRequest(Line line, boolean isOneDirection, IHttpListener l)
	{
		super(null);
		this.line = line;
		linesArray.add(line);
		listener = l;
		this.isOneDirection = isOneDirection;
	}

	@Override
	public String generateUrl()
	{
		String url = "";
		String efaConfigKey = ProfileManager.getInstance().getActiveEfaKey(); // saving in a local variable to ensure same is used during function execution

		// A profile-specific LineStopsRequest_BaseUrl wins; a null value falls back to the
		// profile's general BaseUrl, and a missing trailing slash is added before the endpoint
		// name.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).LineStopsRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).BaseUrl;
		url = baseUrl;
		if (!url.endsWith("/"))
			url += "/";
		url += "XSLT_GEOOBJECT_REQUEST?";

		url += "coordListOutputFormat=STRING";
		url += "&";
		url += "outputFormat=JSON";
		url += "&";
		url += "returnSinglePath=1";
		url += "&";
		
		url += "lineReqType=DM";
		url += "&";
		// Without this parameter the request asks for the line in one direction only.
		if (!isOneDirection)
		{
			url += "command=bothdirections";
			url += "&";
		}
		
		// lineID 
		if (line!=null)
		{
			// Only spaces are percent-encoded, so an ID "abc 1" is sent as "abc%201"; other
			// characters pass through unchanged.
			String lineID = line.getEfaLineID().replace(" ", "%20");
			url += "line=" + lineID;
			url += "&";
		}
		
		// additional (permanent parameters)
		String permanentPara = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).LineStopsRequest_AdditionalParameters;
		// Every earlier parameter ends with "&", so the configured extra parameters are appended
		// directly; if none are set, the URL ends with "&".
		if (permanentPara != null)
			url += permanentPara;

		return url;
	}

	public Line getLine()
	{
		synchronized (line)
		{
			return line;
		}

	}

	public ArrayList<Line> getLines()
	{
		synchronized (linesArray)
		{
			return linesArray;
		}

	}

	public ArrayList<Odv> getPossibleMatches()
	{
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// The URL is rebuilt on each retry, so the currently active profile is used. After the
		// third retry, the next abort takes the else branch.
		if (isActive() && retries < 3) // retry up to three times
		{
			retries++;
			String urlRequest = generateUrl();
			setActive(true);
			request(urlRequest, LineStopsRequest.this);
		}
		else
		{
			// Copies the failed request's return code onto this object, because the listener
			// receives this object and not the inner request.
			setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(LineStopsRequest.this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
		// no code at this point
	}

	/**
	 * Live updates are passed on as a content update of this request and carry no payload.
	 */
	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		if (listener != null)
			listener.onContentUpdate(LineStopsRequest.this);
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// Reads the whole body into memory before parsing it as one JSON tree.
		String responseString = new String(readStreamToArray(request.getInputStream()));

		JsonObject jObject = new JsonParser().parse(responseString).getAsJsonObject();
		JsonObject jGeoObjects = jObject.getAsJsonObject("geoObjects");
		jObject = jGeoObjects.getAsJsonObject("params");
		// first parse modes information 
		for (JsonElement JModes: jObject.getAsJsonArray("modes")){
			JsonObject lineInfo = JModes.getAsJsonObject();
			lineInfo = lineInfo.getAsJsonObject("mode");
			
			LineStopSequence lineStopSequence = new LineStopSequence();
			
			if (lineInfo.get("name")!=null)
				lineStopSequence.setLineName(lineInfo.get("name").getAsString());
			if (lineInfo.get("number")!=null)
				lineStopSequence.setLineNumber(lineInfo.get("number").getAsString());
			if (lineInfo.get("product")!=null)
				lineStopSequence.setProduct(lineInfo.get("product").getAsString());
			if (lineInfo.get("destination")!=null)
				lineStopSequence.setDestination(lineInfo.get("destination").getAsString());
			if (lineInfo.get("desc")!=null)
				lineStopSequence.setDescription(lineInfo.get("desc").getAsString());
			
			Line newLine = new Line();
			JsonObject divaInfoObj = lineInfo.getAsJsonObject("diva");
			// The diva "stateless" value is required and sets the line's identity, which is used
			// for the comparison below.
			newLine.setFromEfaID(divaInfoObj.get("stateless").getAsString());
			// A match with the requested line updates index 0 instead of adding an entry, so the
			// requested line is never listed twice.
			if (!newLine.equalsWihtouName(line)) // any other line than the requested one is appended
			{
				newLine.setLineStopSequence(lineStopSequence);
				linesArray.add( newLine);
			} else	// the requested line is always the first entry
			{
				linesArray.get(0).setLineStopSequence(lineStopSequence);
			}
		}
		// now parse items information
		ArrayList<JsonArray> linesPoints = new ArrayList<JsonArray>(); // array to store all points of the different lines
		ArrayList<JsonArray> linesPaths = new ArrayList<JsonArray>(); // array to store all paths of the different lines

		// Items are kept in response order; the two loops below take item i as belonging to
		// linesArray entry i.
		for (JsonElement JItems: jGeoObjects.getAsJsonArray("items"))
		{
			JsonObject item = JItems.getAsJsonObject();
			item = item.getAsJsonObject("item");
			JsonArray jPaths = item.getAsJsonArray("paths");
			JsonArray jPoints = item.getAsJsonArray("points");
			linesPaths.add(jPaths);
			linesPoints.add(jPoints);
		}
		// ROUTES: populates the routes for each line
		for (int i = 0; i < linesArray.size(); i++)
		{
			for (JsonElement JElement: linesPaths.get(i))
			{
				JsonObject jPath = JElement.getAsJsonObject();
				Route route = new Route();
				// Each path string becomes one Route, parsed from offset 0, and routes are added
				// in path order.
				Route.parseRoute(route, jPath.get("path").getAsString(), 0);
				linesArray.get(i).getLineStopSequence().addRoute(route);
			}
		}

		// STOPS: populates the stop sequence for each line
		for (int i = 0; i < linesArray.size(); i++)
		{
			for (JsonElement JItem: linesPoints.get(i))
			{
				Odv stop = new Odv();
				JsonObject jPoint = JItem.getAsJsonObject();
				stop.setName(jPoint.get("name").getAsString());
				jPoint = jPoint.getAsJsonObject("ref");
				stop.setID(jPoint.get("id").getAsString());
				stop.setPlatformString(jPoint.get("platform").getAsString());
				// Only the first attribute is inspected; if its name is STOP_MEANS (ignoring
				// case), its integer value is treated as a bit mask of transport modes.
				if (jPoint.getAsJsonArray("attrs").size() > 0 && "STOP_MEANS".equalsIgnoreCase(jPoint.getAsJsonArray("attrs").get(0).getAsJsonObject().get("name").getAsString()))
				{
					convertStopMeansToMots(stop, jPoint.getAsJsonArray("attrs").get(0).getAsJsonObject().get("value").getAsInt());
				}
				if (jPoint.get("zone") != null)
				{
					// Zones are separated by semicolons, so "1;2" adds the tariff zones "1" and
					// "2".
					String[] zones = jPoint.get("zone").getAsString().split(";");
					if (zones != null)
					{
						for (int j = 0; j < zones.length; j++)
						{
							stop.addTariffZone(zones[j]);
						}
					}
				}
				// Coordinates arrive as "x,y"; the first two comma-separated parts become the
				// stop's coordinates.
				String[] coords = jPoint.get("coords").getAsString().split(",");
				if (coords != null)
				{
					stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}
				linesArray.get(i).getLineStopSequence().addStop(stop);
			}
		}

		if (listener != null)
			listener.onResponseReceived(LineStopsRequest.this);
	}

	/**
	 * converts a STOP_MEANS value to its individual MOTs and adds them to odvs list of available MOTs
	 * 
	 * @param odv
	 *            the odv to modify
	 * @param stopMeans
	 *            the binary coded means of transport for the stop
	 */
	private void convertStopMeansToMots(Odv odv, int stopMeans)
	{
		// Walks the bits from the lowest while 1 << i does not exceed the mask, and adds bit index
		// i for each set bit. For example, 5 (binary 101) adds MOTs 0 and 2, while 0 or a negative
		// value adds none.
		for (int i = 0; (1 << i) <= stopMeans; ++i) // check if bit i is set
		{
			int singleMot = 1 << i;
			if ((stopMeans & singleMot) != 0)
			{
				odv.addAvailableMot(i);
			}
		}
	}

	/**
	 * Builds the URL from the currently active profile and sends it with this object as listener.
	 */
	public void start()
	{
		String urlRequest = generateUrl();
		request(urlRequest, LineStopsRequest.this);
	}
}
