package com.ixvatro.common.map.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixvatro.common.map.tooltip.NavigationTooltip;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.map.tooltip.TooltipWithClickableItems;
import com.ixvatro.efa.basic.Odv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws points with their icons; a tap on an icon opens the point's tooltip. With the context
 * menu enabled, a long press on the map is reported to the map's listener, or else opens a
 * tooltip with the context menu items.
 */
public class PointLayer extends RotatableLayer {

	/** a point of the layer with the anchor of its icon */
	public class InteractablePoint {
		private final Odv odv;
		private final float anchorX;
		private final float anchorY;
		private final RectF bounds = new RectF();

		InteractablePoint(Odv odv, float anchorX, float anchorY) {
			this.odv = odv;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}

		public Odv getOdv() {
			return odv;
		}

		public double[] getPointCoords() {
			return new double[] { odv.getCoordX(), odv.getCoordY() };
		}

		public List<String> getPointTags() {
			return odv.getTags();
		}
	}

	protected final List<InteractablePoint> points = new CopyOnWriteArrayList<InteractablePoint>();
	private final int tooltipStyle;
	private final boolean contextMenuEnabled;
	private boolean tooltipHasNavigationLinks = false;
	private List<TooltipItem> contextMenuItems = null;
	protected List<TooltipItem> tooltipItems = null;
	private TooltipListener tooltipListener = null;
	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected final float density;

