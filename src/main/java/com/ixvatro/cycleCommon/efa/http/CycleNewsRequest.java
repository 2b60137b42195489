/*
 * Fetches a JSON array of news items over HTTP and turns each element into a News object before
 * notifying the listener given at construction. start() builds the URL from the configured news
 * base URL and sends the request with this object as its own listener, so the response and abort
 * callbacks below run here first. An abort is retried while the request is still active and fewer
 * than three retries were made. After that, or when the response can't be processed, the outer
 * listener gets onAborted with the copied return code.
 */
package com.ixvatro.cycleCommon.efa.http;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.model.News;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class CycleNewsRequest extends HttpGetRequest implements IHttpListener
{
	private IHttpListener listener;
	/**
	 * Holds the array parsed from the last response and is reset to null when processing fails.
	 */
	private ArrayNode rootNode = null;
	ObjectMapper mapper = new ObjectMapper();
	private int retries;
	private List<News> news = new ArrayList<News>();

	public CycleNewsRequest(IHttpListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// retries counts re-sends, so at most three extra attempts (four in total) are made before
		// the abort is passed on.
		if (this.isActive()&& retries < 3)
		{
			retries += 1;
			String url = generateUrl();
			this.setActive(true);
			HttpRequest.request(url, this);
		}
		else
		{
			this.setReturnCode(request.getReturnCode());
			if (listener!=null)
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
			rootNode = mapper.readValue(request.getInputStream(),
					ArrayNode.class);
			// Each array element is turned back into its JSON text and handed to the News
			// constructor; items are appended to the existing list, so it gathers the results of
			// every response this instance handles.
			for (int i = 0; i < rootNode.size(); i++)
			{
				String jsonNews = rootNode.get(i).toString();
				News n = new News(jsonNews);
				getNews().add(n);
			}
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

	@Override
	public String generateUrl()
	{
		return AppConfig.getInstance().News_BaseUrl;
	}

	public List<News> getNews()
	{
		return news;
	}

	public void setNews(List<News> news)
	{
		this.news = news;
	}

	public void start()
	{
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, this);
	}

}
