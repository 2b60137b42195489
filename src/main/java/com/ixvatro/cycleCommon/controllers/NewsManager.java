/*
 * Fetches news with a CycleNewsRequest, keeps the valid items as JSON in the profile's shared
 * preferences under indexed keys, and reports the end of each request to the progress listener:
 * true once a response was handled, false when aborted. getNews later reads back the first valid
 * stored item.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.SharedPreferences;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.efa.http.CycleNewsRequest;
import com.ixvatro.cycleCommon.model.News;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.List;

public class NewsManager implements IHttpListener {

	private final static int MAX_NEWS = 3;

	IGenericProgressListener progressListener;

	public News getNews() {
		final SharedPreferences prefs = ProfileManager.getInstance().getEfaPreferences();
		// Only indexes 0 to 2 are checked, in order; an entry whose JSON is not valid is skipped,
		// and null is returned if none qualifies.
		for (int i=0; i<MAX_NEWS; i++)	{
			if (prefs.contains(generateKey(i)))	{
				String json = prefs.getString(generateKey(i), "");
	    		News news = new News(json);
	    		if (news.isValid())
					return news;
			}
		}
		return null;
	}

	public void requestNews() {
		CycleNewsRequest newsRequest = new CycleNewsRequest(this);
		newsRequest.start();		
	}

	public NewsManager(IGenericProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void onAborted(HttpRequest request) {
		progressListener.onFinished(false, null);

	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// suppress
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof CycleNewsRequest) {
			List<News> news = ((CycleNewsRequest) request).getNews();
			// now store the news permanently
    		SharedPreferences prefs = ProfileManager.getInstance().getEfaPreferences();

			// clear old news
    		for (int i=0; i<MAX_NEWS; i++)
    			if (prefs.contains(generateKey(i)))
    				prefs.edit().remove(generateKey(i)).commit();

			// add valid news
    		for (int i=0; i<news.size(); i++)	{
    			// Each item keeps its list index as its key, so an invalid item leaves a gap:
    			// items 0 and 2 stored with key 1 absent.
    			News n = news.get(i);
    			if (n.isValid())
    				prefs.edit().putString(generateKey(i), n.getJson()).commit();
    		}
		}
		// Called after any response, also when the request is not a CycleNewsRequest.
		progressListener.onFinished(true, null);

	}

	/**
	 * Index 1 gives "NewsManager.News1"; storing and reading both build keys here, so they stay in
	 * step.
	 */
	private String generateKey(int index) {
		return "NewsManager.News"+index;
	}

}
