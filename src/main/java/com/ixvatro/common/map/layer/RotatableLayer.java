package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;

import com.ixvatro.common.map.MapSurfaceView;

/**
 * A layer drawn by a MapSurfaceView. The view sets the viewport before each drawLayer call and
 * rotates the canvas around the rotation center when the map is rotated, so layers draw in the
 * unrotated screen coordinates of MapSurfaceView.toScreenX/Y.
 */
public abstract class RotatableLayer implements ILayer {

	protected Context context;
	protected MapConfiguration mapConfig;
	protected MapSurfaceView mapView;
	protected int zoomlevel;
	private boolean visible = true;
	private boolean moving = false;
	private int width;
	private int height;
	private float rotationCenterX;
	private float rotationCenterY;

	public RotatableLayer(Context context, MapConfiguration mapConfig) {
		this.context = context;
		this.mapConfig = mapConfig;
	}

	/** draws the layer's content */
	public abstract void drawLayer(Canvas canvas);

	/**
	 * Called by the map view: takes over its viewport and draws the layer, rotated with the map
	 * if the layer rotates.
	 */
	public void draw(Canvas canvas, MapSurfaceView view) {
		this.mapView = view;
		this.zoomlevel = view.getZoomlevel();
		// The size is taken from the view on every draw, even for hidden layers, so
		// getWidth()/getHeight() match the view when the layer is shown again.
		if (width != view.getWidth() || height != view.getHeight())
			setSize(view.getWidth(), view.getHeight());
		// mapView and zoomlevel are still updated for a hidden layer; only the drawing is skipped.
		if (!visible)
			return;
		// The save/restore pair keeps this layer's rotation and scale from carrying over to the
		// next layer drawn on the same canvas.
		canvas.save();
		if (isRotatable()) {
			// The canvas turns against the map's rotation around the point given to
			// setRotationCenter; until that is called the center is (0, 0), the top left corner.
			if (view.isMapRotationEnabled())
				canvas.rotate(-view.getRotation(), rotationCenterX, rotationCenterY);
			// Scaling is about the screen center, e.g. s = 2 doubles everything away from
			// (width/2, height/2); a factor of exactly 1 skips the call.
			float s = view.getScaleFactor();
			if (s != 1f)
				canvas.scale(s, s, width / 2f, height / 2f);
		}
		// drawLayer relies on mapView and zoomlevel having been set by this call.
		drawLayer(canvas);
		canvas.restore();
	}

	/** false for layers that stay fixed on screen */
	public boolean isRotatable() {
		return true;
	}

	/**
	 * A tap at the passed (unrotated) screen position.
	 * @return true, if the layer handled the tap
	 */
	public boolean onTap(float x, float y) {
		return false;
	}

	/** called when the viewport or the layer's data changed */
	public void update() {
	}

	/** frees what the layer can load again */
	public void freeMemory() {
	}

	/** clears transient state, such as loaded tiles */
	public void reset() {
	}

	public void setMapConfig(MapConfiguration mapConfig) {
		this.mapConfig = mapConfig;
	}

	public void setMapView(MapSurfaceView mapView) {
		this.mapView = mapView;
	}

	public MapSurfaceView getMapView() {
		return mapView;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setRotationCenter(float x, float y) {
		this.rotationCenterX = x;
		this.rotationCenterY = y;
	}
}
