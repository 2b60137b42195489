package com.ixvatro.common.http;

/**
 * An IHttpListener that is also told about each retry of a failed transfer.
 */
public interface IHttpStateListener extends IHttpListener {

	void onRetry(HttpRequest request, int retryCount, int curTime);
}
