package com.ixvatro.common.http;

/**
 * Base of the requests that send a body with POST.
 */
public class HttpPostRequest extends HttpRequest {

	public HttpPostRequest() {
	}

	/** Starts a POST of data to url on a worker thread; the listener gets the finished transfer. */
	public static HttpRequest request(String url, byte[] data, IHttpListener listener) {
		return start(new HttpRequest(url, listener), data);
	}
}
