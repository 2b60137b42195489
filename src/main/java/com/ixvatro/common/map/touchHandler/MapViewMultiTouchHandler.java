/*
 * Handles touch input for a map view. A one-finger drag pans the view by the pixel step since the
 * previous point. A two-finger move changes a live scale factor from the change in finger
 * distance. On lift, a second lift within 250 ms zooms in at that point, a fast release flings the
 * map, and a scale factor outside 0.7 to 1.3 becomes one zoom step. The touch-distance baseline,
 * scale factor, last-lift time and the base class's previous touch point are kept between events,
 * and the velocity tracker lives from ACTION_DOWN to ACTION_UP.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.ixvatro.common.map.IMapView;

public class MapViewMultiTouchHandler extends MapViewTouchHandler {
	/**
	 * Obtained on each ACTION_DOWN, fed every event, then read and recycled on ACTION_UP.
	 */
	VelocityTracker velocityTracker = null;	
	/**
	 * Pinch scale, reset to 1 on ACTION_DOWN and kept between 0.5 and 2 while pinching.
	 */
	float currentScaleFactor = 1;	
	/**
	 * Finger distance baseline in pixels, where 0 means no baseline, so the first two-finger move
	 * only records it; reset to 0 on each ACTION_UP.
	 */
	private double touchDistance;
	/**
	 * Time in milliseconds of the last ACTION_UP, compared with the next one to detect a double
	 * tap.
	 */
	private long lastTabEvent;
	

	/**
	 * Step zoom variant that fires once the distance moves more than 100 px from the baseline: for
	 * a baseline of 300 and fingers now 180 apart, 300 - 180 = 120 > 100, so it zooms out and the
	 * baseline becomes 180.
	 */
	protected void noScalingDuringZoomGesture(MotionEvent event) {

		// Coordinates are truncated to whole pixels before the distance is computed.
		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);

		double currentTouchDistance = Math.sqrt(((x1 - x2) * (x1 - x2))
				+ (((y1 - y2) * (y1 - y2))));

		if (this.touchDistance != 0) {
			if (this.touchDistance - currentTouchDistance > 100) {
				this.getMapView().zoomOut();
				this.touchDistance = currentTouchDistance;
			} else if (this.touchDistance - currentTouchDistance < -100) {
				this.getMapView().zoomIn();
				this.touchDistance = currentTouchDistance;
			}
		} else {
			this.touchDistance = currentTouchDistance;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		if (this.velocityTracker != null) {
			this.velocityTracker.addMovement(event);
		}

		IMapView mapView = this.getMapView();
		PointF prevTouch = this.getPreviousTouchPoint();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
			currentScaleFactor = 1;
		}

		// A lift less than 250 ms after the previous lift counts as a double tap and zooms in at
		// the lift point.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (System.currentTimeMillis() - lastTabEvent < 250)
				mapView.zoomInToLocation(event.getX(), event.getY());
			// (-1, -1) marks "no previous point", so the first move of the next drag only records
			// its position instead of jumping.
			this.getPreviousTouchPoint().set(-1, -1);
			mapView.setMoving(false);
			if (mapView.hasMoved())
				;
			mapView.setHasMoved(false);
			// Clearing the baseline makes the next pinch start from its own first distance.
			touchDistance = 0;
			lastTabEvent = System.currentTimeMillis();

			if (this.velocityTracker != null) {
				// Velocities are in pixels per second, capped at 1000, so the 600 threshold below
				// can be reached.
				this.velocityTracker.computeCurrentVelocity(1000, 1000);
				float xVelocity = this.velocityTracker.getXVelocity();
				float yVelocity = this.velocityTracker.getYVelocity();
				velocityTracker.recycle();
				Log.v("MapViewMultiTouchHandler", "x,y " + xVelocity + ","
						+ yVelocity);

				// Either axis alone can trigger a fling, for example x = -800 and y = 100.
				if (Math.abs(xVelocity) > 600 || Math.abs(yVelocity) > 600) {
					mapView.fling(xVelocity, yVelocity);
					Log.v("MapViewMultiTouchHandler", "FLING velocity x,y "
							+ xVelocity + "," + yVelocity);
				}

			}
			// After a pinch, a factor above 1.3 zooms in one step, below 0.7 zooms out, and in
			// between keeps the level; in each case -1 is then passed to setScaleFactor.
			if (currentScaleFactor!=1.0) {
			if (currentScaleFactor>1.3) getMapView().zoomIn();
			if (currentScaleFactor<0.7) getMapView().zoomOut(); 
				this.getMapView().setScaleFactor(-1);
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Clearing the previous point makes panning restart cleanly when one finger is left.
			if (event.getPointerCount() == 2) {
				scalingDuringZoomGesture(event);
				prevTouch.set(-1, -1);
			} else {
				this.getMapView().setHasMoved(true);
				this.getMapView().setMoving(true);
				if (prevTouch.x != -1 && prevTouch.y != -1) {

					// Previous minus current, so dragging 10 px to the right gives distanceX =
					// -10.
					double distanceX = prevTouch.x - event.getX();
					double distanceY = prevTouch.y - event.getY();
					mapView.moveViewByPixels(distanceX, distanceY);
				}

				prevTouch.set(event.getX(), event.getY());
				mapView.postInvalidate();
			}
		}
		// Always consumes the event so the rest of the gesture keeps arriving.
		return true;
	}

	/**
	 * The scale changes by 0.0025 per pixel of distance change: for a baseline of 200 and fingers
	 * now 240 apart, delta is -40, so the factor rises by 0.1, for example from 1.0 to 1.1.
	 */
	protected void scalingDuringZoomGesture(MotionEvent event) {


		int x1 = (int) event.getX(0);
		int y1 = (int) event.getY(0);
		int x2 = (int) event.getX(1);
		int y2 = (int) event.getY(1);

		double currentTouchDistance = Math.sqrt(((x1 - x2) * (x1 - x2))
				+ (((y1 - y2) * (y1 - y2))));

		if (touchDistance != 0) {

			double delta = (touchDistance - currentTouchDistance);
			// pinching in shrinks, spreading out enlarges the scale
			currentScaleFactor-=0.0025*delta;
			
			// Clamped to 0.5 to 2 so a long pinch cannot push the preview scale further.
			if (currentScaleFactor > 2)
				currentScaleFactor = 2;
			if (currentScaleFactor < 0.5)
				currentScaleFactor = 0.5f;

			this.getMapView().setScaleFactor(currentScaleFactor);
			// The baseline moves to the current distance after every change, so each change is
			// added only once.
			if (touchDistance - currentTouchDistance > 0) {
				this.touchDistance = currentTouchDistance;
			} else if (touchDistance - currentTouchDistance < 0) {
				this.touchDistance = currentTouchDistance;
			}
		} else {
			this.touchDistance = currentTouchDistance;
		}
	}
}
