package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.touchHandler.MapViewMultiTouchHandler;
import com.ixvatro.common.map.touchHandler.MapViewSingleTouchHandler;
import com.ixvatro.common.map.touchHandler.MapViewTouchHandler;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tiled map view: draws its layers on a Canvas around a center in world coordinates (metres) at a
 * zoom level of its MapConfiguration, pans and zooms by touch, rotates with the heading when
 * rotation is on, and reports zoom changes and long presses to its MapActionListener.
 */
public class MapSurfaceView extends View implements IMapView, MainLoop.HeartbeatListener {

	public interface MapActionListener {
		public void onZoomlevelChanged(MapSurfaceView mapView, int newZoomlevel);

		/**
		 * A long press on the map.
		 * @return true, if the listener handled it
		 */
		public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv, double topLeftX, double topLeftY);

		public void onAvailableLevelsUpdated(MapSurfaceView mapView, ArrayList<Integer> availableLevels);
	}

	private MapConfiguration config;
	private final List<RotatableLayer> layers = new CopyOnWriteArrayList<RotatableLayer>();
	private volatile double centerX;
	private volatile double centerY;
	private volatile int zoomlevel = 0;
	private float rotation = 0;
	private boolean rotationEnabled = true;
	private boolean rotationOn = false;
	private float scaleFactor = 1f;
	private boolean hasMoved = false;
	private boolean drawingPaused = false;
	private boolean navigationMode = false;
	private MapActionListener mapActionListener;
	private GestureDetector gestureDetector;
	private final GestureDetector tapDetector;
	private final MapViewTouchHandler touchHandler;
	private final int backgroundColor;

	private Tooltip tooltip;
	private double tooltipX;
	private double tooltipY;
	private int tooltipOffset;

	private float flingVX;
	private float flingVY;
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			// 16 ms steps; the speed drops by a tenth per step
			moveViewByPixels(-flingVX * 0.016f, -flingVY * 0.016f);
			flingVX *= 0.9f;
			flingVY *= 0.9f;
			invalidate();
			if (Math.abs(flingVX) > 50 || Math.abs(flingVY) > 50)
				postDelayed(this, 16);
			else
				setMoving(false);
		}
	};

	/**
	 * @param multiTouch true to scale with two fingers, false for the one-finger handler
	 */
	public MapSurfaceView(Context context, MapConfiguration config, boolean multiTouch) {
		super(context);
		this.config = config;
		this.backgroundColor = AppConfig.getInstance().Map_TiledLayer_BackgroundColor;
		touchHandler = multiTouch ? new MapViewMultiTouchHandler() : new MapViewSingleTouchHandler();
		touchHandler.setMapView(this);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				handleTap(e.getX(), e.getY());
				return true;
			}
		});
		setClickable(true);
	}

	/*
	 * layers
	 */

	@Override
	public List<RotatableLayer> getLayers() {
		return layers;
	}

	public void addLayer(RotatableLayer layer) {
		layer.setMapView(this);
		layers.add(layer);
		postInvalidate();
	}

	public void addLayer(int index, RotatableLayer layer) {
		layer.setMapView(this);
		layers.add(index, layer);
		postInvalidate();
	}

	public void removeLayer(RotatableLayer layer) {
		layers.remove(layer);
		postInvalidate();
	}

	public boolean hasLayers() {
		return !layers.isEmpty();
	}

	/** tells every layer that its data or the viewport changed and redraws */
	public void updateAllLayers() {
		for (RotatableLayer layer : layers)
			layer.update();
		postInvalidate();
	}

	/** frees what the layers can load again, e.g. tile bitmaps */
	public void freeMemory() {
		hideTooltip();
		for (RotatableLayer layer : layers)
			layer.freeMemory();
	}

	/*
	 * configuration and viewport
	 */

	public MapConfiguration getMapConfiguration() {
		return config;
	}

	@Override
	public MapConfiguration getConfig() {
		return config;
	}

	public void setMapConfiguration(MapConfiguration config) {
		this.config = config;
		setZoomlevel(zoomlevel);
		if (mapActionListener != null && config != null)
			mapActionListener.onAvailableLevelsUpdated(this, new ArrayList<Integer>(config.getZoomlevels().keySet()));
		postInvalidate();
	}

	private MapConfiguration.ZoomlevelConfiguration level() {
		return config == null ? null : config.getZoomlevel(zoomlevel);
	}

	@Override
	public int getZoomlevel() {
		return zoomlevel;
	}

	/** sets the zoom level, kept within the levels of the configuration */
	public void setZoomlevel(int newZoomlevel) {
		if (config != null && config.isValid()) {
			List<Integer> levels = new ArrayList<Integer>(config.getZoomlevels().keySet());
			newZoomlevel = Math.max(Collections.min(levels), Math.min(Collections.max(levels), newZoomlevel));
		}
		boolean changed = newZoomlevel != zoomlevel;
		zoomlevel = newZoomlevel;
		if (changed && mapActionListener != null)
			mapActionListener.onZoomlevelChanged(this, zoomlevel);
		postInvalidate();
	}

	public boolean isValidCoordinate(Odv odv) {
		return config == null || config.isInside(odv.getCoordX(), odv.getCoordY());
	}

	/**
	 * Centers the map on the world point.
	 * @return false, if the point lies outside the map; the viewport stays then
	 */
	public boolean setViewport(double x, double y) {
		if (config != null && !config.isInside(x, y))
			return false;
		centerX = x;
		centerY = y;
		postInvalidate();
		return true;
	}

	public boolean setViewport(double x, double y, int zoomlevel) {
		if (!setViewport(x, y))
			return false;
		setZoomlevel(zoomlevel);
		return true;
	}

	public boolean setViewport(Odv center) {
		return setViewport(center.getCoordX(), center.getCoordY());
	}

	/** the center of the map */
	public Odv getCenter() {
		Odv center = new Odv(centerX, centerY);
		String mapName = config != null ? config.getMapName() : null;
		center.setMapName(mapName != null ? mapName : AppConfig.getInstance().Map_Name);
		return center;
	}

	public void zoomToPoint(double x, double y) {
		setViewport(x, y);
	}

	/**
	 * Shows the whole trip in an area of the passed size, at the closest zoom level it fits.
	 */
	public void zoomToRoute(Trip trip, int width, int height) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < trip.getPartialTripCount(); i++) {
			PartialTrip pt = trip.getPartialTrip(i);
			List<RoutePoint> points = new ArrayList<RoutePoint>();
			if (pt.getRoute() != null)
				points.addAll(pt.getRoute().getPoints());
			for (Odv odv : new Odv[] { pt.getOrigin(), pt.getDestination() })
				if (odv != null && odv.hasValidCoordinates())
					points.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
			for (RoutePoint p : points) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
		}
		if (minX > maxX || config == null || !config.isValid())
			return;
		List<Integer> levels = new ArrayList<Integer>(config.getZoomlevels().keySet());
		int best = levels.get(0);
		for (int i = levels.size() - 1; i >= 0; i--) {
			MapConfiguration.ZoomlevelConfiguration zl = config.getZoomlevel(levels.get(i));
			if ((maxX - minX) * zl.getPixelToWorldFactorX() < width - 20
					&& (maxY - minY) * zl.getPixelToWorldFactorY() < height - 20) {
				best = levels.get(i);
				break;
			}
		}
		setViewport((minX + maxX) / 2, (minY + maxY) / 2, best);
	}

	@Override
	public void zoomIn() {
		setZoomlevel(zoomlevel + 1);
	}

	@Override
	public void zoomOut() {
		setZoomlevel(zoomlevel - 1);
	}

	/** centers the map on the touched screen point and zooms in */
	@Override
	public void zoomInToLocation(float x, float y) {
		if (level() != null) {
			float[] p = unrotate(x, y);
			setViewport(toWorldX(p[0]), toWorldY(p[1]));
		}
		zoomIn();
	}

	/** moves the map by a distance in screen pixels */
	@Override
	public void moveViewByPixels(double x, double y) {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		if (zl == null)
			return;
		double a = Math.toRadians(isMapRotationEnabled() ? rotation : 0);
		double dx = (x * Math.cos(a) - y * Math.sin(a)) / scaleFactor;
		double dy = (x * Math.sin(a) + y * Math.cos(a)) / scaleFactor;
		centerX = zl.toWorldX(zl.toPixelX(centerX) + dx);
		centerY = zl.toWorldY(zl.toPixelY(centerY) + dy);
		hideTooltipIfGone();
	}

	@Override
	public void moveView(double longitude, double latitude) {
		setViewport(longitude, latitude);
	}

	@Override
	public void fling(float vx, float vy) {
		flingVX = vx;
		flingVY = vy;
		removeCallbacks(flingStep);
		setMoving(true);
		post(flingStep);
	}

	/*
	 * coordinates: screen positions are those of the unrotated, unscaled layer canvas
	 */

	public float toScreenX(double x) {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		return zl == null ? 0 : (float) (zl.toPixelX(x) - zl.toPixelX(centerX) + getWidth() / 2.0);
	}

	public float toScreenY(double y) {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		return zl == null ? 0 : (float) (zl.toPixelY(y) - zl.toPixelY(centerY) + getHeight() / 2.0);
	}

	public double toWorldX(float screenX) {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		return zl.toWorldX(zl.toPixelX(centerX) + screenX - getWidth() / 2.0);
	}

	public double toWorldY(float screenY) {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		return zl.toWorldY(zl.toPixelY(centerY) + screenY - getHeight() / 2.0);
	}

	/** the layer canvas position under a point of the (rotated, scaled) screen */
	public float[] unrotate(float x, float y) {
		double a = Math.toRadians(isMapRotationEnabled() ? rotation : 0);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		double dx = x - cx, dy = y - cy;
		return new float[] { (float) (cx + (dx * Math.cos(a) - dy * Math.sin(a)) / scaleFactor),
				(float) (cy + (dx * Math.sin(a) + dy * Math.cos(a)) / scaleFactor) };
	}

	/** the screen point where a layer canvas position appears */
	public float[] rotate(float x, float y) {
		double a = Math.toRadians(isMapRotationEnabled() ? -rotation : 0);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		double dx = (x - cx) * scaleFactor, dy = (y - cy) * scaleFactor;
		return new float[] { (float) (cx + dx * Math.cos(a) - dy * Math.sin(a)),
				(float) (cy + dx * Math.sin(a) + dy * Math.cos(a)) };
	}

	/** screen pixels per metre at the current zoom level */
	public double getPixelsPerMetre() {
		MapConfiguration.ZoomlevelConfiguration zl = level();
		return zl == null ? 0 : zl.getPixelToWorldFactorX();
	}

	/*
	 * state
	 */

	@Override
	public boolean hasMoved() {
		return hasMoved;
	}

	@Override
	public void setHasMoved(boolean hasMoved) {
		this.hasMoved = hasMoved;
	}

	@Override
	public void setMoving(boolean moving) {
		for (RotatableLayer layer : layers)
			layer.setMoving(moving);
		if (!moving)
			postInvalidate();
	}

	/** a temporary scale during a pinch; -1 ends it */
	@Override
	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor <= 0 ? 1f : (float) scaleFactor;
		postInvalidate();
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	@Override
	public boolean isMapRotationEnabled() {
		return rotationEnabled && rotationOn;
	}

	public void setMapRotationEnabled(boolean enabled) {
		this.rotationEnabled = enabled;
		postInvalidate();
	}

	/** the rotation of the map in degrees (the heading shown on top) */
	@Override
	public float getRotation() {
		return rotation;
	}

	public void setMapRotation(float rotation) {
		this.rotation = rotation;
		postInvalidate();
	}

	public void turnRotationOn() {
		rotationOn = true;
		postInvalidate();
	}

	public void turnRotationOff() {
		rotationOn = false;
		rotation = 0;
		postInvalidate();
	}

	public void setMapActionListener(MapActionListener listener) {
		this.mapActionListener = listener;
	}

	/** an additional detector for gestures such as the long press; null removes it */
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/** in navigation mode the map follows the current position */
	public void setNavigationMode(boolean enabled) {
		navigationMode = enabled;
		if (enabled)
			followCurrentPosition();
	}

	private void followCurrentPosition() {
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		if (current != null && current.hasValidCoordinates())
			setViewport(current.getCoordX(), current.getCoordY());
	}

	public void pauseDrawing() {
		drawingPaused = true;
	}

	public void resumeDrawing() {
		drawingPaused = false;
		postInvalidate();
	}

	public void onPause() {
		removeCallbacks(flingStep);
		hideTooltip();
	}

	public void onResume() {
		postInvalidate();
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		if (navigationMode)
			followCurrentPosition();
		postInvalidate();
	}

	/*
	 * tooltips and context menu
	 */

	/**
	 * Shows a tooltip over a world point.
	 * @param offsetY how far above the point (in pixels) the tooltip points to
	 */
	public void showTooltip(Tooltip newTooltip, double x, double y, int offsetY) {
		hideTooltip();
		tooltipX = x;
		tooltipY = y;
		tooltipOffset = offsetY;
		tooltip = newTooltip;
		newTooltip.startMaximize(this);
		postInvalidate();
	}

	public Tooltip getShownTooltip() {
		return tooltip;
	}

	public void hideTooltip() {
		Tooltip t = tooltip;
		tooltip = null;
		if (t != null) {
			t.aboutToHide();
			postInvalidate();
		}
	}

	private void hideTooltipIfGone() {
		if (tooltip != null && level() != null) {
			float[] p = rotate(toScreenX(tooltipX), toScreenY(tooltipY));
			if (p[0] < 0 || p[1] < 0 || p[0] > getWidth() || p[1] > getHeight())
				hideTooltip();
		}
	}

	/**
	 * Tells the listener about a long press at the screen point.
	 * @return true, if the listener handled it
	 */
	public boolean showContextMenu(float x, float y) {
		if (mapActionListener == null || level() == null)
			return false;
		float[] p = unrotate(x, y);
		Odv odv = new Odv(toWorldX(p[0]), toWorldY(p[1]));
		odv.setMapName(getCenter().getMapName());
		return mapActionListener.onContextMenuShown(this, odv, x, y);
	}

	/** a tap goes to the open tooltip, then to the layers from top to bottom, else it is a click */
	protected void handleTap(float x, float y) {
		Tooltip t = tooltip;
		if (t != null) {
			if (t.onClicked((int) x, (int) y))
				return;
			hideTooltip();
		}
		if (level() != null) {
			float[] p = unrotate(x, y);
			for (int i = layers.size() - 1; i >= 0; i--) {
				RotatableLayer layer = layers.get(i);
				if (layer.isVisible() && layer.onTap(p[0], p[1]))
					return;
			}
		}
		if (t == null)
			performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			removeCallbacks(flingStep);
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		touchHandler.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setMoving(false);
			hideTooltipIfGone();
		}
		return true;
	}

	/*
	 * drawing
	 */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (RotatableLayer layer : layers) {
			layer.setSize(w, h);
			layer.setRotationCenter(w / 2, h / 2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		if (drawingPaused || level() == null)
			return;
		for (RotatableLayer layer : layers)
			layer.draw(canvas, this);
		Tooltip t = tooltip;
		if (t != null) {
			float[] p = rotate(toScreenX(tooltipX), toScreenY(tooltipY));
			t.setTarget((int) p[0], (int) p[1] - tooltipOffset);
			t.draw(canvas, (int) p[0], (int) p[1] - tooltipOffset);
		}
	}
}
