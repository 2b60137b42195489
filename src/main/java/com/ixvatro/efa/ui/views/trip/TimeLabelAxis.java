package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Base for time axes: picks a readable grid interval from pixelsPerMinute and aligns the first
 * label to a round time after timeFrom.
 */
public abstract class TimeLabelAxis extends View {

    private int desiredWidth;
    private int desiredHeight;

    protected Paint textPaint;
    protected Paint nowTextPaint;

    protected boolean showTimeLabels = true;
    protected boolean showLines = true;

    protected long timeFrom;

    protected float pixelsPerMinute;

    protected int intervalMins;
    protected int intervalPixel;

    protected long firstTime;
    protected int leadingPixel;

    /**
     * Standard MeasureSpec resolution; an unknown mode returns 0.
     */
    public static int getMeasurement(int measureSpec, int preferred) {
        int result = 0;
        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch(specMode) {
            case MeasureSpec.UNSPECIFIED:
                // Return the desired size.
                result = preferred;
                break;
            case MeasureSpec.AT_MOST:
                // Return minimum of preferred and measured size.
                result = Math.min(preferred, specSize);
                break;
            case MeasureSpec.EXACTLY:
                // Must be this size.
                result = specSize;
                break;
        }
        return result;
    }


    public TimeLabelAxis(Context context) {
        super(context);
    }

    public TimeLabelAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeLabelAxis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getDesiredHeight() {
        return desiredHeight;
    }

    private int getDesiredWidth() {
        return desiredWidth;
    }

    public float getPixelsPerMinute() {
        return pixelsPerMinute;
    }

    /**
     * Subclasses call this only from the (Context, AttributeSet) constructor; views built with
     * just a Context have null paints and fail on draw.
     */
    protected void init() {
        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(32);

        nowTextPaint = new Paint();
        nowTextPaint.setColor(Color.RED);
        nowTextPaint.setTextSize(32);
    }

    public boolean isShowLines() {
        return showLines;
    }

    public boolean isShowTimeLabels() {
        return showTimeLabels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = getMeasurement(widthMeasureSpec, getDesiredWidth());
        int heightSize = getMeasurement(heightMeasureSpec, getDesiredHeight());

        // MUST call this to store the measurements
        setMeasuredDimension(widthSize, heightSize);

    }

    protected void prepareDrawingIntervals() {

        // Index 0 is never used because the loop increments before reading, so 0 minutes is never
        // chosen.
        int[] intervals = new int[]{0, 1, 2, 5, 10, 15, 20, 30, 60, 2 * 60, 3 * 60};

        /**
         * The following code shall determine an appropriate interval in order to draw the lines.
         * The following conditions must be met:
         * 1. The interval time is a multiple of 1, 2, 5, 10, 15, 20, 30, 60, 2*60, or 3*60 minutes.
         * 2. Neighbour lines must be displayed at least with a distance of 110 pixel
         */
        intervalMins = 0;
        intervalPixel = 0;
        int index = 0;
        // Picks the smallest interval at least 110 px wide, e.g. 4 px/min gives 30 min (120 px).
        // If 180 min is still under 110 px the largest interval is used.
        do {
            index++;
            intervalMins = intervals[index];
            intervalPixel = (int) (intervalMins * pixelsPerMinute);
        } while (intervalPixel < 110 && index < intervals.length - 1);


        /**
         * Now, *calculate* the first interval time.
         * Again, 3 requirements:
         * 1. It must be a multiple of 1, 2, 5, 10, 15, 20, 30, 60, 2*60, 3*60 minutes
         * 2. It is reasonable to display the line close to the interval boundary (not exactly but
         * at least 50% of the way to the next interval boundary)
         * 3. (The position of the line must be connected to the time as well.)
         */
        firstTime = timeFrom;
        // Starts half an interval after timeFrom, e.g. with 30 min at 10:07 the search begins at
        // 10:22 and stops at 10:30.
        firstTime += (intervalMins / 2) * 60000; // at least one interval/2 must be reachable to draw the line

        int timeInt = DateTimeHelper.getTimeAsInt(firstTime);
        // Steps one minute at a time until the clock value returned by getTimeAsInt is divisible
        // by the interval, so it runs at most one interval of minutes.
        while (timeInt % intervals[index] != 0) {
            // Repeat until we reach time, where time modulo interval yields 0
            firstTime += 60000L;  // Add one minute
            timeInt = DateTimeHelper.getTimeAsInt(firstTime);  // Fill in the new time
        }

        // Where does the first label start? This depends on the position of firstTime!
        int offsetMins = (int) ((firstTime - timeFrom) / 60000L);
        leadingPixel = (int) (offsetMins * pixelsPerMinute);
        // Only a negative offset is corrected, by one interval in both pixels and time so they
        // stay in step.
        if (leadingPixel < 0) {
            // Would lead to a problem when drawing!
            leadingPixel += intervalPixel;
            firstTime += intervalMins * 60000;
        }
    }

    public void setDesiredHeight(int desiredHeight) {
        this.desiredHeight = desiredHeight;
    }

    public void setDesiredWidth(int desiredWidth) {
        this.desiredWidth = desiredWidth;
    }

    public void setPixelsPerMinute(float pixelsPerMinute) {
        this.pixelsPerMinute = pixelsPerMinute;
    }

    public void setRefTime(long from) {
        this.timeFrom = from;
    }

    public void setShowLines(boolean showLines) {
        this.showLines = showLines;
    }

    public void setShowTimeLabels(boolean showTimeLabels) {
        this.showTimeLabels = showTimeLabels;
    }


}
