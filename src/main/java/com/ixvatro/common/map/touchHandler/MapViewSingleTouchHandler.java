/*
 * Single-pointer touch handling for a map view: drags pan the view by the pixel step since the
 * previous point and flag every layer as moving, and a lift ends the drag. A lift within 250 ms of
 * the previous lift zooms in at that point.
 */
package com.ixvatro.common.map.touchHandler;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ixvatro.common.map.IMapView;
import com.ixvatro.common.map.layer.ILayer;

public class MapViewSingleTouchHandler extends MapViewTouchHandler {
	/**
	 * Time of the last ACTION_UP, used for the 250 ms double-tap check.
	 */
	private long lastTabEvent;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		IMapView mapView = this.getMapView();
		PointF prevTouch = this.getPreviousTouchPoint();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mapView.setHasMoved(false);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (System.currentTimeMillis()- lastTabEvent < 250) mapView.zoomInToLocation(event.getX(), event.getY());			
			// (-1, -1) means no previous point, so the next drag starts without a jump.
			this.getPreviousTouchPoint().set(-1, -1);
			// Layers are flagged per layer here, not through the map view.
			for (ILayer layer : mapView.getLayers()) 
				layer.setMoving(false);
			if (mapView.hasMoved()) ;
			mapView.setHasMoved(false);
			lastTabEvent=System.currentTimeMillis();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.getMapView().setHasMoved(true);
			for (ILayer layer : mapView.getLayers()) 
				layer.setMoving(true);
			// The first move after a reset only records the point, so the view moves from the
			// second move on.
			if (prevTouch.x != -1 && prevTouch.y != -1) {
				double distanceX = prevTouch.x - event.getX();
				double distanceY = prevTouch.y - event.getY();
				mapView.moveViewByPixels(distanceX, distanceY);
			}
			prevTouch.set(event.getX(), event.getY());
			mapView.postInvalidate();
		}
		
		return true;
	}
}
