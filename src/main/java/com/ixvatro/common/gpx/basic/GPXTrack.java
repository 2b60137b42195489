/*
 * Holds the name and point segments of one track and derives figures from them. The elevation data
 * is computed on the first call and cached; it holds the haversine length and the summed climbs
 * and descents. The duration runs from the first to the last timed point. Each segment is measured
 * on its own, so the gap between two segments adds no distance.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of a GPX file: its name and its segments of points.
 */
public class GPXTrack {

	private static final double EARTH_RADIUS = 6371000;

	private String name;
	private final List<List<GPX.Point>> segments = new ArrayList<List<GPX.Point>>();
	/**
	 * Stays null until the first getElevationData call and is never reset, so points added later
	 * are not counted.
	 */
	private ElevationData elevationData = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<List<GPX.Point>> getSegments() {
		return segments;
	}

	public int getNumberOfPoints() {
		int n = 0;
		for (List<GPX.Point> segment : segments) {
			n += segment.size();
		}
		return n;
	}

	/**
	 * Length in metres and the metres uphill and downhill over all segments.
	 */
	public ElevationData getElevationData() {
		if (elevationData == null) {
			double length = 0, up = 0, down = 0;
			for (List<GPX.Point> segment : segments) {
				// Starting at 1 pairs each point with its predecessor within the segment only.
				for (int i = 1; i < segment.size(); i++) {
					GPX.Point a = segment.get(i - 1), b = segment.get(i);
					length += distance(a, b);
					// A pair that lacks an elevation still adds to the length but not to the climb
					// figures.
					if (!Double.isNaN(a.ele) && !Double.isNaN(b.ele)) {
						if (b.ele > a.ele) {
							up += b.ele - a.ele;
						} else {
							down += a.ele - b.ele;
						}
					}
				}
			}
			ElevationData data = new ElevationData();
			data.setLength(length);
			data.setTotalUpwardMeters(up);
			data.setTotalDownwardMeters(down);
			elevationData = data;
		}
		return elevationData;
	}

	/**
	 * The time from the first to the last timed point, or "" for a track without times.
	 */
	public String getDurationString() {
		long first = -1, last = -1;
		for (List<GPX.Point> segment : segments) {
			for (GPX.Point p : segment) {
				if (p.time >= 0) {
					if (first < 0) {
						first = p.time;
					}
					last = p.time;
				}
			}
		}
		// First and last are taken in order of appearance, not as minimum and maximum; a single
		// timed point gives "".
		if (first < 0 || last <= first) {
			return "";
		}
		return DateTimeHelper.getDurationString(0, last - first, false);
	}

	private static double distance(GPX.Point a, GPX.Point b) {
		double lat1 = Math.toRadians(a.lat), lat2 = Math.toRadians(b.lat);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula; min(1, …) keeps rounding from pushing asin past its domain. One
		// degree of latitude gives about 111195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
