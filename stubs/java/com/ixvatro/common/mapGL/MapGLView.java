/* Stand-in for the in-house OpenGL ES renderer (not available): keeps the members its callers use, draws nothing. */
package com.ixvatro.common.mapGL;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration;

public class MapGLView extends View {
	private final MapConfiguration config;
	private TileGLRenderer renderer;
	private double centerX;
	private double centerY;
	private int zoomlevel;
	private float lastX;
	private float lastY;

	public MapGLView(Context context, MapConfiguration config) {
		super(context);
		this.config = config;
	}

	public void setRenderer(TileGLRenderer renderer) {
		this.renderer = renderer;
	}

	public void setViewport(double x, double y, int zoomlevel) {
		centerX = x;
		centerY = y;
		this.zoomlevel = zoomlevel;
		postInvalidate();
	}

	public void zoomIn() {
		zoomlevel++;
		postInvalidate();
	}

	public void zoomOut() {
		zoomlevel--;
		postInvalidate();
	}

	// Dragging and the arrow keys move the viewport (a pixel is 2^-zoomlevel map units)
	private void pan(float dx, float dy) {
		double scale = Math.pow(2, -zoomlevel);
		setViewport(centerX - dx * scale, centerY + dy * scale, zoomlevel);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			pan(event.getX() - lastX, event.getY() - lastY);
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT: pan(64, 0); return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT: pan(-64, 0); return true;
		case KeyEvent.KEYCODE_DPAD_UP: pan(0, 64); return true;
		case KeyEvent.KEYCODE_DPAD_DOWN: pan(0, -64); return true;
		default: return super.onKeyDown(keyCode, event);
		}
	}
}
