package com.ixvatro.common.http;

/**
 * Base of the requests that fetch their generated URL with GET.
 */
public class HttpGetRequest extends HttpRequest {

	public HttpGetRequest() {
	}

	public HttpGetRequest(IHttpListener listener) {
		super(null, listener);
	}

	public HttpGetRequest(String url, IHttpListener listener) {
		super(url, listener);
	}
}
