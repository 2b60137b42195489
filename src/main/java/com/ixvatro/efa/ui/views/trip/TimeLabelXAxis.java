/*
 * Draws a horizontal time axis: a white background, vertical tick lines with centered time labels
 * at the interval chosen by prepareDrawingIntervals, then a red marker for the current time. Each
 * x position is minutes after the reference time multiplied by pixelsPerMinute.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.ixvatro.common.util.DateTimeHelper;

/**
 * Implements a horizontal time axis
 */
public class TimeLabelXAxis extends TimeLabelAxis {

    /**
     * Unlike the AttributeSet constructor, this one does not call init, so the paints stay unset
     * until init is called.
     */
    public TimeLabelXAxis(Context context) {
        super(context);
    }

    public TimeLabelXAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.WHITE);

        // Begin with time
        prepareDrawingIntervals();

        // Fits as many ticks as whole intervals fit in the width: at 600 px and 30 min at 4 px/min
        // (120 px), that gives 5. The intervalPixel guard avoids dividing by zero when the scale
        // is 0.
        int count = intervalPixel > 0 ? (int) (this.getWidth() / (intervalMins * pixelsPerMinute)) : 0;

        for (int index = 0; index < count; index++) {

            int x = leadingPixel + index * intervalPixel;

            long time = firstTime + index * intervalMins * 60000;

            // Draw time text
            if (showTimeLabels) {
                String s = DateTimeHelper.getTimeString(time, null);
                // Shifts left by half the text width so the label is centered on its tick.
                int correction = (int) textPaint.measureText(s) / 2;
                canvas.drawText(s, x - correction, 32, textPaint);
            }

            if (showLines) {
                // Draw line
                canvas.drawLine(x, 20, x, this.getHeight(), textPaint);
            }
        }

        // Now-information
        long now = DateTimeHelper.now();
        // Whole minutes since the reference time; a now before timeFrom gives a negative x outside
        // the view.
        int diffFromBegin = (int) ((now - timeFrom) / 60000L);
        int x = (int) (diffFromBegin * pixelsPerMinute);

        if (showTimeLabels) {
            String s = DateTimeHelper.getTimeString(now, null);
            // The full width is subtracted, so the now label ends at the marker line instead of
            // being centered on it.
            int correction = (int) textPaint.measureText(s);
            canvas.drawText(s, x - correction, 32, nowTextPaint);
        }

        if (showLines) {
            // Draw line
            canvas.drawLine(x, 36, x, this.getHeight(), nowTextPaint);
        }
    }

}
