/*
 * EFA part of the stand-in server (http://www.cycle-net.example/ultra/): stop finder, cycling trips
 * with the elevation command (which needs the session the trip answer handed out), cycle-path
 * elevation profiles and the profile images. Every answer is computed from the request and
 * data/efa/stops.csv (stops with NAV4 coordinates and heights); a height elsewhere is the
 * distance-weighted mean of the stops' heights plus a gentle wave. The XML is the compact EFA
 * format read by efa.http.point, efa.http.trip and efa.http.elevation, written without whitespace
 * between elements because those handlers re-read the text of the last opened element.
 */
package com.ixvatro.standin;

import com.ixvatro.standin.StandInServer.Answer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves EFA-style requests from a fixed stop list: answer picks a handler by path, and the
 * handlers build XML or PNG replies from the stops and heights the constructor loads from the CSV,
 * returning null for paths this route has no answer for. Text queries go through normalize, byName
 * and quality, and coordinates through coordinate, nearest and named. trip stores each answered
 * polyline in sessions under a session and request id, and the elevation command and the
 * /ultra/elevation/ image paths look it up there, so they only work after that trip request. Every
 * height, in the XML figures and in the images, comes from height.
 */
class StandInEfa implements StandInServer.Route {

	/** A stop of the data set, or a point given by coordinates. */
	static class Point {
		/**
		 * A point parsed from coordinates keeps these defaults; the constructor overwrites them
		 * for each stop, and named replaces the -1 omc and pid with the nearest stop's.
		 */
		String id = "99999997", name, place, type = "coord";
		int omc = -1, pid = -1;
		double x, y;
	}

	/**
	 * Groups: session, request, 1-based trip number, width, height and the optional axis mark,
	 * matching the URLs elevationCommand hands out, e.g. /ultra/elevation/4711_1_1_345x400.png.
	 */
	private static final Pattern TRIP_IMAGE = Pattern.compile("/ultra/elevation/(\\d+)_(\\d+)_(\\d+)_(\\d+)x(\\d+)(_axis)?\\.png");
	private static final Pattern PATH_IMAGE = Pattern.compile("/radlapp/images/elevation_(\\w+)_(\\d+)x(\\d+)(_axis)?\\.png");
	private static final Pattern PROFILE_IMAGE = Pattern.compile("/radlapp/profile/PathElevationProfile\\.(\\w+)\\.png");
	/**
	 * Captures each "r" string of a cycle-path JSON file, which cyclePathLine splits into x,y
	 * pairs.
	 */
	private static final Pattern LEG_ROUTE = Pattern.compile("\"r\"\\s*:\\s*\"([^\"]*)\"");

	private final List<Point> stops = new ArrayList<>();
	/**
	 * Keyed by stop id; a repeated id in the CSV keeps both points in stops but only the last
	 * height, which then serves both.
	 */
	private final Map<String, Double> heights = new ConcurrentHashMap<>();
	/** sessionID -> requestID -> polyline of each trip of that answer, for the elevation command. */
	private final Map<String, Map<String, List<List<double[]>>>> sessions = new ConcurrentHashMap<>();
	/**
	 * Session ids count up from 4711; getAndIncrement gives concurrent trip requests distinct ids.
	 */
	private final AtomicInteger nextSession = new AtomicInteger(4711);

	StandInEfa() throws IOException {
		// Columns are id;name;place;omc;pid;x;y;height; lines starting with # and blank lines are
		// skipped, and a short line or a bad number throws, so the route is not built.
		for (String line : Files.readAllLines(new File(StandInServer.DATA, "efa/stops.csv").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] c = line.split(";");
			Point p = new Point();
			p.id = c[0];
			p.name = c[1];
			p.place = c[2];
			p.type = "stop";
			p.omc = Integer.parseInt(c[3]);
			p.pid = Integer.parseInt(c[4]);
			p.x = Double.parseDouble(c[5]);
			p.y = Double.parseDouble(c[6]);
			heights.put(p.id, Double.parseDouble(c[7]));
			stops.add(p);
		}
	}

