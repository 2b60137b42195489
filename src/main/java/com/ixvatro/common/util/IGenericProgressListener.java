package com.ixvatro.common.util;

/**
 * Listener for a long running operation: start, progress and end.
 */
public interface IGenericProgressListener {

	public void onStarted();

	public void onProgress(long progress, long total);

	public void onFinished(boolean successful, String errorMsg);
}
