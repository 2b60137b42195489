package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of one GPX file (GPX 1.1): metadata, waypoints and tracks, in WGS84.
 */
public class GPX {

	private static final String WGS84 = "WGS84[DD.ddddd]";
	/** mean of transport of the partial trips made from track segments: bicycle */
	private static final int MOT_CYCLE = 107;

	/**
	 * A waypoint or track point; ele is NaN and time -1 when not given.
	 */
	public static class Point {
		public double lat;
		public double lon;
		public double ele = Double.NaN;
		public long time = -1;
		public String name;

		public Point(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}
	}

	public static class MetaData {
		private String name;
		private String description;
		/** the simple elements in the extensions of the metadata, by element name */
		private final Map<String, String> extensions = new LinkedHashMap<String, String>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * The live map; changes go into the next write.
		 */
		public Map<String, String> getExtensions() {
			return extensions;
		}

		/**
		 * A repeated name keeps its first position but takes the last value; the map keeps file
		 * order for writing.
		 */
		public void addExtension(String key, String value) {
			extensions.put(key, value);
		}
	}

	private String filename;
	private final MetaData metaData = new MetaData();
	private final List<GPXTrack> tracks = new ArrayList<GPXTrack>();
	private final List<Point> waypoints = new ArrayList<Point>();

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public List<GPXTrack> getTracks() {
		return tracks;
	}

	public List<Point> getWaypoints() {
		return waypoints;
	}

	/**
	 * The name of the track, else the name in the metadata, else the file name without ".gpx".
	 */
	public String getLabelOfTrack(GPXTrack track) {
		if (track != null && track.getName() != null && track.getName().trim().length() > 0) {
			return track.getName().trim();
		}
		if (metaData.getName() != null && metaData.getName().trim().length() > 0) {
			return metaData.getName().trim();
		}
		// e.g. "Tour.GPX" gives "Tour"; without names and file name the label is "".
		String label = filename == null ? "" : filename;
		if (label.toLowerCase().endsWith(".gpx")) {
			label = label.substring(0, label.length() - 4);
		}
		return label;
	}

	/**
	 * One trip per track with points, in map coordinates; each segment with at least one point
	 * becomes a cycling partial trip from its first to its last point.
	 */
	public List<Trip> toTrips() {
		// A new transformer on each call, from WGS84 into the map of the app config.
		CoordinateTransformer transformer = new CoordinateTransformer(WGS84, AppConfig.getInstance().Map_Name);
		List<Trip> trips = new ArrayList<Trip>();
		for (GPXTrack track : tracks) {
			Trip trip = new Trip();
			for (List<Point> segment : track.getSegments()) {
				// Empty segments are skipped, so route.getPoint(0) below always exists.
				if (segment.isEmpty()) {
					continue;
				}
				Route route = new Route();
				StringBuilder coordString = new StringBuilder();
				for (Point p : segment) {
					// Coordinate takes x first, so longitude goes before latitude.
					Coordinate c = transformer.transformCoordinate(new Coordinate(p.lon, p.lat));
					route.addPoint(new RoutePoint(c.getX(), c.getY()));
					if (coordString.length() > 0) {
						coordString.append(' ');
					}
					// The coordinate string lists the points as "x,y" pairs separated by spaces.
					coordString.append(c.getX()).append(',').append(c.getY());
				}
				PartialTrip pt = new PartialTrip();
				pt.setMot(MOT_CYCLE);
				pt.setRoute(route);
				pt.setCoordString(coordString.toString());
				RoutePoint first = route.getPoint(0);
				RoutePoint last = route.getPoint(route.getNumRoutePoints() - 1);
				pt.setOrigin(new Odv(first.x, first.y));
				pt.setDestination(new Odv(last.x, last.y));
				trip.addPartialTrip(pt);
			}
			// A track whose segments are all empty yields no trip.
			if (trip.getPartialTripCount() > 0) {
				trips.add(trip);
			}
		}
		return trips;
	}

	/**
	 * The waypoints as named locations in map coordinates.
	 */
	public List<Odv> waypointsToOdvs() {
		List<Odv> odvs = new ArrayList<Odv>();
		// Skips building the transformer when there is nothing to convert.
		if (waypoints.isEmpty()) {
			return odvs;
		}
		CoordinateTransformer transformer = new CoordinateTransformer(WGS84, AppConfig.getInstance().Map_Name);
		for (Point p : waypoints) {
			Coordinate c = transformer.transformCoordinate(new Coordinate(p.lon, p.lat));
			Odv odv = new Odv(c.getX(), c.getY());
			// name is null for waypoints without a name element.
			odv.setName(p.name);
			odvs.add(odv);
		}
		return odvs;
	}
}
