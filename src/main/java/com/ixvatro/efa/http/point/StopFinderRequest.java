/*
 * Builds a stop-finder GET URL for the active profile's server and sends it. The lookup is by free
 * text, by an object's ID, or by coordinates, and the XML reply goes to StopFinderResponseHandler.
 * start() passes this object as the HTTP listener. onResponseReceived then parses the reply into
 * the shared possibleMatches list, stamps each match with coordOutputFormat and notifies the
 * caller's listener. generateUrl reads the fields on every call, so call the setters before
 * start(). An aborted request is reissued up to three times before the caller hears of the abort.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	private String coordInputFormat;
	/**
	 * Defaults to the configured map name; it is sent as coordOutputFormat and also written onto
	 * every parsed match.
	 */
	private String coordOutputFormat = AppConfig.getInstance().Map_Name; 
	private boolean onlyAssignedStops;
	private boolean snapToObject; // only makes sense for coord-based calls
	private final String text;
	private double x, y;
	private IHttpListener listener;
	private StopFinderResponseHandler handler;
	private boolean requestOnlyStops;
	/**
	 * Integer.MAX_VALUE means no limit, so no anyMaxSizeHitList parameter is sent.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;
	/**
	 * The handler clears this list at the start of each parsed document, and getPossibleMatches
	 * returns this same instance.
	 */
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private int retries = 0;
	private Odv odv; // can be used if onlyAssignedStops == true
	
	public StopFinderRequest(double x, double y, String coordInputFormat, IHttpListener listener)
	{
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;

		this.listener = listener;
	}

	public StopFinderRequest(double x, double y, String coordInputFormat, boolean snapToObject, IHttpListener listener)
	{
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.snapToObject = snapToObject;

		this.listener = listener;
	}

	public StopFinderRequest(Odv currentOdv, String coordInputFormat, boolean assignedStops, IHttpListener listener)
	{
		super(null);
		this.text = null;
		this.odv = currentOdv;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = assignedStops;

		this.listener = listener;

	}

	public StopFinderRequest(String text, IHttpListener listener)
	{
		super(null);
		this.text = text;

		this.listener = listener;
	}

	public StopFinderRequest(boolean onlyAssignedStops, double x, double y, String coordInputFormat, IHttpListener listener)
	{
		super(null);
		this.text = null;
		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;

		this.listener = listener;
	}

	@Override
	public void abort()
	{
		super.abort();
		if (handler != null) { handler.abort(); }
	}

	@Override
	public String generateUrl()
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// StopFinderRequest_BaseUrl wins over BaseUrl when set. A slash is added if missing, so
		// "base/efa" becomes "base/efa/XML_STOPFINDER_REQUEST?".
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_BaseUrl;
		if (url == null) { url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl; }
		if (!url.endsWith("/")) { url += "/"; }
		url += "XML_STOPFINDER_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		url += "locationServerActive=1&";
		url += "stateless=1&";

		// Limit the number of results to the specified number
		if (maxNumberOfResults != Integer.MAX_VALUE)
		{
			url += "anyMaxSizeHitList=" + maxNumberOfResults;
			url += "&";
		}

		if (text != null)
		{
			try
			{
				// Encodes with the profile's configured charset; if that throws, the one-argument
				// encode with the platform default is used instead.
				String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
				url += "name_sf=" + URLEncoder.encode(text, encoding);
			}
			catch (Exception e)
			{
				url += "name_sf=" + URLEncoder.encode(text);
			}
			url += "&";
			url += "type_sf=any";
			url += "&";
		}
		else if (onlyAssignedStops)
		{
			if (odv != null)
			{
				url += "name_sf=" + odv.getID();
				url += "&";
				url += "type_sf=any";
			}
			else
			{
				url += "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
				url += "&";
				url += "type_sf=coord";
				url += "&convertCoord2LocationServer=1";

			}
			url += "&";
			url += "itdLPxx_getAssignedStops=1";
			url += "&";
		}
		else
		{
			url += "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
			// With snapToObject false the value ends in "Point", e.g. "1.5:2.5:FMT:Point"; with it
			// true the value stops at the trailing colon.
			if (!snapToObject)
			{
				url += "Point";
			}
			url += "&";
			url += "type_sf=coord";
			url += "&convertCoord2LocationServer=1&";
			// Only sent if the configured server supports this parameter
			if (AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_IncludeDoNotSearchForStopsParameter)
			{
				url += "doNotSearchForStops_sf=1&";
			}
		}

		if (requestOnlyStops)
		{
			// Restrict the results to stops
			url += "&";
			url += "anyObjFilter_sf=2";
		}

		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StopFinderRequest_AdditionalParameters;
		if (permanentParameters != null)
		{
			// Appended verbatim after the last parameter, so the configured string must bring its
			// own separators.
			url += permanentParameters;
		}

		return url;
	}

	public String getCoordOutputFormat()
	{
		return coordOutputFormat;
	}

	@Override
	public IHttpListener getHttpListener()
	{
		return listener;
	}

	public int getMaxNumberOfResults()
	{
		return maxNumberOfResults;
	}

	public ArrayList<Odv> getPossibleMatches()
	{
		return possibleMatches;
	}


	@Override
	public void onAborted(HttpRequest request)
	{
		/* Retry 3 times */
		if (isActive() && retries<3)
		{
			// A retry happens only while isActive() holds and fewer than three retries were made.
			// The URL is rebuilt from the current fields, and this object stays the listener.
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		}
		else
		{
			setReturnCode(request.getReturnCode());
			if (listener != null) { listener.onAborted(this); }
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		// Only live updates coming from a StopFinderResponseHandler reach the caller, and each one
		// is reported as a content update on this request.
		if (source instanceof StopFinderResponseHandler && listener != null)
		{
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// Each response gets a new handler that writes into possibleMatches. Its listener is
		// replaced with getLiveListener(), and keeping it in the field lets abort() stop its
		// parsing.
		handler = new StopFinderResponseHandler(possibleMatches, this, this);
		handler.setListener(getLiveListener());
		try
		{
			// Parse errors are swallowed, so the map name is still stamped and the listener is
			// still notified with the matches collected before the error.
			HttpRequest.parseXmlResponse(request.getInputStream(), handler);
		}
		catch (Exception e)
		{
		}
		for(Odv matchedOdv:possibleMatches)
		{
			matchedOdv.setMapName(coordOutputFormat);
		}

		if (listener != null) { listener.onResponseReceived(this); }
	}

	public void setCoordOutputFormat(String coordOutputFormat)
	{
		this.coordOutputFormat = coordOutputFormat;
	}

	@Override
	public void setHttpListener(IHttpListener listener)
	{
		this.listener = listener;
	}

	public void setMaxNumberOfResults(int maxResults)
	{
		this.maxNumberOfResults = maxResults;
	}

	public void setRequestOnlyStops(boolean choice)
	{
		this.requestOnlyStops = choice;
	}

	public void start()
	{
		String url = generateUrl();
		HttpRequest.request(url, this);
	}


}
