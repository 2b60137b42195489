package com.ixvatro.cycleCommon.ui.dateslider.timeview;

import com.ixvatro.cycleCommon.ui.dateslider.TimeObject;

/*
 * Represents the View for one entry of time in the DateSlider
 */

public interface TimeView {
	/**
	 * Bounds of the time span this entry covers, taken from a TimeObject or another TimeView via
	 * setVals.
	 */
	public long getStartTime();
	public long getEndTime();
	public String getTimeText();

	public boolean isOutOfBounds();
	public void setOutOfBounds(boolean isOutOfBounds);	
	public void setVals(TimeObject tobj);
	public void setVals(TimeView timeView);
}
