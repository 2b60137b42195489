/*
 * Draws a small turn diagram for one trip event: a crossroad of two grey streets, a frame, the
 * event's distance as text at the top left, and a coloured path that bends according to the
 * event's action. onDraw paints these in that order, so the distance and direction lie on top of
 * the streets. Every step shares one Paint, so each one sets the style and colour it needs before
 * drawing. setTripEvent stores the event, fits the text size to the view width and requests a
 * redraw.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

/**
 * View which holds information about trip events, such as turn left, turn right.
 * 
 */
public class TripEventView extends ImageView {
	
	/**
	 * Width in pixels of each street band; for a 200 by 200 view the horizontal band spans y 90 to
	 * 110 and the vertical band spans x 90 to 110.
	 */
	private static final int STREET_WIDTH = 20;
	
	private TripEvent tripEvent;
	Paint paint = new Paint();
	/**
	 * Drawn only once a trip event is set, so the starting text never shows.
	 */
	private String distance="500";
	int directionColor = 0xffff0000;
	/**
	 * Size found by setTripEvent and reapplied in drawDistance, because other drawing steps change
	 * the shared paint.
	 */
	private float textSize = 20f;


	public TripEventView(Context context) {
		super(context);
		init();
	}

	public TripEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TripEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * tripEvent must not be null. Starting from 25, the size drops by 1 while the view has a
	 * width, the text is wider than half the width minus 10, and the size is above 5. For a width
	 * of 100 the limit is 40, so text measuring 48 at size 25 shrinks to about 20. With a width of
	 * 0 the size stays at 25.
	 */
	public void setTripEvent(TripEvent tripEvent){
		this.tripEvent = tripEvent;
		distance = String.valueOf(tripEvent.getDistance());
		paint.setTextSize(25);
		// shrink the text until it fits into half of the view width
		while(getWidth() > 0 && paint.measureText(distance) > getWidth()/2-10 && paint.getTextSize() > 5){
			paint.setTextSize(paint.getTextSize()-1);
		}
		textSize = paint.getTextSize();
		// postInvalidate allows this method to be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	private void init(){
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setBackgroundColor(Color.TRANSPARENT);
		// Replaces the starting red with the pressed_color resource, so every constructor path
		// uses that colour for the direction path.
		directionColor = getContext().getResources().getColor(R.color.pressed_color);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawStreetCross(canvas);
		drawFrame(canvas);
		drawDistance(canvas);
		drawDirection(canvas);
	}

	private void drawDistance(Canvas canvas) {
		if(tripEvent != null){
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(textSize);
			canvas.drawText(distance, 5, (getHeight()/4), paint);
		}
	}

	private void drawFrame(Canvas canvas) {
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRect(0f, 0f, (float)getWidth(), (float)getHeight(), paint);
	}

	/**
	 * Draws one border line along the lower edge of the horizontal street and one along the right
	 * edge of the vertical street, then fills both bands in light grey.
	 */
	protected void drawStreetCross(Canvas canvas) {
		// draw street borders
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(0, getHeight()/2+STREET_WIDTH/2, 
				getWidth(), getHeight()/2+STREET_WIDTH/2, paint);
		canvas.drawLine(getWidth()/2+STREET_WIDTH/2, 0, 
				getWidth()/2+STREET_WIDTH/2, getHeight(), paint);
		
		// fill street interior
		paint.setStyle(Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setShadowLayer(0, 1, 1, Color.DKGRAY);
		Rect horizontalStreet = new Rect(0, getHeight()/2-STREET_WIDTH/2,
				getRight(), getHeight()/2+STREET_WIDTH/2);
		canvas.drawRect(horizontalStreet, paint);
		Rect verticalStreet = new Rect(getWidth()/2-STREET_WIDTH/2, 0,
				getWidth()/2+STREET_WIDTH/2, getBottom());
		canvas.drawRect(verticalStreet, paint);
	}

	/**
	 * The path runs from bottom centre up to the view centre and then to an end point chosen by
	 * the action. Left turns end at x 20 and right turns at width minus 20, with y at a quarter, a
	 * half or three quarters of the height for slight, plain or sharp turns; straight ends at top
	 * centre, y 20. For a height of 200, a slight left ends at (20, 50).
	 */
	private void drawDirection(Canvas canvas) {
		if(tripEvent != null){
			final int padding = 20;
			int x0 = getWidth()/2;
			int y0 = getBottom();
			int x1 = getWidth()/2;
			int y1 = getHeight()/2;
			int x2 = -1;
			int y2 = -1;
			
			Path path = new Path();
			path.moveTo(x0, y0);
			path.lineTo(x1, y1);
			
			Action action = tripEvent.getAction();
			if(action.equals(Action.SLIGHT_LEFT)){
				x2 = padding;
				y2 = getHeight()/4;
			} else if(action.equals(Action.LEFT)){
				x2 = padding;
				y2 = getHeight()/2;
			} else if(action.equals(Action.SHARP_LEFT)){
				x2 = padding;
				y2 = getHeight()*3/4;
			} else if(action.equals(Action.SLIGHT_RIGHT)){
				x2 = getWidth()-padding;
				y2 = getHeight()/4;
			} else if(action.equals(Action.RIGHT)){
				x2 = getWidth()-padding;
				y2 = getHeight()/2;
			} else if(action.equals(Action.SHARP_RIGHT)){
				x2 = getWidth()-padding;
				y2 = getHeight()*3/4;
			} else if(action.equals(Action.STRAIGHT)){
				x2 = getWidth()/2;
				y2 = padding+0;
			}
			path.lineTo(x2,y2);

			paint.setStrokeWidth(10);
			paint.setStyle(Style.STROKE);
			paint.setColor(directionColor);
			paint.setShadowLayer(0.5f, 1, 1, Color.DKGRAY);
			// Any other action leaves both end coordinates at -1, so nothing is drawn.
			if(x2>-1&&y2>-1)
				canvas.drawPath(path, paint);
		}
	}
}
