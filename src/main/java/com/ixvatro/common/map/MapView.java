package com.ixvatro.common.map;

import android.content.Context;
import android.view.KeyEvent;

import com.ixvatro.common.map.layer.MapConfiguration;

/**
 * A map view that is also worked by keys: the arrow keys pan by a quarter of the view, the zoom
 * and +/- keys zoom.
 */
public class MapView extends MapSurfaceView {

	public MapView(Context context, MapConfiguration config) {
		super(context, config, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			moveViewByPixels(0, -getHeight() / 4.0);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			moveViewByPixels(0, getHeight() / 4.0);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveViewByPixels(-getWidth() / 4.0, 0);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveViewByPixels(getWidth() / 4.0, 0);
			break;
		case KeyEvent.KEYCODE_ZOOM_IN:
		case KeyEvent.KEYCODE_PLUS:
			zoomIn();
			break;
		case KeyEvent.KEYCODE_ZOOM_OUT:
		case KeyEvent.KEYCODE_MINUS:
			zoomOut();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		postInvalidate();
		return true;
	}
}
