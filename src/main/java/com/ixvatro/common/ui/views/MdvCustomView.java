package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view that highlights its background while being touched.
 */
public abstract class MdvCustomView extends View {

	private boolean defaultAndroidTouchBehaviour = false;
	private final int backgroundColorWhileBeingTouched = 0x44888888;
	private boolean isTouched;
	
	public MdvCustomView(Context context) {
		super(context);
	}

	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MdvCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Draws a line on a canvas while checking if we are still inside drawing bounds.
	 * @param canvas - if null: simulate drawing for size calculations
	 * @param text - text to be drawn
	 * @param paint - paint to draw text with
	 * @param xFrom - start x position
	 * @param yFrom - y position of baseline
	 * @param maxWidth - maximum width we may draw to
	 * @return true if drawing succeeded, false if we left the bounds
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int xFrom, int yFrom, int maxWidth) {
		return this.drawLine(canvas, text, paint, xFrom, yFrom, maxWidth, false);
	}
	
	/**
	 * Draws a line on a canvas while checking if we are still inside drawing bounds.
	 * @param canvas - if null: simulate drawing for size calculations
	 * @param text - text to be drawn
	 * @param paint - paint to draw text with
	 * @param xFrom - start x position
	 * @param yFrom - y position of baseline
	 * @param maxWidth - maximum width we may draw to
	 * @param forceDrawing - draw even if the text exceeds the bounds
	 * @return true if drawing succeeded, false if we left the bounds
	 */
	protected boolean drawLine(Canvas canvas, String text, Paint paint, int xFrom, int yFrom, int maxWidth, boolean forceDrawing) {
		final int textWidth = (int) paint.measureText(text);
		
		// A text that fits exactly up to maxWidth still counts as inside the bounds.
		if(forceDrawing || xFrom + textWidth <= maxWidth) {
			// With a null canvas nothing is drawn but the fit result is still returned, so callers
			// can measure layouts with the same call.
			if(null != canvas) {
				canvas.drawText(text, xFrom, yFrom, paint);
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	public boolean isDefaultAndroidTouchBehaviour() {
		return defaultAndroidTouchBehaviour;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(isTouched) {
			// change background
			canvas.drawColor(backgroundColorWhileBeingTouched);			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnVal = true;
		// In default mode the superclass decides whether the event is consumed; otherwise every
		// event is consumed so the view keeps receiving MOVE and UP.
		if(defaultAndroidTouchBehaviour) {
			returnVal = super.onTouchEvent(event);
		} else {
			// Only DOWN and MOVE keep the highlight; UP, CANCEL and any other action clear it.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) { 
				isTouched = true;				
			} else {
				isTouched = false;
			}
			
			postInvalidate();
			// The superclass still sees the event so click handling keeps working, but its return
			// value is ignored.
			super.onTouchEvent(event);
		}
		
		return returnVal;
	}
	
	public void setDefaultAndroidTouchBehaviour(boolean defaultAndroidTouchBehaviour) {
		this.defaultAndroidTouchBehaviour = defaultAndroidTouchBehaviour;
	}
}