	@Override
	public Answer answer(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		// Exact paths are tried first, then the three image patterns; null means this route has no
		// answer for the path.
		if (path.equals("/ultra/XML_STOPFINDER_REQUEST"))
			return xml(stopFinder(q));
		if (path.equals("/ultra/XML_COORD_REQUEST"))
			return xml(nearby(q));
		if (path.equals("/ultra/XML_TRIP_REQUEST2")) {
			String command = q.get("command");
			// A command of the form ElevationMultiTripProfile:n asks for the profile of a trip
			// stored earlier; any other request plans a new trip.
			return command != null && command.startsWith("ElevationMultiTripProfile:") ? elevationCommand(q, command) : xml(trip(q));
		}
		if (path.equals("/ultra/XML_ELEVATION_REQUEST")) {
			List<double[]> line = cyclePathLine(q.get("cyclePathID"));
			if (line == null)
				return notFound(path);
			String id = q.get("cyclePathID");
			// A cycle path's profile is always described at 600x200 with no small image; its null
			// URL drops SmallElevationFile from the attributes.
			return xml(elevation(line, "elevation_" + id + "_600x200.png", "elevation_" + id + "_600x200_axis.png", null, 600, 200));
		}
		Matcher m = TRIP_IMAGE.matcher(path);
		if (m.matches()) {
			Map<String, List<List<double[]>>> requests = sessions.get(m.group(1));
			List<List<double[]>> trips = requests == null ? null : requests.get(m.group(2));
			// The trip number in the URL is 1-based, so a path ending _1_345x400.png reads index
			// 0.
			int index = Integer.parseInt(m.group(3)) - 1;
			if (trips == null || index < 0 || index >= trips.size())
				return notFound(path);
			return png(trips.get(index), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) != null);
		}
		m = PATH_IMAGE.matcher(path);
		if (m.matches()) {
			List<double[]> line = cyclePathLine(m.group(1));
			return line == null ? notFound(path) : png(line, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4) != null);
		}
		m = PROFILE_IMAGE.matcher(path);
		if (m.matches()) {
			List<double[]> line = cyclePathLine(m.group(1));
			// The profile picture has a fixed 600x200 size and never the axis.
			return line == null ? notFound(path) : png(line, 600, 200, false);
		}
		return null;
	}

	// ---- stop finder

	private String stopFinder(Map<String, String> q) {
		// When name_sf parses as a coordinate the answer lists the nearest stops with distances,
		// or, with doNotSearchForStops_sf=1, just the point itself named after its nearest stop;
		// otherwise stops are searched by name.
		String name = q.getOrDefault("name_sf", "");
		// A missing or unparsable limit means no limit.
		int max = parseInt(q.get("anyMaxSizeHitList"), Integer.MAX_VALUE);
		StringBuilder sb = header("0", null).append("<sf>");
		Point at = coordinate(name);
		if (at != null) {
			List<Point> near = nearest(at);
			if ("1".equals(q.get("doNotSearchForStops_sf"))) {
				Point p = named(at, near.get(0));
				appendFound(sb, p, Math.round(distance(p, near.get(0))), 1000);
			} else {
				// At most three nearest stops, with quality falling by 100 each: a limit of 2
				// gives qualities 1000 and 900.
				for (int i = 0; i < near.size() && i < Math.min(max, 3); i++)
					appendFound(sb, near.get(i), Math.round(distance(at, near.get(i))), 1000 - 100 * i);
			}
		} else {
			int n = 0;
			for (Point p : byName(name)) {
				// Counts before appending, so a limit of 0 lists nothing.
				if (n++ >= max)
					break;
				appendFound(sb, p, -1, quality(name, p));
			}
		}
		return sb.append("</sf></efa>").toString();
	}

	/**
	 * Writes one <p> hit; only stops get <stateless>, and a negative distance (name hits pass -1)
	 * leaves out <ds>.
	 */
	private void appendFound(StringBuilder sb, Point p, long distance, int quality) {
		sb.append("<p><n>").append(esc(p.name)).append("</n><u>sf</u><ty>").append(p.type).append("</ty><r><id>")
				.append(p.id).append("</id>");
		if (p.type.equals("stop"))
			sb.append("<stateless>").append(p.id).append("</stateless>");
		sb.append("<omc>").append(p.omc).append("</omc><pid>").append(p.pid).append("</pid><pc>").append(esc(p.place))
				.append("</pc><c>").append(coords(p.x, p.y)).append("</c></r>");
		if (distance >= 0)
			sb.append("<ds>").append(distance).append("</ds>");
		sb.append("<qal>").append(quality).append("</qal></p>");
	}

	/** Stops whose name and place contain every word of the text (as word starts), best first. */
	private List<Point> byName(String text) {
		List<Point> found = new ArrayList<>();
		String[] words = normalize(text).split(" ");
		for (Point p : stops) {
			// A text equal to a stop id selects that stop without the word test.
			if (p.id.equals(text.trim())) {
				found.add(p);
				continue;
			}
			String[] have = normalize(p.name + " " + p.place).split(" ");
			// Starts false when the text normalizes to nothing, so an empty search matches no
			// name.
			boolean all = words.length > 0 && !words[0].isEmpty();
			for (String w : words) {
				boolean hit = false;
				for (String h : have)
					hit |= h.startsWith(w);
				all &= hit;
			}
			if (all)
				found.add(p);
		}
		// Best quality first; equal qualities in alphabetical order of place then name.
		found.sort(Comparator.comparingInt((Point p) -> -quality(text, p)).thenComparing(p -> p.place + p.name));
		return found;
	}

	private static int quality(String text, Point p) {
		String t = normalize(text), full = normalize(p.name + " " + p.place), rev = normalize(p.place + " " + p.name);
		// For a stop named Markt in place Neustadt, "markt neustadt" or "Neustadt, Markt" give
		// 1000, "neustadt" gives 900 and "mark" 800; the stop id also gives 1000.
		return t.equals(full) || t.equals(rev) || p.id.equals(text.trim()) ? 1000 : t.equals(normalize(p.place)) ? 900 : 800;
	}

	private static String normalize(String s) {
		// Runs of characters other than letters and digits become single spaces, and the padding
		// lets a leading or trailing hbf or bf match as a whole word: "Ulm Hbf." becomes "ulm
		// hauptbahnhof".
		return (" " + s.toLowerCase(Locale.GERMAN).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ")
				.replace(" hbf ", " hauptbahnhof ").replace(" bf ", " bahnhof ").trim().replaceAll(" +", " ");
	}

	/** XML_COORD_REQUEST: the stops around coord (x:y:format:), nearest first, up to max and within a radius_N. */
	private String nearby(Map<String, String> q) {
		Point at = coordinate(q.get("coord"));
		// Default 10 stops; with no radius_ parameter the radius is unlimited, with several the
		// one read last wins, and an unparsable one keeps the radius so far.
		int max = parseInt(q.get("max"), 10);
		double radius = Double.MAX_VALUE;
		for (Map.Entry<String, String> e : q.entrySet())
			if (e.getKey().startsWith("radius_"))
				radius = parseDouble(e.getValue(), radius);
		StringBuilder sb = header("0", null).append("<ci><request><mapName>NAV4</mapName></request><pis>");
		// A null coordinate lists nothing; as stops come nearest first, the first one beyond the
		// radius ends the list.
		for (int i = 0; at != null && i < max && i < stops.size(); i++) {
			Point p = nearest(at).get(i);
			if (distance(p, at) > radius)
				break;
			sb.append("<pi><id>").append(p.id).append("</id><de>").append(esc(p.name)).append("</de><ty>STOP</ty><locality>")
					.append(esc(p.place)).append("</locality><omc>").append(p.omc).append("</omc><c>").append(coords(p.x, p.y)).append("</c></pi>");
		}
		return sb.append("</pis></ci></efa>").toString();
	}

	// ---- points from the request

	/** A point written as x:y:format[:name] (also with the Point or STRNAME_ marks), else null. */
	private Point coordinate(String s) {
		// The limit of 4 keeps colons inside the name part; fewer than three parts is no
		// coordinate.
		String[] c = s == null ? new String[0] : s.split(":", 4);
		if (c.length < 3)
			return null;
		try {
			Point p = new Point();
			double x = Double.parseDouble(c[0]), y = Double.parseDouble(c[1]);
			// A format starting with WGS84 means longitude and latitude to convert; any other is
			// taken as NAV4 already; both are rounded to whole units.
			double[] nav4 = c[2].startsWith("WGS84") ? wgs84ToNav4(x, y) : new double[]{x, y};
			p.x = Math.round(nav4[0]);
			p.y = Math.round(nav4[1]);
			String name = c.length > 3 ? c[3].replace("STRNAME_", "") : "";
			// An empty name or the mark Point leaves the name null for named to fill in.
			p.name = name.isEmpty() || name.equals("Point") ? null : name;
			return p;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The trip request's point with the given prefix (origin, destination, via1...); null if unknown. */
	private Point resolve(Map<String, String> q, String prefix) {
		String name = q.get("name_" + prefix), type = q.getOrDefault("type_" + prefix, "any");
		if (type.equals("place") && q.get("place_" + prefix) != null) {
			// place_<prefix> must have three colon-separated parts, the third matching a stop's
			// pid; the first such stop in CSV order is used, and no match gives null rather than a
			// name search.
			String[] c = q.get("place_" + prefix).split(":");
			for (Point p : stops)
				if (c.length == 3 && String.valueOf(p.pid).equals(c[2]))
					return p;
			return null;
		}
		if (name == null)
			return null;
		Point at = coordinate(name);
		// A coordinate resolves to itself, named after the nearest stop.
		if (at != null)
			return named(at, nearest(at).get(0));
		List<Point> found = byName(name);
		// A name resolves to its best-ranked hit.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The coordinate point with its own name, else named after the nearest stop. */
	private static Point named(Point at, Point nearest) {
		// Changes and returns the given point; place, omc and pid come from the stop even when the
		// point has its own name.
		if (at.name == null)
			at.name = "Nähe " + nearest.name;
		at.place = nearest.place;
		at.omc = nearest.omc;
		at.pid = nearest.pid;
		return at;
	}

	private List<Point> nearest(Point at) {
		List<Point> l = new ArrayList<>(stops);
		// List.sort is stable, so stops at equal distance stay in CSV order.
		l.sort(Comparator.comparingDouble(p -> distance(p, at)));
		return l;
	}

	// ---- trips

	private String trip(Map<String, String> q) {
		String session = q.get("sessionID");
		// A missing, "0" or unknown sessionID opens a new session.
		if (session == null || session.equals("0") || !sessions.containsKey(session)) {
			session = String.valueOf(nextSession.getAndIncrement());
			sessions.put(session, new ConcurrentHashMap<>());
		}
		Map<String, List<List<double[]>>> requests = sessions.get(session);
		// Request ids count per session from 1; the empty list is registered before planning, so a
		// request that finds no trip still exists, but elevation or image requests for it get 404.
		String request = String.valueOf(requests.size() + 1);
		List<List<double[]>> lines = new ArrayList<>();
		requests.put(request, lines);

		List<Point> points = new ArrayList<>();
		List<Integer> dwell = new ArrayList<>();
		points.add(resolve(q, "origin"));
		dwell.add(0);
		// Vias are read as via1, via2 and so on until the first missing number; a via without
		// dwellTime waits 0 minutes.
		for (int i = 1; q.containsKey("name_via" + i) || q.containsKey("place_via" + i); i++) {
			points.add(resolve(q, "via" + i));
			dwell.add(parseInt(q.get("dwellTime_via" + i), 0));
		}
		points.add(resolve(q, "destination"));
		dwell.add(0);

		StringBuilder sb = header(session, request).append("<ts>");
		// Any unresolved point gives an empty <ts>, as does an origin equal to the destination
		// with no vias; the null check comes first so distance never sees null.
		if (!points.contains(null) && (points.size() > 2 || distance(points.get(0), points.get(1)) > 0)) {
			// cycleSpeed in km/h, default 16 and clamped to 5..40, becomes metres per minute: 16
			// gives about 266.7, so a 4000 m leg takes 15 minutes.
			double metresPerMinute = Math.max(5, Math.min(40, parseDouble(q.get("cycleSpeed"), 16))) * 1000 / 60;
			List<List<double[]>> legs = new ArrayList<>();
			List<Integer> minutes = new ArrayList<>();
			int total = 0;
			for (int i = 0; i + 1 < points.size(); i++) {
				List<double[]> leg = legLine(points.get(i), points.get(i + 1), i);
				legs.add(leg);
				// Each leg takes at least one minute.
				minutes.add((int) Math.max(1, Math.round(length(leg, 0, leg.size() - 1) / metresPerMinute)));
				// total adds the dwell at each leg's start point; the origin's is 0 and the
				// destination's is never used.
				total += minutes.get(i) + dwell.get(i);
			}
			long t = start(q);
			// For an arrival time the start moves back by the whole duration: 25 minutes in all
			// starts 25 minutes earlier.
			if ("arr".equals(q.get("itdTripDateTimeDepArr")))
				t -= total * 60000L;
			List<double[]> whole = new ArrayList<>();
			sb.append("<tp><ls>");
			for (int i = 0; i < legs.size(); i++) {
				// The dwell at a via is waited before its leg departs, so the departure time
				// already includes it.
				t += dwell.get(i) * 60000L;
				appendLeg(sb, points.get(i), points.get(i + 1), legs.get(i), t, t + minutes.get(i) * 60000L);
				t += minutes.get(i) * 60000L;
				// Consecutive legs share their end and start point, so later legs drop their first
				// point to avoid a duplicate in the whole line.
				whole.addAll(i == 0 ? legs.get(i) : legs.get(i).subList(1, legs.get(i).size()));
			}
			sb.append("</ls>");
			if (legs.size() > 1) {
				sb.append("<seqroutes>");
				// One sequence entry per leg, written as 1-1, 2-2 and so on.
				for (int i = 1; i <= legs.size(); i++)
					sb.append("<sr>").append(i).append('-').append(i).append("</sr>");
				sb.append("</seqroutes>");
			}
			sb.append("</tp>");
			// Only the whole trip's line is stored, so each request holds at most one trip.
			lines.add(whole);
		}
		return sb.append("</ts></efa>").toString();
	}

	/**
	 * The cycled line from a to b: out of the straight line at a third of the way, along it
	 * offset by an eighth of its length (to alternating sides leg by leg), back at two thirds;
	 * a point at least every 500 m. Bends are the first point of each of the three stretches.
	 */
	private static List<double[]> legLine(Point a, Point b, int index) {
		// Example: a=(0,0), b=(3000,0), index 0 gives inner corners (1000,375) and (2000,375);
		// stretches of about 1068, 1000 and 1068 units split into 3, 2 and 3 pieces, 9 points in
		// all, and index 1 puts the corners at y -375 instead.
		double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy), side = index % 2 == 0 ? 0.125 : -0.125;
		double[][] corners = {{a.x, a.y}, {a.x + dx / 3 - dy * side, a.y + dy / 3 + dx * side},
				{a.x + dx * 2 / 3 - dy * side, a.y + dy * 2 / 3 + dx * side}, {b.x, b.y}};
		List<double[]> line = new ArrayList<>();
		line.add(corners[0]);
		// Points less than a unit apart give a two-point line with no bends.
		if (len < 1) {
			line.add(corners[3]);
			return line;
		}
		for (int k = 0; k < 3; k++) {
			double[] p = corners[k], r = corners[k + 1];
			int pieces = (int) Math.max(1, Math.ceil(Math.hypot(r[0] - p[0], r[1] - p[1]) / 500));
			for (int j = 1; j <= pieces; j++)
				line.add(new double[]{Math.round(p[0] + (r[0] - p[0]) * j / pieces), Math.round(p[1] + (r[1] - p[1]) * j / pieces)});
		}
		return line;
	}

	private void appendLeg(StringBuilder sb, Point from, Point to, List<double[]> line, long dep, long arr) {
		sb.append("<l><ps>");
		appendPoint(sb, from, "departure", dep);
		appendPoint(sb, to, "arrival", arr);
		String towards = esc(to.name);
		// The mode fields are fixed for cycling; des names the leg's destination.
		sb.append("</ps><realtime>0</realtime><m><n>Fahrrad</n><nu>Fahrrad</nu><co>107</co><ty>107</ty><des>").append(towards)
				.append("</des><de>Fahrrad</de><dv><branch></branch><li></li><su></su><pr></pr><dct></dct><ne></ne></dv></m><pt>");
		for (int i = 0; i < line.size(); i++)
			sb.append(i > 0 ? " " : "").append(coords(line.get(i)[0], line.get(i)[1]));
		sb.append("</pt><ti>");
		// Instructions at the start and at the two bends; each ds is the stretch up to the next one and
		// its path name (HIKE_PATH_NAME) is that of the offset middle stretch or of the link roads.
		List<Integer> at = new ArrayList<>();
		at.add(0);
		// A bend is an inner point whose turn exceeds one degree; points along one straight
		// stretch lie on a line up to rounding.
		if (line.size() > 2) {
			for (int i = 1; i + 1 < line.size(); i++)
				if (Math.abs(turn(line.get(i - 1), line.get(i), line.get(i + 1))) > 1)
					at.add(i);
		}
		at.add(line.size() - 1);
		// Named after the destination's place, or its name when the place is null.
		String street = "Radweg Richtung " + (to.place != null ? to.place : to.name);
		for (int k = 0; k + 1 < at.size(); k++) {
			int i = at.get(k), next = at.get(k + 1);
			// The first instruction has no incoming direction, so its angle 0 gives STRAIGHT.
			double angle = i == 0 ? 0 : turn(line.get(i - 1), line.get(i), line.get(i + 1));
			int[] upDown = climb(line, i, next);
			sb.append("<i><di>").append(action(angle)).append("</di><man>").append(i == 0 ? "ORIGIN" : "TURN")
					.append("</man><ds>").append(Math.round(length(line, i, next))).append("</ds><up>").append(upDown[0])
					.append("</up><down>").append(upDown[1]).append("</down><n>").append(esc(street)).append("</n><c>")
					.append(coords(line.get(i)[0], line.get(i)[1])).append("</c><attrs><attr><n>HIKE_PATH_NAME</n><v>")
					.append(esc(k == 1 ? "Radweg " + from.place + "-" + to.place : "Ortsverbindung")).append("</v></attr></attrs></i>");
		}
		sb.append("</ti></l>");
	}

	private static void appendPoint(StringBuilder sb, Point p, String usage, long t) {
		// Date and time use the default time zone; planned and real-time fields get the same
		// values.
		String da = format(t, "yyyyMMdd"), time = format(t, "HHmm");
		sb.append("<p><n>").append(esc(p.name)).append("</n><u>").append(usage).append("</u><st><da>").append(da)
				.append("</da><t>").append(time).append("</t><rda>").append(da).append("</rda><rt>").append(time)
				.append("</rt></st><r><id>").append(p.id).append("</id><pc>").append(esc(p.place)).append("</pc><c>")
				.append(coords(p.x, p.y)).append("</c></r></p>");
	}

	/** Turn at b coming from a, in degrees; positive is to the left (NAV4's y axis points south). */
	private static double turn(double[] a, double[] b, double[] c) {
		// The y differences are negated so that north is positive, then atan2 of cross and dot
		// product gives the signed angle: north from (0,0) to (0,-100), then west to (-100,-100),
		// gives 90, a left turn.
		double ux = b[0] - a[0], un = a[1] - b[1], vx = c[0] - b[0], vn = b[1] - c[1];
		return Math.toDegrees(Math.atan2(ux * vn - un * vx, ux * vx + un * vn));
	}

	private static String action(double angle) {
		double a = Math.abs(angle);
		String side = angle > 0 ? "LEFT" : "RIGHT";
		// Under 10 degrees is STRAIGHT, under 45 SLIGHT_, under 135 plain, else SHARP_: 90 gives
		// LEFT, -30 gives SLIGHT_RIGHT.
		return a < 10 ? "STRAIGHT" : a < 45 ? "SLIGHT_" + side : a < 135 ? side : "SHARP_" + side;
	}

	private long start(Map<String, String> q) {
		String date = q.get("itdDate"), time = q.get("itdTime");
		if (date != null && time != null) {
			try {
				// itdTime is left-padded to four digits, so 815 reads as 08:15; an unparsable date
				// or time falls back to now.
				return new SimpleDateFormat("yyyyMMddHHmm").parse(date + String.format("%4s", time).replace(' ', '0')).getTime();
			} catch (java.text.ParseException e) {
				// fall through to now
			}
		}
		// Now, cut down to the whole minute.
		return System.currentTimeMillis() / 60000 * 60000;
	}

	// ---- elevation

	private Answer elevationCommand(Map<String, String> q, String command) {
		Map<String, List<List<double[]>>> requests = sessions.get(q.getOrDefault("sessionID", ""));
		List<List<double[]>> trips = requests == null ? null : requests.get(q.getOrDefault("requestID", ""));
		// n is the 1-based trip number after the colon; as trip stores at most one line per
		// request, only 1 finds a trip.
		int n = parseInt(command.substring(command.indexOf(':') + 1), 0);
		if (trips == null || n < 1 || n > trips.size())
			return notFound("session " + q.get("sessionID") + " expired");
		// Defaults are 345x400 for the profile and 345x42 for the small picture.
		int w = parseInt(q.get("imageWidth"), 345), h = parseInt(q.get("imageHeight"), 400);
		int w0 = parseInt(q.get("imageWidth0"), 345), h0 = parseInt(q.get("imageHeight0"), 42);
		// These URLs match TRIP_IMAGE, so the pictures are drawn when later requested, from the
		// same stored line.
		String base = "/ultra/elevation/" + q.get("sessionID") + "_" + q.get("requestID") + "_" + n + "_";
		return xml(elevation(trips.get(n - 1), base + w + "x" + h + ".png", base + w + "x" + h + "_axis.png",
				base + w0 + "x" + h0 + ".png", w, h));
	}

	private String elevation(List<double[]> line, String url, String axisUrl, String smallUrl, int w, int h) {
		// Heights along the line give the sums of rises and falls and the steepest segment in
		// percent: a 50-unit segment rising 2 gives 4.
		double length = 0, up = 0, down = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, incline = 0, decline = 0;
		double last = height(line.get(0));
		for (int i = 0; i < line.size(); i++) {
			double hi = height(line.get(i));
			min = Math.min(min, hi);
			max = Math.max(max, hi);
			if (i > 0) {
				double d = Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
				length += d;
				up += Math.max(0, hi - last);
				down += Math.max(0, last - hi);
				if (d > 0) {
					incline = Math.max(incline, (hi - last) * 100 / d);
					decline = Math.max(decline, (last - hi) * 100 / d);
				}
			}
			last = hi;
		}
		// Incline and decline are rounded to one decimal, so 4.26 gives 4.3.
		String[][] attrs = {{"pixelWidth", "" + w}, {"pixelHeight", "" + h}, {"Length", "" + Math.round(length)},
				{"TotalUpwardMeters", "" + Math.round(up)}, {"TotalDownwardMeters", "" + Math.round(down)},
				{"MaxHeightMeters", "" + Math.round(max)}, {"MinHeightMeters", "" + Math.round(min)},
				{"MaxInclinePercent", "" + Math.round(incline * 10) / 10.0}, {"MaxDeclinePercent", "" + Math.round(decline * 10) / 10.0},
				{"OrigHeightMeter", "" + Math.round(height(line.get(0)))}, {"DestHeightMeter", "" + Math.round(last)},
				{"TotalInclineMeter", "" + Math.round(up)}, {"TotalDeclineMeters", "" + Math.round(down)},
				{"AddYAxisImage", axisUrl}, {"SmallElevationFile", smallUrl}};
		// The root element is <dl>, not <efa>; a null value, such as a missing small URL, drops
		// its attribute.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><dl><ur>").append(url).append("</ur><attrs>");
		for (String[] a : attrs)
			if (a[1] != null)
				sb.append("<attr><n>").append(a[0]).append("</n><v>").append(a[1]).append("</v></attr>");
		return sb.append("</attrs></dl>").toString();
	}

	/** The height rule: stops' heights weighted by inverse squared distance, plus a wave of up to 15 m. */
	double height(double[] at) {
		double sum = 0, weights = 0;
		for (Point p : stops) {
			// The +1 keeps the weight finite exactly at a stop, where its weight of 1 far
			// outweighs the others, so the height there is nearly that stop's plus the wave.
			double w = 1 / (Math.pow(p.x - at[0], 2) + Math.pow(p.y - at[1], 2) + 1);
			sum += w * heights.get(p.id);
			weights += w;
		}
		// sin times cos keeps the wave within plus or minus 15.
		return sum / weights + 15 * Math.sin(at[0] / 2500) * Math.cos(at[1] / 3100);
	}

	/**
	 * Rises and falls between indices from and to, inclusive, each rounded.
	 */
	private int[] climb(List<double[]> line, int from, int to) {
		double up = 0, down = 0;
		for (int i = from + 1; i <= to; i++) {
			double d = height(line.get(i)) - height(line.get(i - 1));
			up += Math.max(0, d);
			down += Math.max(0, -d);
		}
		return new int[]{(int) Math.round(up), (int) Math.round(down)};
	}

	/** The points of all legs of the cycle path in the data set; null if there is no such path. */
	private static List<double[]> cyclePathLine(String id) throws IOException {
		File f = new File(StandInServer.DATA, "cyclepaths/" + id + ".json");
		// Only word characters are accepted, so the id cannot name a file outside cyclepaths; the
		// file must exist.
		if (id == null || !id.matches("\\w+") || !f.isFile())
			return null;
		List<double[]> line = new ArrayList<>();
		Matcher m = LEG_ROUTE.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		// Each "r" string holds whitespace-separated x,y pairs; points of all legs join in file
		// order, and fewer than two points count as no path.
		while (m.find())
			for (String xy : m.group(1).trim().split("\\s+"))
				line.add(new double[]{Double.parseDouble(xy.split(",")[0]), Double.parseDouble(xy.split(",")[1])});
		return line.size() < 2 ? null : line;
	}

	/** The profile as a picture (sky, ground below the height line), or its height axis. */
	private Answer png(List<double[]> line, int w, int h, boolean axis) throws IOException {
		// Sizes are clamped to 8..4000 wide and 8..2000 high.
		w = Math.max(8, Math.min(w, 4000));
		h = Math.max(8, Math.min(h, 2000));
		double length = length(line, 0, line.size() - 1), min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[] p : line) {
			min = Math.min(min, height(p));
			max = Math.max(max, height(p));
		}
		// The range is widened to multiples of 50 with 50 to spare: heights 312 to 348 give 250 to
		// 400.
		min = Math.floor(min / 50) * 50 - 50;
		max = Math.ceil(max / 50) * 50 + 50;
		// The axis picture is 40 pixels wide whatever width was asked.
		BufferedImage img = new BufferedImage(axis ? 40 : w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE3, 0xF2, 0xFD));
		g.fillRect(0, 0, img.getWidth(), h);
		if (axis) {
			g.setColor(Color.DARK_GRAY);
			g.drawLine(39, 0, 39, h);
			// A tick every 50, longer at multiples of 100.
			for (double m = min; m <= max; m += 50)
				g.drawLine(m % 100 == 0 ? 24 : 32, y(m, min, max, h), 39, y(m, min, max, h));
		} else {
			Polygon ground = new Polygon();
			ground.addPoint(0, h);
			double done = 0;
			for (int i = 0; i < line.size(); i++) {
				done += i == 0 ? 0 : Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
				// x is the share of the length covered so far; a zero-length line stays at x 0.
				ground.addPoint((int) Math.round(length > 0 ? done / length * (w - 1) : 0), y(height(line.get(i)), min, max, h));
			}
			// The two bottom corners close the ground polygon below the height line.
			ground.addPoint(w - 1, h);
			g.setColor(new Color(0x7C, 0xB3, 0x42));
			g.fillPolygon(ground);
			g.setColor(new Color(0x33, 0x69, 0x1E));
			g.drawPolygon(ground);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Answer(200, "image/png", out.toByteArray());
	}

	private static int y(double height, double min, double max, int h) {
		// max maps to row 0 and min to the bottom row: with 250..400 and h 200, height 325 gives
		// row 100.
		return (int) Math.round((max - height) / (max - min) * (h - 1));
	}

	// ---- helpers

	private StringBuilder header(String session, String request) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><now>")
				.append(format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss")).append("</now><pas><pa><n>sessionID</n><v>")
				.append(session).append("</v></pa>");
		if (request != null)
			sb.append("<pa><n>requestID</n><v>").append(request).append("</v></pa>");
		return sb.append("<pa><n>serverID</n><v>standin</v></pa></pas>");
	}

	static Answer xml(String text) {
		// Encoded as the declared ISO-8859-1; characters outside it become '?'.
		return new Answer(200, "text/xml; charset=ISO-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Answer notFound(String what) {
		return new Answer(404, "text/plain", ("not found: " + what).getBytes(StandardCharsets.UTF_8));
	}

	private static double distance(Point a, Point b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	/**
	 * Sum of segment lengths between indices from and to inclusive; from equal to to gives 0.
	 */
	private static double length(List<double[]> line, int from, int to) {
		double d = 0;
		for (int i = from + 1; i <= to; i++)
			d += Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
		return d;
	}

	private static String coords(double x, double y) {
		return Math.round(x) + "," + Math.round(y);
	}

	static String format(long t, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	static String esc(String s) {
		// Only &, < and > are escaped, enough for element text; null gives an empty string.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * null and non-numbers both land in the RuntimeException catch and give the fallback.
	 */
	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static double parseDouble(String s, double fallback) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * WGS84 longitude/latitude to NAV4: to DHDN with the inverse of the Helmert shift in
	 * res/raw/helmert_transformation_parameters.properties, then Gauss-Krüger zone 4 on Bessel.
	 */
	static double[] wgs84ToNav4(double lon, double lat) {
		// First WGS84 geodetic to cartesian coordinates, minus a translation, then the small
		// rotation and scale undone.
		double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f), la = Math.toRadians(lat), lo = Math.toRadians(lon);
		double n = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(la), 2));
		double x0 = n * Math.cos(la) * Math.cos(lo) - 598.1, y0 = n * Math.cos(la) * Math.sin(lo) - 73.7, z0 = n * (1 - e2) * Math.sin(la) - 418.2;
		double sec = Math.PI / 648000, rx = 0.202 * sec, ry = 0.045 * sec, rz = -2.455 * sec, s = 1 + 6.7e-6;
		double x = (x0 + rz * y0 - ry * z0) / s, y = (-rz * x0 + y0 + rx * z0) / s, z = (ry * x0 - rx * y0 + z0) / s;
		// From here on the Bessel ellipsoid.
		a = 6377397.155;
		f = 1 / 299.1528128;
		e2 = f * (2 - f);
		double p = Math.hypot(x, y);
		lo = Math.atan2(y, x);
		la = Math.atan2(z, p * (1 - e2));
		// Eight fixed iterations refine the latitude; p/cos(la) - n is the height above the
		// ellipsoid.
		for (int i = 0; i < 8; i++) {
			n = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(la), 2));
			la = Math.atan2(z, p * (1 - e2 * n / (n + p / Math.cos(la) - n)));
		}
		double ep2 = e2 / (1 - e2), t = Math.pow(Math.tan(la), 2), c = ep2 * Math.pow(Math.cos(la), 2);
		// Transverse Mercator series about the 12 degree meridian of zone 4, with that zone's
		// 4500000 easting offset.
		double aa = (lo - Math.toRadians(12)) * Math.cos(la), e4 = e2 * e2, e6 = e4 * e2;
		n = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(la), 2));
		double m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * la - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * la)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * la) - 35 * e6 / 3072 * Math.sin(6 * la));
		double east = 4500000 + n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
		double north = m + n * Math.tan(la) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720);
		// y is a constant minus the northing, so it grows southward, as turn assumes.
		return new double[]{east, 6160100 - north};
	}
}
