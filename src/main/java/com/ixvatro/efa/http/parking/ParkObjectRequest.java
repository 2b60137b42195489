/*
 * Looks up the details of one parking object by its ID on the active EFA profile's XML
 * parking-object endpoint. ParkObjectResponseHandler parses the reply and writes straight into the
 * Odv given to the constructor. start marks the request active, builds the URL and sends it with
 * this object as listener. abort stops both the request and any running handler. The outer
 * listener learns of a response only if both the request and its handler are still active after
 * parsing.
 */
package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;

public class ParkObjectRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	private ParkObjectResponseHandler handler;
	private Odv parkingObject = null;
	private final IHttpListener listener;

	public ParkObjectRequest(Odv parkingObject, IHttpListener l)
	{
		super(null);
		this.parkingObject = parkingObject;
		listener = l;

		// Starts with an empty additional-parameter map, so generateAdditionalParameterString
		// yields nothing until entries are put into it.
		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		this.setAdditionalParameters(additionalParameters);
	}

	@Override
	public void abort()
	{
		// Turns the handler's SAX callbacks into no-ops, so a parse already running stops writing
		// into the parking object.
		super.abort();
		if (handler != null)
			handler.abort();
	}

	@Override
	public String generateUrl()
	{
		String url = "";
		String efaConfigKey = ProfileManager.getInstance().getActiveEfaKey(); // saving in a local variable to ensure same is used during function execution

		// Shares the coordinate request's base URL setting and falls back to the general BaseUrl.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).CoordRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).BaseUrl;
		url = baseUrl;
		if (!url.endsWith("/"))
			url += "/";
		url += "XML_PARKOBJECT_REQUEST?";

		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		// The parking object must be set; its ID is sent as paID.
		url += "paID=" + parkingObject.getID();

		String additional = generateAdditionalParameterString();
		if (additional != null && additional.length() > 0)
			url += "&" + additional;

		String ParkingObjectRequest_AdditionalParameters = AppConfig.getInstance().EfaConfigs.get(efaConfigKey).ParkingObjectRequest_AdditionalParameters;
		if (ParkingObjectRequest_AdditionalParameters != null)
		{
			// The configured suffix is joined with "&" unless it already begins with one.
			if (!ParkingObjectRequest_AdditionalParameters.startsWith("&"))
				url += "&";
			url += ParkingObjectRequest_AdditionalParameters;
		}

		return url;
	}

	public Odv getParkingObject()
	{
		return parkingObject;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// no code at this point
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
		// no code at this point
	}

	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		// Only updates whose source is a CoordResponseHandler are forwarded; any other source,
		// including null, is ignored.
		if (source instanceof CoordResponseHandler)
		{
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (this.isActive())
		{
			// A new handler is made for each response; it shares the parking object, reports to
			// this request and gets the same live listener.
			handler = new ParkObjectResponseHandler(parkingObject, this);
			handler.setLiveListener(getLiveListener());

			try
			{ // read XML stream into handler
				parseXmlResponse(request.getInputStream(), handler);
			} catch (Exception ex)
			{
				// A parse error is only printed, so the listener may still be notified with a
				// partly filled object if the handler is still active.
				ex.printStackTrace();

			}
			// An abort during parsing leaves the handler inactive, which suppresses the
			// notification.
			if (handler.isActive())
			{
				if (listener != null)
					listener.onResponseReceived(this);
			}
		}

	}

	public void start()
	{
		String urlRequest = generateUrl();
		setActive(true);
		request(urlRequest, this);
	}

}
