/*
 * Downloads one cycle path, or with id "-1" all of them, as JSON and turns it into a CyclePath for
 * the listener. start() marks the request active and sends it with this object as its own
 * listener; an abort is retried while the request is still active and fewer than three retries
 * were made. A successful parse reaches the outer listener through onResponseReceived, while a
 * null parse or any exception ends in onAborted with the copied return code. parseJsonResponse,
 * rootNode, id and cyclePath are protected so a subclass can change the URL and the parsing.
 */
package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.CyclePath;

import java.net.SocketException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class CyclePathRequest extends HttpGetRequest implements IHttpListener
{
	private IHttpListener listener;
	protected String id = "-1";
	protected CyclePath cyclePath;
	private String extension = "json";
	private int retries = 0;

	protected JsonNode rootNode = null;
	ObjectMapper mapper = new ObjectMapper();

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            The listener
	 * @param cyclePathId
	 *            The id of the cycle path. If set to -1 all CyclePaths are
	 *            received.
	 */
	public CyclePathRequest(IHttpListener listener, String cyclePathId)
	{
		this.listener = listener;
		this.id = cyclePathId;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		if (this.isActive() && retries < 3)
		{
			retries += 1;
			String url = generateUrl();
			this.setActive(true);
			HttpRequest.request(url, this);
		}
		else
		{
			this.setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		try
		{
			rootNode = mapper
					.readValue(request.getInputStream(), JsonNode.class);
			// Nothing parsed is handled like a failed request rather than passed to the parser.
			if (rootNode == null)
			{
				this.setReturnCode(request.getReturnCode());
				listener.onAborted(this);
				return;
			}

			// Parsing runs before the listener is called, so getCyclePath() already returns the
			// result inside its onResponseReceived; exceptions thrown here land in the catch
			// blocks below.
			parseJsonResponse();

			listener.onResponseReceived(this);
		}
		catch (SocketException e)
		{
			rootNode = null;
			MDVLogger.e("CyclePathRequest", "Processing failed of url: "
					+ request.getBaseUrl(), e);
			this.setReturnCode(request.getReturnCode());
			listener.onAborted(this);
		}
		catch (Exception e)
		{
			rootNode = null;
			MDVLogger.e("CyclePathRequest", "Processing failed of url: "
					+ request.getBaseUrl(), e);
			this.setReturnCode(request.getReturnCode());
			listener.onAborted(this);
		}
	}

	protected void parseJsonResponse()
	{
		cyclePath = CyclePathJSONHelper.fromJSON(rootNode);
	}

	@Override
	public String generateUrl()
	{

		StringBuffer sb = new StringBuffer();
		String baseUrl = AppConfig.getInstance().CyclePaths_BaseUrl;

		// A slash is added only when missing: base "paths" with id "42" gives "paths/42.json", and
		// id "-1" gives just "paths/".
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";

		sb.append(baseUrl);

		if (!id.equals("-1"))
			sb.append(id).append(".").append(extension);

		return sb.toString();

	}

	public void start()
	{
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, this);
	}

	public CyclePath getCyclePath()
	{
		return cyclePath;
	}

}
