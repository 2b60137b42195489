/*
 * Fetches the elevation profile of one cycle path. start() builds the request URL from the active
 * EFA configuration and sends a GET request, with this object as its listener. The XML reply is
 * parsed into the ElevationData held here. The return code is then copied, and the outer listener
 * is told, with this request rather than the inner one as the argument.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Asks the EFA for the elevation profile of an official cycle path:
 * &lt;base&gt;/XML_ELEVATION_REQUEST?cyclePathID=&lt;id&gt;; the reply is read by
 * ElevationRequestResponseHandler.
 */
public class ElevationRequest extends HttpGetRequest implements IHttpListener {

	private final IHttpListener listener;
	private final String cyclePathId;
	private final ElevationData elevationData = new ElevationData();

	public ElevationRequest(IHttpListener listener, String cyclePathId) {
		super(null);
		this.listener = listener;
		this.cyclePathId = cyclePathId;
	}

	@Override
	public String generateUrl() {
		// The configuration is looked up on every call, so the URL follows whichever EFA profile
		// is active at that moment.
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		// A dedicated elevation base URL wins; without one the general EFA base is used.
		String url = efa.ElevationRequest_BaseUrl != null ? efa.ElevationRequest_BaseUrl : efa.BaseUrl;
		// For a base ending in ".../efa" and id 42 the result is
		// ".../efa/XML_ELEVATION_REQUEST?cyclePathID=42", plus "&" and any configured extra
		// parameters.
		if (!url.endsWith("/"))
			url += "/";
		url += "XML_ELEVATION_REQUEST?cyclePathID=" + cyclePathId;
		if (efa.ElevationRequest_AdditionalParameters != null)
			url += "&" + efa.ElevationRequest_AdditionalParameters;
		return url;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	public void start() {
		HttpRequest.request(generateUrl(), this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Parsing comes before the listener call, so getElevationData() is already filled when the
		// listener runs; on abort it stays empty.
		byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(response, new ElevationRequestResponseHandler(elevationData));
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onResponseReceived(this);
	}

	@Override
	public void onAborted(HttpRequest request) {
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
