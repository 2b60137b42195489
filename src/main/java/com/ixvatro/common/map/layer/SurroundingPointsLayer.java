/*
 * Fetches the points around the map center as part of drawing: drawLayer first calls
 * requestIfNeeded, then lets the point layer draw whatever points it holds. At most one
 * CoordRequest is outstanding at a time, tracked in pending, and its answer replaces the whole
 * point list and then asks the view to redraw. The center, zoom level and radius of the last
 * request decide when a new one is due. reload and removeAll clear that center so the next draw
 * requests again.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stops and POIs around the map center, fetched with a coord request whenever the map
 * rests at a zoom level of at least Map_Surroundings_MinZoomlevel and its center moved away from
 * the last request.
 */
public class SurroundingPointsLayer extends PointLayer implements IHttpListener {

	private String poiDrawClasses;
	/**
	 * When set, the hierarchies take the place of poiDrawClasses in the request.
	 */
	private String poiHierarchies = null;
	private final String gisPointDrawClasses;
	private boolean showStops = true;
	/**
	 * The one request in flight; null when none is.
	 */
	private CoordRequest pending = null;
	/**
	 * Null forces a new request on the next draw, whatever the distance moved.
	 */
	private Odv lastRequestCenter = null;
	private int lastRequestZoomlevel = -1;
	private int lastRequestRadius = 0;
	/**
	 * The icons are built on first use and shared by all points of that kind.
	 */
	private Bitmap stopIcon;
	private Bitmap poiIcon;

	public SurroundingPointsLayer(Context context, MapConfiguration mapConfig, String poiDrawClasses,
			String gisPointDrawClasses, int tooltipStyle, boolean contextMenuEnabled) {
		super(context, mapConfig, tooltipStyle, contextMenuEnabled);
		this.poiDrawClasses = poiDrawClasses;
		this.gisPointDrawClasses = gisPointDrawClasses;
	}

	/** the items shown in the tooltips of the points; null for plain tooltips */
	public void setTooltipItems(List<TooltipItem> items) {
		this.tooltipItems = items;
	}

	/** shows the POIs of these drawing classes ("3:5:") and, if wanted, the stops */
	public void setPoiDrawClasses(String poiDrawClasses, boolean showStops) {
		this.poiDrawClasses = poiDrawClasses;
		this.poiHierarchies = null;
		this.showStops = showStops;
		reload();
	}

	/** shows the POIs of these hierarchies and, if wanted, the stops */
	public void setPOIHierarchies(String poiHierarchies, boolean showStops) {
		this.poiHierarchies = poiHierarchies;
		this.showStops = showStops;
		reload();
	}

	private void reload() {
		// Without the old center, the distance check in requestIfNeeded is skipped, and
		// postInvalidate brings the draw that starts the request.
		lastRequestCenter = null;
		if (mapView != null)
			mapView.postInvalidate();
	}

	@Override
	public void removeAll() {
		super.removeAll();
		lastRequestCenter = null;
	}

	/** gives the points their icons again, e.g. after the bitmaps were freed */
	public void resetPointIcons() {
		stopIcon = null;
		poiIcon = null;
		// Every point gets the rebuilt icon, replacing whatever icon it had before.
		for (InteractablePoint p : points)
			p.getOdv().setIcon(iconFor(p.getOdv()));
		if (mapView != null)
			mapView.postInvalidate();
	}

	private Bitmap iconFor(Odv odv) {
		// Only these two types count as stops; every other type, such as a POI or GIS point, gets
		// the POI icon.
		boolean stop = Odv.TYPE_ODV_ANY_STOP.equals(odv.getType()) || Odv.TYPE_ODV_STOP.equals(odv.getType());
		if (stop) {
			if (stopIcon == null)
				stopIcon = icon("stop", 0xFF1565C0);
			return stopIcon;
		}
		if (poiIcon == null)
			poiIcon = icon("poi", 0xFFE65100);
		return poiIcon;
	}

	/** the app's image of that name, or a plain dot of the color */
	private Bitmap icon(String name, int color) {
		Bitmap b = ImageHelper.getBitmap(context, name);
		if (b != null)
			return b;
		// With a density of 2 the bitmap is 28 px, the white disc has a radius of 14 and the
		// coloured disc a radius of 10, which leaves a 4 px white ring.
		int size = (int) (14 * density);
		b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		c.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(color);
		c.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
		return b;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		requestIfNeeded();
		super.drawLayer(canvas);
	}

	private void requestIfNeeded() {
		// Nothing is requested while the map moves, while an answer is awaited, or before the
		// layer knows its size.
		if (mapView == null || isMoving() || pending != null || getWidth() == 0)
			return;
		if (zoomlevel < AppConfig.getInstance().Map_Surroundings_MinZoomlevel) {
			// Below the minimum level the points go, and the cleared center makes zooming back in
			// request at once.
			if (!points.isEmpty())
				points.clear();
			lastRequestCenter = null;
			return;
		}
		double ppm = mapView.getPixelsPerMetre();
		if (ppm <= 0)
			return;
		Odv center = mapView.getCenter();
		// The radius is half the screen diagonal in metres: 1080x1920 px gives about 1101 px, and
		// at 2 px per metre that is 550 m.
		int radius = (int) (Math.sqrt((double) getWidth() * getWidth() + (double) getHeight() * getHeight()) / 2 / ppm);
		// With a 550 m radius, a new request is made only after the center moves 183 m (integer
		// division) or the zoom level changes.
		if (lastRequestCenter != null && lastRequestZoomlevel == zoomlevel
				&& center.distanceTo(lastRequestCenter) < lastRequestRadius / 3)
			return;
		CoordRequest request = new CoordRequest(center, radius, this, context);
		if (poiHierarchies != null)
			request.addHierarchy(CoordRequest.TYPE_POI_POINT, poiHierarchies);
		else if (poiDrawClasses != null && poiDrawClasses.length() > 0)
			request.addFilter(CoordRequest.TYPE_POI_POINT, poiDrawClasses);
		if (showStops)
			request.addFilter(CoordRequest.TYPE_STOP);
		if (gisPointDrawClasses != null)
			request.addFilter(CoordRequest.TYPE_GIS_POINT, gisPointDrawClasses,
					AppConfig.getInstance().Map_Surroundings_GisPointExcludedLayers);
		// All of this is set before start() so that a draw during the request already sees it as
		// pending.
		pending = request;
		lastRequestCenter = center;
		lastRequestZoomlevel = zoomlevel;
		lastRequestRadius = radius;
		request.start();
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request != pending)
			return;
		List<InteractablePoint> found = new ArrayList<InteractablePoint>();
		for (Odv odv : ((CoordRequest) request).getFoundMatches()) {
			if (!odv.hasValidCoordinates())
				continue;
			// An icon the point already has is kept.
			if (odv.getIcon() == null)
				odv.setIcon(iconFor(odv));
			found.add(new InteractablePoint(odv, 0.5f, 0.5f));
		}
		// The list is swapped only after the loop, so it never holds a part of this answer.
		points.clear();
		points.addAll(found);
		pending = null;
		if (mapView != null)
			mapView.postInvalidate();
	}

	@Override
	public void onAborted(HttpRequest request) {
		// An abort keeps the last center, so there is no retry until the map moves far enough or
		// reload is called.
		if (request == pending)
			pending = null;
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
}
