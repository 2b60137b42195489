/*
 * Draws a vertical time axis: a white background, horizontal lines with left-aligned time labels
 * at the interval chosen by prepareDrawingIntervals, then a red current-time line. Each y position
 * is minutes after the reference time multiplied by pixelsPerMinute, and each line starts just
 * right of its label.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Implements a vertical time axis
 */
public class TimeLabelYAxis extends TimeLabelAxis {

    /**
     * Does not call init, so the paints stay unset until init is called.
     */
    public TimeLabelYAxis(Context context) {
        super(context);
    }

    public TimeLabelYAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.WHITE);

        prepareDrawingIntervals();

        // Tick count is the number of whole intervals in the height; for example, 480 px at 120 px
        // per interval gives 4.
        int count = intervalPixel > 0 ? (int) (this.getHeight() / (intervalMins * pixelsPerMinute)) : 0;

        for (int index = 0; index < count; index++) {

            int y = leadingPixel + index * intervalPixel;

            long time = firstTime + index * intervalMins * 60000;

            int rightBound = 0;

            // Draw time text
            if (showTimeLabels) {
                String s = DateTimeHelper.getTimeString(time, null);
                // The baseline sits 8 px below the line so the 32 px text lines up roughly with
                // its line.
                canvas.drawText(s, 0, y + 8, textPaint);
                rightBound = (int) textPaint.measureText(s);
            }

            if (showLines) {
                // Draw line
                canvas.drawLine(10 + rightBound, y, this.getWidth(), y, textPaint);
            }
        }

        // Now-information
        long now = DateTimeHelper.now();
        int diffFromBegin = (int) ((now - timeFrom) / 60000L);
        // With a 30-minute interval, the marker appears only from 16 minutes after the start,
        // because diff must exceed 15.
        if (diffFromBegin > intervalMins / 2) {
            // Only draw now-information when it is more than half an interval after the starting time
            int y = (int) (diffFromBegin * pixelsPerMinute);

            int rightBound = 0;

            if (showTimeLabels) {
                String s = DateTimeHelper.getTimeString(now, null);
                canvas.drawText(s, 0, y + 8, nowTextPaint);
                // Both paints use text size 32, so measuring with textPaint gives the same width
                // as nowTextPaint.
                rightBound = (int) textPaint.measureText(s);
            }

            if (showLines) {
                // Draw line
                canvas.drawLine(10 + rightBound, y, this.getWidth(), y, nowTextPaint);
            }
        }
    }
}
