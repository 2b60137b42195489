package com.ixvatro.common.http;

/**
 * Told about partial results while a response is still being parsed.
 */
public interface LiveUpdateListener {

	void onContentUpdate(Object source, Object newContent);
}
