/*
 * Builds and runs a departure-monitor HTTP GET for one Odv and turns the XML reply into a list of
 * Departure objects. generateUrl puts the query together from the active profile's EFA config, the
 * request's time and realtime settings, and a stop ID that getConvertedStopID may remap. That
 * remapping uses a table which initStopIDConversion must already have stored under the same EFA
 * key. start sends the request with this object as its own listener. onResponseReceived then
 * parses into the departures list through a DepartureResponseHandler and passes the outcome to the
 * outer listener, while onAborted retries up to three times before giving up.
 */
package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DepartureRequest extends HttpGetRequest implements IHttpListener
{
	/**
	 * Created anew for each received response and kept so abort can also stop a parse that is
	 * still running.
	 */
	private DepartureResponseHandler handler;
	/**
	 * When true, generateUrl asks for the given time as an arrival time; only the two-argument
	 * setDepartureTime changes it.
	 */
	private boolean isArrivalTime;
	
	/**
	 * Maps a stop ID to the ID sent to the server; with no table stored for the active EFA key the
	 * ID comes back unchanged. Otherwise a long ID is reduced modulo the default subnet, looked up
	 * in the table and offset by a subnet. Example: "5001234" with default subnet 5000000 becomes
	 * "1234"; if the table maps "1234" to "2345;X" and subnet X is 6000000, the result is
	 * "6002345".
	 */
	private static String getConvertedStopID(final String stopID)
	{
		String nod = null;
		String stopID2 = stopID;
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		
		final int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
		
		HashMap<String, String> stopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");
		
		if(stopIDConversion != null)
		{
			// DPA ermitteln
			if(stopID2.length() > 5 && defaultSubnet != 0 && !stopID2.startsWith("800"))
			{
				// Only IDs longer than five characters that don't start with "800" are reduced,
				// and the remainder is kept only when it is below 100000.
				int stopIDn = Integer.parseInt(stopID2);			
				int dpa = stopIDn % defaultSubnet;
								
				if(dpa < 100000)
					stopID2 = "" + dpa;
			}
					
			if(stopIDConversion != null && stopIDConversion.containsKey(stopID2))
			{
				String stopIDS = stopIDConversion.get(stopID2);
				String[] cols = stopIDS.split(";");
				
				// Table values are "newID;nod" as written by initStopIDConversion; a value of any
				// other shape leaves the ID as it is.
				if(cols.length == 2)
				{
					stopID2 = cols[0];
					nod = cols[1];
				}
			}
		
			int subnet = -1;
			
			// A positive subnet configured for the nod wins; otherwise the default subnet is used
			// when it is positive.
			if(nod != null)
			{				
				int subnet2 = -1;
				
				if(AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(nod))
					subnet2 = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(nod);
				
				if(subnet2 > 0)
					subnet = subnet2;
			}
			
			if(subnet == -1 && defaultSubnet > 0)
				subnet = defaultSubnet;
			
			// Only IDs of one to six characters get the subnet added, so IDs already in the long
			// form pass through unchanged.
			if(subnet > 0 && stopID2.length() > 0 && stopID2.length() < 7)
			{				
				int stopID2n = Integer.parseInt(stopID2);			
				stopID2n += subnet;				
				stopID2 = "" + stopID2n;
			}
		}
		
		return stopID2;
	}	
	
	
	/**
	 * Reads a stop-ID table from the stream, splitting each line on tab, comma or semicolon, and
	 * stores it as a global value for this EFA key, replacing any earlier one. Only rows with
	 * exactly four columns are used; when a net filter is configured, the first column must equal
	 * it.
	 */
	public static void initStopIDConversion(final String efaKey, final InputStream in)
	{
		HashMap<String, String> stopIDConversion = new HashMap<String, String>();
		
		final ArrayList<String> lines = TextHelper.readByLine(in);
		
		for(String line : lines)
		{					
			String[] cols = line.split("\t|,|;");
			
			if(cols.length == 4)
			{
				if(AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter == null
					|| AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter.equals(cols[0].trim()))
				{
					// Column 1 is the key and the value holds column 3 then column 2, e.g.
					// "net,123,abc,456" maps "123" to "456;abc".
					String stopIDS = cols[3].trim() + ";" + cols[2].trim();
					stopIDConversion.put(cols[1].trim(), stopIDS);
				}
			}
		}

		GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest.StopIDConversion",stopIDConversion);
	}
	
	// Attributes Instance
	private String coordOutputFormat = "WGS84[DD.ddddd]";
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	private long departureTime = 0;
	private IHttpListener listener = null;
	protected Odv odv = null;
	private int retries = 0;
	private boolean useRealtime = true;
	public String tag = "";

	public DepartureRequest(final Odv odv, final IHttpListener listener)
	{
		this.odv = odv;
		this.listener = listener;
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

	/**
	 * The departure-specific base URL is used if set, else the general one, with a slash added
	 * when missing. With departureTime 0 or below, no itdTime or itdDate is sent.
	 */
	@Override
	public String generateUrl()
	{
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = null;
		final String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_BaseUrl;

		if(baseUrl != null)
		{
			url = baseUrl;
		}
		else
		{
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}

		if (!url.endsWith("/"))
		{
			url += "/";
		}

		url += "XML_DM_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "mode=direct";
		url += "&";
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		url += "mergeDep=1";
		url += "&";
		url += "useAllStops=1";
		url += "&";
		url += "maxTimeLoop=1";
		url += "&";
		url += "canChangeMOT=0";
		url += "&";

		if (useRealtime)
		{
			url += "useRealtime=1";
			url += "&";
		}

		url += "locationServerActive=1";
		url += "&";
		url += "depType=stopEvents";
		url += "&";
		url += "includeCompleteStopSeq=1";
		url += "&";

		if (departureTime > 0)
		{
			final int time = DateTimeHelper.getTimeAsInt(departureTime);
			String timeStr = time + "";

			// Pads times to four characters, e.g. 905 becomes "0905" and 5 becomes "0005".
			while (timeStr.length() < 4)
			{
				timeStr = "0" + timeStr;
			}

			url += "itdTime=" + timeStr + "&";
			final int date = DateTimeHelper.getDateAsInt(departureTime);
			url += "itdDate=" + date + "&";
		}

		if (isArrivalTime)
		{
			url += "itdDateTimeDepArr=arr&";
		}

		// The converted ID goes on the object returned by odv.copy(), so this.odv is not passed to
		// setID here and each call converts from the ID it was given.
		final Odv odv = this.odv.copy();
		odv.setID(getConvertedStopID(odv.getID()));
		url += odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME);

		final String additional = generateAdditionalParameterString();

		if (additional != null && additional.length() > 0)
		{
			url += "&";
			url += additional;
		}

		// Fixed extra parameters from the config are appended last, after any from
		// generateAdditionalParameterString.
		final String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;

		if (permanentParameters != null)
		{
			url += "&";
			url += permanentParameters;
		}

		return url;
	}

	public String getCoordOutputFormat()
	{
		return coordOutputFormat;
	}

	public ArrayList<Departure> getDepartures()
	{
		return departures;
	}

	public long getDepartureTime()
	{
		return departureTime;
	}

	public Odv getOdv()
	{
		return odv;
	}

	public boolean isUseRealtime()
	{
		return useRealtime;
	}

	/**
	 * Retries while still active and fewer than three retries have been made, rebuilding the URL
	 * each time; retries is never reset, so the limit covers the whole life of this object.
	 */
	@Override
	public void onAborted(final HttpRequest request)
	{
		if (isActive() && this.retries < 3)
		{
			// Retry
			this.retries++;
			final String url = this.generateUrl();

			this.setActive(true);

			HttpRequest.request(url, this);
		}
		else
		{
			// When out of retries or inactive, the failed request's return code is copied before
			// the outer listener is told.
			this.setReturnCode(request.getReturnCode());

			if (listener != null)
			{
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(final HttpRequest httpRequest)
	{
		if (listener != null)
		{
			listener.onContentUpdate(this);
		}
	}

	/**
	 * Responses that arrive while the request is inactive are ignored. Parsed departures are
	 * appended to the departures list, and the listener is told only if the handler was not
	 * aborted during the parse.
	 */
	@Override
	public void onResponseReceived(final HttpRequest request)
	{
		if (isActive() == true)
		{
			handler = new DepartureResponseHandler(departures);
			handler.setLiveListener(this.getLiveListener());

			final long begin = System.currentTimeMillis();

			HttpRequest.parseXmlResponse(request.getInputStream(), handler);

			if (handler.isActive())
			{
				final long end = System.currentTimeMillis();
				Log.v("DepartureRequest", "Parsing took " + (end - begin) + "ms.");

				for (Departure dep : departures)
				{
					// Tag each departure point with the requested coordinate format
					dep.getDeparturePoint().setMapName(coordOutputFormat);
				}

				this.setReturnCode(request.getReturnCode());

				if (listener != null)
				{
					listener.onResponseReceived(this);
				}
			}
		}
	}

	public void setCoordOutputFormat(final String coordOutputFormat)
	{
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setDepartureTime(final long departureTime)
	{
		this.departureTime = departureTime;
	}
	
	public void setDepartureTime(final long calcTime, boolean isArrivalTime)
	{
		this.departureTime = calcTime;
		this.isArrivalTime = isArrivalTime;
	}

	public void setUseRealtime(final boolean useRealtime)
	{
		this.useRealtime = useRealtime;
	}

	/**
	 * Records the origin and departure settings as tracking events when a profile manager exists,
	 * then marks the request active before sending, which onResponseReceived and onAborted check.
	 */
	public void start()
	{
		final String url = generateUrl();

		if (ProfileManager.getInstance() != null)
		{
			StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);

			final String s1 = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
			StateManager.getInstance().trackEvent("DepartureRequest", "Origin", s1, 1);

			final String departureSettings = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departureSettings, 1);
		}
		
		this.setActive(true);

		HttpRequest.request(url, this);
	}
}
