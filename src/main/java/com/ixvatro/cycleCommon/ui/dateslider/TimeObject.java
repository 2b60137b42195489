package com.ixvatro.cycleCommon.ui.dateslider;

/*
Holds the values represented by one entry in the DateSlider
 */

public class TimeObject {
    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    /**
     * The start and end times are stored as given; the constructor applies no check that start
     * precedes end.
     */
    public TimeObject(CharSequence timeText, long timeStart, long timeEnd) {
        this.text = timeText;
        this.startTime = timeStart;
        this.endTime = timeEnd;
    }

}
