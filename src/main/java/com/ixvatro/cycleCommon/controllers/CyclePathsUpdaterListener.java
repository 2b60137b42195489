/*
 * Callbacks through which the updater reports state changes and download progress.
 */
package com.ixvatro.cycleCommon.controllers;

public interface CyclePathsUpdaterListener
{
	void onStateChanged(int newState);

	void onProgress(long progress, long total);
	
	

}
