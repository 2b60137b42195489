package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The geometry of a path: an ordered list of route points.
 */
public class Route implements Serializable {

	/**
	 * Map (coordinate system) the route points are given in; set from the app config.
	 */
	public static String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";

	private final ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();

	/**
	 * Reads "x,y x,y ..." (further values of a pair are ignored) into the route. With a minDistance
	 * above 0 a point is skipped while it lies closer than minDistance to the last point taken;
	 * the last point of the string is always kept.
	 */
	public static void parseRoute(Route route, String coords, int minDistance) {
		if (coords == null)
			return;
		// trim() stops a leading or trailing blank from producing an empty first pair. An empty
		// string still gives one empty pair, and the length check below skips it.
		String[] pairs = coords.trim().split("\\s+");
		for (int i = 0; i < pairs.length; i++) {
			String[] xy = pairs[i].split(",");
			if (xy.length < 2)
				continue;
			try {
				RoutePoint rp = new RoutePoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
				int n = route.points.size();
				// The distance is measured to the last point kept, not the last one read. A chain
				// of short steps is therefore thinned until one step reaches minDistance. The i
				// check keeps the final pair even when it is close. Example with minDistance 10
				// and x = 0, 4, 8, 12, 13 on y = 0: the kept x values are 0, 12 and 13.
				if (minDistance > 0 && n > 0 && i < pairs.length - 1) {
					RoutePoint last = route.points.get(n - 1);
					if (Math.hypot(rp.x - last.x, rp.y - last.y) < minDistance)
						continue;
				}
				route.points.add(rp);
			} catch (NumberFormatException e) {
				// malformed pair: skip it
			}
		}
	}

	/**
	 * Deep copy with new RoutePoint objects, so translate() on the copy leaves this route
	 * unchanged.
	 */
	public Route copy() {
		Route copy = new Route();
		for (RoutePoint rp : points)
			copy.points.add(new RoutePoint(rp.x, rp.y));
		return copy;
	}

	/**
	 * Moves the points in place. Anyone holding these RoutePoint objects sees the shift.
	 */
	public void translate(double dx, double dy) {
		for (RoutePoint rp : points) {
			rp.x += dx;
			rp.y += dy;
		}
	}

	/**
	 * @return true if the points, taken as polygon, run clockwise (negative signed area, y up)
	 */
	public boolean isClockwiseWinding() {
		double area = 0;
		for (int i = 0; i < points.size(); i++) {
			RoutePoint a = points.get(i);
			// The modulo joins the last point back to the first, closing the polygon for the
			// shoelace sum. With fewer than three points the area is 0 and the result is false.
			RoutePoint b = points.get((i + 1) % points.size());
			area += a.x * b.y - b.x * a.y;
		}
		return area < 0;
	}

	/**
	 * @return true if the polygon turns both left and right at its corners
	 */
	public boolean isConcavePolygon() {
		boolean left = false, right = false;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			RoutePoint a = points.get(i);
			RoutePoint b = points.get((i + 1) % n);
			RoutePoint c = points.get((i + 2) % n);
			// The sign of the cross product gives the turn direction at b. Collinear corners (0)
			// count for neither side, so a polygon with fewer than three distinct corners is never
			// concave.
			double cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
			if (cross > 0)
				left = true;
			else if (cross < 0)
				right = true;
		}
		return left && right;
	}

	public void addPoint(RoutePoint point) {
		points.add(point);
	}

	public int getNumRoutePoints() {
		return points.size();
	}

	public RoutePoint getPoint(int index) {
		return points.get(index);
	}

	/**
	 * Returns the live list, so changes go straight into this route.
	 */
	public ArrayList<RoutePoint> getPoints() {
		return points;
	}

	/**
	 * Length of the polyline in map units (metres for metric maps).
	 */
	public double estimateLength() {
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += Math.hypot(points.get(i).x - points.get(i - 1).x, points.get(i).y - points.get(i - 1).y);
		}
		return length;
	}
}
