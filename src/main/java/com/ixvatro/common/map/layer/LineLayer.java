package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws routes as lines of their own color.
 */
public class LineLayer extends RotatableLayer {

	private static class Line {
		final Route route;
		final int color;
		final boolean dashed;

		Line(Route route, int color, boolean dashed) {
			this.route = route;
			this.color = color;
			this.dashed = dashed;
		}
	}

	private final List<Line> lines = new ArrayList<Line>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public LineLayer(Context context, MapConfiguration mapConfig) {
		super(context, mapConfig);
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5 * density);
		outline.set(paint);
		outline.setColor(0x88000000);
		outline.setStrokeWidth(7 * density);
	}

	/**
	 * @param route the route to draw
	 * @param color the line color
	 * @param dashed true to draw a dashed line (e.g. for walks)
	 */
	public synchronized void addPath(Route route, int color, boolean dashed) {
		if (route != null)
			lines.add(new Line(route, color, dashed));
		if (mapView != null)
			mapView.postInvalidate();
	}

	public synchronized void removeAll() {
		lines.clear();
		if (mapView != null)
			mapView.postInvalidate();
	}

	@Override
	public synchronized void drawLayer(Canvas canvas) {
		if (mapView == null)
			return;
		for (Line line : lines) {
			Path path = new Path();
			boolean first = true;
			for (RoutePoint p : line.route.getPoints()) {
				float x = mapView.toScreenX(p.x), y = mapView.toScreenY(p.y);
				if (first)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
				first = false;
			}
			paint.setColor(line.color);
			paint.setPathEffect(line.dashed ? new android.graphics.DashPathEffect(new float[] { 10 * density, 8 * density }, 0) : null);
			canvas.drawPath(path, outline);
			canvas.drawPath(path, paint);
		}
	}
}