	/**
	 * @param tooltipStyle style of the tooltips' text (textSize, textColor)
	 * @param contextMenuEnabled true to handle long presses on the map
	 */
	public PointLayer(Context context, MapConfiguration mapConfig, int tooltipStyle, boolean contextMenuEnabled) {
		super(context, mapConfig);
		this.tooltipStyle = tooltipStyle;
		this.contextMenuEnabled = contextMenuEnabled;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void setMyMapView(com.ixvatro.common.map.MapSurfaceView mapView) {
		setMapView(mapView);
	}

	public void setTooltipHasNavigationLinks(boolean tooltipHasNavigationLinks) {
		this.tooltipHasNavigationLinks = tooltipHasNavigationLinks;
	}

	public void setContextMenuItems(List<TooltipItem> items) {
		this.contextMenuItems = items;
	}

	public void setTooltipListener(TooltipListener listener) {
		this.tooltipListener = listener;
	}

	public void addPoint(Odv odv) {
		addPoint(odv, true);
	}

	/**
	 * @param update true to redraw the map right away
	 */
	public void addPoint(Odv odv, boolean update) {
		addPoint(odv, update, 0.5f, 0.5f);
	}

	/**
	 * @param anchorX,anchorY the point of the icon (as part of its width and height) that is
	 *        placed on the coordinate, e.g. 0.5,1 for the bottom center of a pin
	 */
	public void addPoint(Odv odv, boolean update, float anchorX, float anchorY) {
		points.add(new InteractablePoint(odv, anchorX, anchorY));
		if (update && mapView != null)
			mapView.postInvalidate();
	}

	public List<InteractablePoint> getPoints() {
		return points;
	}

	public void removePointWithTag(String tag) {
		for (InteractablePoint p : points)
			if (p.odv.hasTag(tag))
				points.remove(p);
		if (mapView != null)
			mapView.postInvalidate();
	}

	public void removeAll() {
		points.clear();
		closeOwnTooltip();
		if (mapView != null)
			mapView.postInvalidate();
	}

	/** closes a tooltip of this layer */
	@Override
	public void reset() {
		closeOwnTooltip();
	}

	private void closeOwnTooltip() {
		if (mapView != null && ownTooltip != null && mapView.getShownTooltip() == ownTooltip)
			mapView.hideTooltip();
	}

	private Tooltip ownTooltip = null;

	/** the listener for long presses, for a GestureDetector of the map view */
	public GestureDetector.OnGestureListener getGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (contextMenuEnabled && mapView != null)
					showContextMenu(e.getX(), e.getY());
			}
		};
	}

	private void showContextMenu(float x, float y) {
		if (mapView.showContextMenu(x, y) || contextMenuItems == null || contextMenuItems.isEmpty())
			return;
		float[] p = mapView.unrotate(x, y);
		Odv odv = new Odv(mapView.toWorldX(p[0]), mapView.toWorldY(p[1]));
		odv.setMapName(mapView.getCenter().getMapName());
		TooltipWithClickableItems t = new TooltipWithClickableItems(context, maxTooltipWidth(), false);
		style(t);
		t.addTooltipItems(contextMenuItems);
		t.setHeader(null);
		t.setOdv(odv);
		t.setListener(tooltipListener);
		open(t, odv, 0);
	}

	private int maxTooltipWidth() {
		int w = mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() * 2 / 3 : 0;
		return Math.max(w, (int) (200 * density));
	}

	private void style(Tooltip t) {
		if (tooltipStyle != 0) {
			TypedArray a = context.obtainStyledAttributes(tooltipStyle,
					new int[] { android.R.attr.textSize, android.R.attr.textColor });
			float size = a.getDimension(0, 16 * density);
			int color = a.getColor(1, 0xFF000000);
			a.recycle();
			t.setFontSizeHeader(size);
			t.setFontSizeDescription(size * 0.85f);
			t.setFontColorHeader(color);
			t.setFontColorDescription(color);
		}
		t.refresh();
	}

	private void open(Tooltip t, Odv odv, int offsetY) {
		ownTooltip = t;
		mapView.showTooltip(t, odv.getCoordX(), odv.getCoordY(), offsetY);
		if (tooltipListener != null)
			tooltipListener.onTooltipOpened(t);
	}

	/** opens the tooltip of the point at the index */
	public void showTooltipOfPoint(int index) {
		if (mapView == null || index < 0 || index >= points.size())
			return;
		InteractablePoint p = points.get(index);
		Odv odv = p.odv;
		Tooltip t;
		if (tooltipItems != null && !tooltipItems.isEmpty()) {
			TooltipWithClickableItems ti = new TooltipWithClickableItems(context, maxTooltipWidth(), false);
			style(ti);
			ti.addTooltipItems(tooltipItems);
			t = ti;
		} else if (tooltipHasNavigationLinks) {
			t = new NavigationTooltip(context, this, maxTooltipWidth(), true, index > 0 ? index - 1 : -1,
					index < points.size() - 1 ? index + 1 : -1);
			style(t);
		} else {
			t = new Tooltip(maxTooltipWidth());
			style(t);
		}
		String name = odv.getName();
		t.setHeader(name != null && name.length() > 0 ? name : null);
		String description = odv.getDescription();
		t.setDescription(description != null && description.length() > 0 ? description : null);
		t.setOdv(odv);
		t.setListener(tooltipListener);
		Bitmap icon = odv.getIcon();
		open(t, odv, icon == null ? 0 : (int) (icon.getHeight() * p.anchorY));
	}

	@Override
	public boolean onTap(float x, float y) {
		float slop = 8 * density;
		for (int i = points.size() - 1; i >= 0; i--) {
			InteractablePoint p = points.get(i);
			if (p.odv.isVisible() && p.odv.getIcon() != null && !p.bounds.isEmpty()
					&& x >= p.bounds.left - slop && x <= p.bounds.right + slop
					&& y >= p.bounds.top - slop && y <= p.bounds.bottom + slop) {
				showTooltipOfPoint(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		if (mapView == null)
			return;
		for (InteractablePoint p : points) {
			Bitmap icon = p.odv.getIcon();
			if (!p.odv.isVisible() || icon == null || icon.isRecycled()) {
				p.bounds.setEmpty();
				continue;
			}
			float x = mapView.toScreenX(p.odv.getCoordX()) - icon.getWidth() * p.anchorX;
			float y = mapView.toScreenY(p.odv.getCoordY()) - icon.getHeight() * p.anchorY;
			p.bounds.set(x, y, x + icon.getWidth(), y + icon.getHeight());
			if (mapView.isMapRotationEnabled()) {
				// icons stay upright while the map turns
				canvas.save();
				canvas.rotate(mapView.getRotation(), x + icon.getWidth() * p.anchorX, y + icon.getHeight() * p.anchorY);
				canvas.drawBitmap(icon, x, y, iconPaint);
				canvas.restore();
			} else if (p.bounds.right >= 0 && p.bounds.bottom >= 0 && x <= getWidth() && y <= getHeight()) {
				canvas.drawBitmap(icon, x, y, iconPaint);
			}
		}
	}
}
