/*
 * Builds and sends a coordinate lookup GET request that asks the active profile's server for
 * objects near an Odv's coordinates, and relays the parsed results to a caller's listener. The
 * addFilter and addHierarchy methods each add one numbered group of query parameters. start()
 * builds the URL once, marks the request active and sends it with this object as the HTTP
 * listener. When the reply arrives, onResponseReceived parses it into foundMatches through a
 * CoordResponseHandler and then notifies the caller. Filters, the maximum and the output format
 * must therefore be set before start().
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	public static final String TYPE_POI_POINT = "POI_POINT";
	public static final String TYPE_STOP = "STOP";
	public static final String TYPE_GIS_POINT = "GIS_POINT";
	public static final String TYPE_GIS_AREA = "GIS_AREA";
	public static final String TYPE_ENTRANCE = "ENTRANCE";
	public static final String TYPE_POI_AREA = "POI_AREA";
	public static final String TYPE_STREETNAME = "STREETNAME";
	public static final String TYPE_BUS_POINT = "BUS_POINT";
	public static final String TYPE_STREET = "STREET";
	public static final String TYPE_ANY_STOP = "ANY_STOP";
	public static final String TYPE_ANY_POI = "ANY_POI";
	public static final String TYPE_CALL_A_BIKE = "CALL_A_BIKE";

	/**
	 * CoordResponseHandler clears this list when a document starts and appends each parsed match
	 * to it; getFoundMatches returns this same list, not a copy.
	 */
	private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
	private final IHttpListener listener;
	/**
	 * Sent as the max parameter, so a change only affects URLs built after it.
	 */
	private int maxObjectNum = 50;
	private final int radius;
	private final Context context;

	private final Odv odv;
	/**
	 * Shared index for all parameter groups; the first group gets suffix 1.
	 */
	private int numberOfFilters;
	private CoordResponseHandler handler;
	private String coordOutputFormat;

	public CoordRequest(Odv odv, int radius, IHttpListener listener, Context context)
	{
		super(null);
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		this.context = context;

		// The map starts empty; the filter methods fill it and generateUrl serializes it.
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		setAdditionalParameters(additionalParameters);
	}

	@Override
	public void abort()
	{
		super.abort();


		if (handler != null)
		{
			handler.abort();
		}
	}

	public void addFilter(String type)
	{
		// For example, after two calls the map holds type_1, radius_1, type_2 and radius_2, and
		// both radii are the constructor's radius.
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
	}

	public void addFilter(String type, String drawClasses)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, drawClasses);
	}

	public void addFilter(String type, String drawClasses, String excludedLayers)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, drawClasses);

		// exclLayers is left out entirely when the value is null or empty.
		if (excludedLayers != null && excludedLayers.length() > 0)
		{
			getAdditionalParameters().put("exclLayers_" + numberOfFilters, excludedLayers);
		}
	}

	public void addHierarchy(String type, String poiHierarchies)
	{
		// Uses the same counter as the filters, so filters and hierarchies share one numbering.
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, String.valueOf(radius));
		getAdditionalParameters().put("inclPOIH_" + numberOfFilters, poiHierarchies);
	}

	@Override
	public String generateUrl()
	{
		// Settings come from the active profile's config, and CoordRequest_BaseUrl takes
		// precedence over BaseUrl.
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;

		if (url == null)
		{
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}

		if (!url.endsWith("/"))
		{
			url = url + "/";
		}

		url = url + "XML_COORD_REQUEST?";

		url = url + "language=";
		url = url + I18n.usedLanguage;
		url = url + "&";
		// Sends x:y:map: with each colon encoded as %3A; for example, x 100, y 200 and map M give
		// coord=100%3A200%3AM%3A.
		url = url + "coord=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + odv.getMapName() + "%3A";
		url = url + "&coordListOutputFormat=STRING&max=" + maxObjectNum + "&inclFilter=1";

		if (coordOutputFormat != null)
		{
			url = url + "&coordOutputFormat=" + coordOutputFormat;
		}

		String additional = generateAdditionalParameterString();

		if (additional != null && additional.length() > 0)
		{
			url = url + "&" + additional;
		}

		// Profile-level extra parameters go last, and a separating & is added only if they lack
		// one.
		String params = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_AdditionalParameters;

		if (params != null)
		{
			if (!params.startsWith("&"))
			{
				url = url + "&";
			}

			url = url + params;
		}

		return url;
	}

	public synchronized ArrayList<Odv> getFoundMatches()
	{
		return foundMatches;
	}

	public int getMaxObjectNum()
	{
		return maxObjectNum;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
	}

	@Override
	public void onContentUpdate(HttpRequest data)
	{
	}

	@Override
	public void onContentUpdate(Object source, Object data)
	{
		// Only updates whose source is a CoordResponseHandler are forwarded; the caller receives
		// this request and reads the matches through getFoundMatches.
		if (source instanceof CoordResponseHandler)
		{
			if (this.listener != null)
			{
				this.listener.onContentUpdate(this);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// A reply that arrives after the request stopped being active is ignored.
		if (isActive())
		{

			// A new handler is made for each response and kept in a field, so abort() can stop
			// parsing midway.
			handler = new CoordResponseHandler(foundMatches, this, context);
			handler.setLiveListener(getLiveListener());

			try
			{
				// Parse errors are printed and swallowed, so the listener is still notified with
				// whatever matches were added before the failure.
				HttpRequest.parseXmlResponse(request.getInputStream(), handler);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// The caller is not notified if the handler was aborted during parsing.
			if (handler.isActive() && this.listener != null)
			{
				this.listener.onResponseReceived(this);
			}
		}
	}

	public void setMaxObjectNum(int maxObjectNum)
	{
		this.maxObjectNum = maxObjectNum;
	}

	public void start()
	{
		String url = generateUrl();

		// The request is marked active before sending, so that onResponseReceived accepts the
		// reply.
		setActive(true);

		HttpRequest.request(url, this);
	}

	public void setCoordOutputFormat(String coordOutputFormat)
	{
		this.coordOutputFormat = coordOutputFormat;
	}
}
