package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical progress line of a trip event: a lead-in from the top and a lead-out to the bottom meet
 * in a dot (larger for major events, ringed when the user is closest to it). The part of the line
 * already travelled is drawn in the fill colour; -1 means no progress known.
 */
public class ProgressIndicatorVertical extends View {

	private static final int LINE_COLOR = 0xff999999;
	private static final int FILL_COLOR = 0xff2e7d32;
	private static final int USER_COLOR = 0xffe53935;

	private boolean drawLeadIn = true;
	private boolean drawLeadOut = true;
	private boolean majorEvent = true;
	private boolean nearUser = false;
	/**
	 * Both -1 and 0 draw no fill; values over 100 are drawn as 100.
	 */
	private int percentageFilled = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressIndicatorVertical(Context context) {
		super(context);
	}

	public ProgressIndicatorVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawLeadIn(boolean drawLeadIn) {
		this.drawLeadIn = drawLeadIn;
		invalidate();
	}

	public void setDrawLeadOut(boolean drawLeadOut) {
		this.drawLeadOut = drawLeadOut;
		invalidate();
	}

	public void setMajorEvent(boolean majorEvent) {
		this.majorEvent = majorEvent;
		invalidate();
	}

	public void setNearUser(boolean nearUser) {
		this.nearUser = nearUser;
		invalidate();
	}

	public void setPercentageFilled(int percentageFilled) {
		this.percentageFilled = percentageFilled;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A sixth of the width, at least 2 px; a width of 30 gives 5.
		float lineWidth = Math.max(2f, getWidth() / 6f);
		// A 30x60 view gives a radius of 10 for a major event and 6 for a minor one.
		float radius = Math.min(getWidth(), getHeight()) / (majorEvent ? 3f : 5f);
		// Without a lead-in or lead-out the line stops at the dot's centre.
		float top = drawLeadIn ? 0 : cy;
		float bottom = drawLeadOut ? getHeight() : cy;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LINE_COLOR);
		canvas.drawRect(cx - lineWidth / 2, top, cx + lineWidth / 2, bottom, paint);
		if (percentageFilled > 0) {
			// With top 0, bottom 60 and 50%, the fill ends at 30, the dot's centre.
			float filled = top + (bottom - top) * Math.min(100, percentageFilled) / 100f;
			paint.setColor(FILL_COLOR);
			canvas.drawRect(cx - lineWidth / 2, top, cx + lineWidth / 2, filled, paint);
		}

		// The dot is filled once the fill reaches it: at 50% with both leads, at 100% with only a
		// lead-in, and above 0 without a lead-in.
		paint.setColor((drawLeadIn ? percentageFilled >= (drawLeadOut ? 50 : 100) : percentageFilled > 0) ? FILL_COLOR : LINE_COLOR);
		canvas.drawCircle(cx, cy, radius, paint);
		if (nearUser) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(lineWidth / 2);
			paint.setColor(USER_COLOR);
			// The ring lies one line width outside the dot.
			canvas.drawCircle(cx, cy, radius + lineWidth, paint);
		}
	}
}
