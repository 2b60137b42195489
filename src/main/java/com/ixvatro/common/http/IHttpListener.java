package com.ixvatro.common.http;

/**
 * Receives the outcome of an HttpRequest. The calls come on the request's worker thread.
 */
public interface IHttpListener {

	void onResponseReceived(HttpRequest request);

	void onContentUpdate(HttpRequest request);

	/** The request failed (no connection, HTTP error status) after all retries. */
	void onAborted(HttpRequest request);
}
