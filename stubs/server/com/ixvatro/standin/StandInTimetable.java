/*
 * Timetable part of the stand-in EFA (http://www.cycle-net.example/ultra/ and the profile and
 * journey-matching servers): departures (XML_DM_REQUEST), public-transport trips (XML_TRIP_REQUEST2 without cycleSpeed), lines serving a stop, line finder, line
 * stops and paths, line search (ROP), vehicle positions (VELOC), service notes (XML_ADDINFO_REQUEST),
 * park+ride objects, nearby stops and POIs by filter (XML_COORD_REQUEST with type_N), GIS vectors of
 * a bounding box (XSLT_COORD_REQUEST), the personalisation server (.../Personalization/...) and
 * journey matching (FIND_JOURNEYS). Everything is computed from the request, the clock and the small
 * data set in data/efa (stops.csv, lines.csv, notes.csv, pois.csv, parking.csv, gis.csv): each line
 * runs in both directions (H = listed order, R = reversed) from its first to its last departure at the
 * given headway. XML is written without whitespace between elements, as the handlers want it.
 */
package com.ixvatro.standin;

import static com.ixvatro.standin.StandInEfa.esc;
import static com.ixvatro.standin.StandInEfa.format;
import static com.ixvatro.standin.StandInEfa.parseInt;
import static com.ixvatro.standin.StandInEfa.xml;

import com.ixvatro.standin.StandInServer.Answer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StandInTimetable implements StandInServer.Route {

	static class Stop {
		String id, name, place;
		int omc;
		double x, y;
	}

	static class Line {
		String net, li, number, project;
		int mot, first, last, headway, leg, delay;
		List<Stop> stops = new ArrayList<>();

		List<Stop> stops(String dir) {
			List<Stop> l = new ArrayList<>(stops);
			if (dir.equals("R"))
				Collections.reverse(l);
			return l;
		}

		String efaId(String dir) {
			return net + ":" + li + "::" + dir + ":" + project;
		}

		String towards(String dir) {
			Stop s = stops(dir).get(stops.size() - 1);
			return s.place + " " + s.name;
		}
	}

	/** One run of a line: its line, direction and start (ms) at the first stop. */
	static class Run {
		Line line;
		String dir;
		long start;

		long at(int i) {
			return start + i * line.leg * 60000L;
		}
	}

	private final List<Stop> stops = new ArrayList<>();
	private final List<Line> lines = new ArrayList<>();
	private final List<String[]> notes, pois, parking, gis;
	/** Personalisation server: username -> password, profile id; profile id -> services (id -> ServiceID). */
	private final Map<String, String[]> profiles = new ConcurrentHashMap<>();
	private final Map<Integer, Map<Integer, String>> services = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(100);

	StandInTimetable() throws IOException {
		for (String[] c : rows("stops.csv")) {
			Stop s = new Stop();
			s.id = c[0];
			s.name = c[1];
			s.place = c[2];
			s.omc = Integer.parseInt(c[3]);
			s.x = Double.parseDouble(c[5]);
			s.y = Double.parseDouble(c[6]);
			stops.add(s);
		}
		for (String[] c : rows("lines.csv")) {
			Line l = new Line();
			l.net = c[0];
			l.li = c[1];
			l.number = c[2];
			l.mot = Integer.parseInt(c[3]);
			l.project = c[4];
			for (String id : c[5].split(","))
				l.stops.add(stop(id));
			l.first = minutes(c[6]);
			l.last = minutes(c[7]);
			l.headway = Integer.parseInt(c[8]);
			l.leg = Integer.parseInt(c[9]);
			l.delay = Integer.parseInt(c[10]);
			lines.add(l);
		}
		notes = rows("notes.csv");
		pois = rows("pois.csv");
		parking = rows("parking.csv");
		gis = rows("gis.csv");
	}

	@Override
	public Answer answer(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (path.endsWith("/FIND_JOURNEYS")) // only on this stand-in's own host, never at the code's fixed address
			return "www.cycle-net.example".equals(host) ? json(findJourneys(new String(body, StandardCharsets.UTF_8)))
					: new Answer(403, "text/plain", ("no journey matching at " + host).getBytes(StandardCharsets.UTF_8));
		if (path.contains("/Personalization/"))
			return profile(path.substring(path.indexOf("/Personalization/") + 17), q, new String(body, StandardCharsets.UTF_8));
		if (!path.startsWith("/ultra/"))
			return null;
		switch (path.substring(7)) {
			case "XML_DM_REQUEST":
				return xml(departures(q));
			case "XSLT_DM_REQUEST":
				return "1".equals(q.get("itdLPxx_services")) ? json(servingLines(q)) : null;
			case "XSLT_LINEFINDER_REQUEST":
				return json(lineFinder());
			case "XSLT_GEOOBJECT_REQUEST":
				return json(lineStops(q));
			case "XSLT_ROP_REQUEST":
				return json(rop(q.getOrDefault("lineName", "")));
			case "VELOC":
				return json(veloc(q.getOrDefault("LineID", ""), System.currentTimeMillis()));
			case "XML_ADDINFO_REQUEST":
				return xml(addInfo(q));
			case "XML_PARKOBJECT_REQUEST":
				return xml(parkObject(q.get("paID"), System.currentTimeMillis()));
			case "XML_COORD_REQUEST":
				return q.containsKey("type_1") ? xml(coordByFilter(q)) : null;
			case "XSLT_COORD_REQUEST":
				return json(gisVectors(q));
			case "XML_TRIP_REQUEST2": // cycling requests and commands go on to StandInEfa
				return q.containsKey("cycleSpeed") || q.containsKey("command") ? null : ptTrip(q);
			default:
				return null;
		}
	}

	// ---- departures

	private String departures(Map<String, String> q) {
		Stop at = "coord".equals(q.get("type_dm")) ? nearest(q.get("name_dm")) : find(q.get("name_dm"));
		boolean arr = "arr".equals(q.get("itdDateTimeDepArr"));
		int limit = parseInt(q.get("limit"), 10);
		long from = time(q);
		StringBuilder sb = header().append("<dps>");
		if (at != null) {
			List<Object[]> found = new ArrayList<>();
			for (Run r : runs(from - 24 * 3600000L, from + 2 * 24 * 3600000L)) {
				int i = r.line.stops(r.dir).indexOf(at);
				if (i < 0 || (arr ? i == 0 : i == r.line.stops.size() - 1) || r.at(i) < from)
					continue;
				found.add(new Object[]{r, i});
			}
			found.sort(Comparator.comparingLong(o -> ((Run) o[0]).at((Integer) o[1])));
			for (Object[] o : found.subList(0, Math.min(limit, found.size())))
				appendDeparture(sb, (Run) o[0], (Integer) o[1], arr, "NAV4".equals(q.get("coordOutputFormat")));
		}
		return sb.append("</dps></efa>").toString();
	}

	private void appendDeparture(StringBuilder sb, Run r, int i, boolean arr, boolean coords) {
		Line l = r.line;
		List<Stop> seq = l.stops(r.dir);
		Stop s = seq.get(i);
		long t = r.at(i);
		sb.append("<dp><n>").append(esc(s.name)).append("</n>").append(arr ? "<isArrival>1</isArrival>" : "")
				.append("<realtime>").append(l.delay >= 0 ? 1 : 0).append("</realtime><st><da>").append(format(t, "yyyyMMdd"))
				.append("</da><t>").append(format(t, "HHmm")).append("</t>");
		if (l.delay >= 0)
			sb.append("<rda>").append(format(t + l.delay * 60000L, "yyyyMMdd")).append("</rda><rt>")
					.append(format(t + l.delay * 60000L, "HHmm")).append("</rt>");
		sb.append("</st><m><n>").append(esc(l.number)).append("</n><nu>").append(esc(l.number)).append("</nu><ty>").append(l.mot)
				.append("</ty><co>").append(l.mot).append("</co>");
		sb.append(arr ? "<from>" + esc(seq.get(0).place + " " + seq.get(0).name) + "</from>" : "<des>" + esc(l.towards(r.dir)) + "</des>");
		sb.append("<dv><branch>").append(l.li, 0, 2).append("</branch><li>").append(l.li).append("</li><su></su><pr>").append(l.project)
				.append("</pr><dct>").append(r.dir).append("</dct><ne>").append(l.net).append("</ne></dv></m><r><id>").append(s.id)
				.append("</id><pl>#").append(r.dir.equals("H") ? 1 : 2).append("</pl>");
		if (coords)
			sb.append("<c>").append(xy(s.x, s.y)).append("</c>");
		sb.append("</r>");
		for (String[] n : notesOn(format(t, "yyyyMMdd")))
			if (Arrays.asList(n[1].split(" ")).contains(l.li))
				sb.append("<no><he>").append(esc(n[6])).append("</he><tx>").append(esc(n[7])).append("</tx><pri>").append(n[5]).append("</pri></no>");
		sb.append("<ss>");
		for (int k = i + 1; !arr && k < seq.size(); k++)
			sb.append("<s>").append(seq.get(k).id).append(';').append(esc(seq.get(k).place + " " + seq.get(k).name)).append(';')
					.append(format(r.at(k), "yyyyMMdd")).append(';').append(format(r.at(k), "HHmm")).append(';')
					.append((long) seq.get(k).x).append(':').append((long) seq.get(k).y).append(":NAV4")
					.append(l.delay >= 0 ? ";" + l.delay : "").append("</s>");
		sb.append("</ss></dp>");
	}

	// ---- public-transport trips

	/**
	 * The run of a line from origin to destination departing first after (arriving last before) the
	 * time, its delay only if useRealtime=1, with the notes of that day on the line or on either stop;
	 * null (no public-transport trip) if no line serves both stops in that order.
	 */
	private Answer ptTrip(Map<String, String> q) {
		Stop from = find(q.get("name_origin")), to = find(q.get("name_destination"));
		boolean arr = "arr".equals(q.get("itdTripDateTimeDepArr")), rt = "1".equals(q.get("useRealtime"));
		long t = time(q);
		Run best = null;
		int bi = 0, bj = 0;
		for (Run r : from == null || to == null ? new ArrayList<Run>() : runs(t - 24 * 3600000L, t + 2 * 24 * 3600000L)) {
			int i = r.line.stops(r.dir).indexOf(from), j = r.line.stops(r.dir).indexOf(to);
			if (i >= 0 && j > i && (arr ? r.at(j) <= t && (best == null || r.at(j) > best.at(bj)) : r.at(i) >= t && (best == null || r.at(i) < best.at(bi)))) {
				best = r;
				bi = i;
				bj = j;
			}
		}
		if (best == null)
			return null;
		Line l = best.line;
		List<Stop> seq = l.stops(best.dir);
		int delay = rt ? l.delay : -1;
		StringBuilder sb = header().append("<ts><tp><ls><l><ps>");
		for (int k : new int[]{bi, bj}) {
			Stop s = seq.get(k);
			long at = best.at(k);
			sb.append("<p><n>").append(esc(s.name)).append("</n><u>").append(k == bi ? "departure" : "arrival").append("</u><st><da>")
					.append(format(at, "yyyyMMdd")).append("</da><t>").append(format(at, "HHmm")).append("</t>");
			if (delay >= 0)
				sb.append("<rda>").append(format(at + delay * 60000L, "yyyyMMdd")).append("</rda><rt>").append(format(at + delay * 60000L, "HHmm")).append("</rt>");
			sb.append("</st><r><id>").append(s.id).append("</id><pc>").append(esc(s.place)).append("</pc><c>").append(xy(s.x, s.y)).append("</c></r></p>");
		}
		sb.append("</ps><realtime>").append(delay >= 0 ? 1 : 0).append("</realtime><m><n>").append(esc(l.number)).append("</n><nu>")
				.append(esc(l.number)).append("</nu><co>").append(l.mot).append("</co><ty>").append(l.mot).append("</ty><des>")
				.append(esc(l.towards(best.dir))).append("</des><dv><branch>").append(l.li, 0, 2).append("</branch><li>").append(l.li)
				.append("</li><su></su><pr>").append(l.project).append("</pr><dct>").append(best.dir).append("</dct><ne>").append(l.net)
				.append("</ne></dv></m><pt>");
		for (int k = bi; k <= bj; k++)
			sb.append(k > bi ? " " : "").append(xy(seq.get(k).x, seq.get(k).y));
		sb.append("</pt>");
		for (String[] n : notesOn(format(best.at(bi), "yyyyMMdd"))) {
			List<String> on = Arrays.asList(n[2].split(" "));
			if (Arrays.asList(n[1].split(" ")).contains(l.li) || on.contains(from.id) || on.contains(to.id))
				sb.append("<no><he>").append(esc(n[6])).append("</he><tx>").append(esc(n[7])).append("</tx><pri>").append(n[5]).append("</pri></no>");
		}
		sb.append("<ss>");
		for (int k = bi + 1; k < bj; k++)
			sb.append("<s>").append(seq.get(k).id).append(';').append(esc(seq.get(k).place + " " + seq.get(k).name)).append(';')
					.append(format(best.at(k), "yyyyMMdd")).append(';').append(format(best.at(k), "HHmm")).append(';')
					.append((long) seq.get(k).x).append(':').append((long) seq.get(k).y).append(":NAV4")
					.append(delay >= 0 ? ";" + delay : "").append("</s>");
		return xml(sb.append("</ss></l></ls></tp></ts></efa>").toString());
	}

	/** All runs of all lines starting within [from, to]. */
	private List<Run> runs(long from, long to) {
		List<Run> runs = new ArrayList<>();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		for (; c.getTimeInMillis() <= to; c.add(Calendar.DATE, 1))
			for (Line l : lines)
				for (String dir : new String[]{"H", "R"})
					for (int m = l.first; m <= l.last; m += l.headway) {
						Run r = new Run();
						r.line = l;
						r.dir = dir;
						r.start = c.getTimeInMillis() + m * 60000L;
						if (r.start >= from && r.start <= to)
							runs.add(r);
					}
		return runs;
	}

	// ---- lines

	private String servingLines(Map<String, String> q) {
		Stop at = find(q.get("name_dm"));
		StringBuilder sb = new StringBuilder("{\"services\":[");
		String sep = "";
		for (Line l : lines)
			for (String dir : new String[]{"H", "R"})
				if (at != null && l.stops.contains(at) && l.stops(dir).indexOf(at) < l.stops.size() - 1) {
					sb.append(sep).append("{\"m\":{\"n\":\"").append(l.number).append("\",\"nu\":\"").append(l.number).append("\",\"des\":\"")
							.append(l.towards(dir)).append("\",\"ty\":").append(l.mot).append(",\"co\":").append(l.mot).append(",\"dv\":{\"pr\":\"")
							.append(l.project).append("\",\"ne\":\"").append(l.net).append("\",\"dct\":\"").append(dir).append("\",\"li\":\"")
							.append(l.li).append("\"}}}");
					sep = ",";
				}
		return sb.append("]}").toString();
	}

	private String lineFinder() {
		StringBuilder sb = new StringBuilder("{\"ms\":[");
		for (int i = 0; i < lines.size(); i++) {
			Line l = lines.get(i);
			sb.append(i > 0 ? "," : "").append("{\"n\":\"").append(l.number).append("\",\"nu\":\"").append(l.number).append("\",\"des\":\"")
					.append(l.towards("H")).append("\",\"de\":\"").append(description(l, "H")).append("\",\"ty\":").append(l.mot).append(",\"co\":")
					.append(l.mot).append(",\"dv\":{\"ne\":\"").append(l.net).append("\",\"li\":\"").append(l.li).append("\"}}");
		}
		return sb.append("]}").toString();
	}

	private static String description(Line l, String dir) {
		List<Stop> seq = l.stops(dir);
		return seq.get(0).place + " - " + seq.get(seq.size() - 1).place;
	}

	/** line=net:li:ext:dir:project; the asked direction first, with command=bothdirections also the other one. */
	private String lineStops(Map<String, String> q) {
		String[] id = q.getOrDefault("line", "").split(":");
		Line l = id.length >= 5 ? line(id[0], id[1]) : null;
		List<String> dirs = new ArrayList<>();
		if (l != null) {
			dirs.add(id[3].equals("R") ? "R" : "H");
			if ("bothdirections".equals(q.get("command")))
				dirs.add(dirs.get(0).equals("H") ? "R" : "H");
		}
		StringBuilder modes = new StringBuilder(), items = new StringBuilder();
		for (String dir : dirs) {
			String sep = modes.length() > 0 ? "," : "";
			modes.append(sep).append("{\"mode\":{\"name\":\"").append(l.number).append("\",\"number\":\"").append(l.number)
					.append("\",\"product\":\"").append(l.mot == 5 ? "Bus" : "Zug").append("\",\"destination\":\"").append(l.towards(dir))
					.append("\",\"desc\":\"").append(description(l, dir)).append("\",\"diva\":{\"stateless\":\"").append(l.efaId(dir)).append("\"}}}");
			StringBuilder pathText = new StringBuilder(), points = new StringBuilder();
			int stopMeans = 1 << l.mot;
			for (Stop s : l.stops(dir)) {
				pathText.append(pathText.length() > 0 ? " " : "").append(xy(s.x, s.y));
				points.append(points.length() > 0 ? "," : "").append("{\"name\":\"").append(s.place).append(", ").append(s.name)
						.append("\",\"ref\":{\"id\":\"").append(s.id).append("\",\"platform\":\"").append(dir.equals("H") ? 1 : 2)
						.append("\",\"attrs\":[{\"name\":\"STOP_MEANS\",\"value\":\"").append(stopMeans).append("\"}],\"zone\":\"")
						.append(s.omc % 1000).append("\",\"coords\":\"").append(xy(s.x, s.y)).append("\"}}");
			}
			items.append(sep).append("{\"item\":{\"paths\":[{\"path\":\"").append(pathText).append("\"}],\"points\":[").append(points).append("]}}");
		}
		return "{\"geoObjects\":{\"params\":{\"modes\":[" + modes + "]},\"items\":[" + items + "]}}";
	}

	/** Lines whose number contains the search text (spaces ignored), one entry per direction; a single hit as object. */
	private String rop(String text) {
		String t = text.replace(" ", "").toLowerCase(Locale.GERMAN);
		List<String> hits = new ArrayList<>();
		for (Line l : lines)
			if (!t.isEmpty() && l.number.replace(" ", "").toLowerCase(Locale.GERMAN).contains(t))
				for (String dir : new String[]{"H", "R"})
					hits.add("{\"nu\":\"" + l.number + "\",\"routeDesc\":\"" + description(l, dir) + "\",\"dct\":\"" + dir + "\",\"stateless\":\""
							+ l.efaId(dir) + "\",\"motType\":\"" + l.mot + "\",\"co\":\"" + l.mot + "\",\"valid\":\"Fahrplan "
							+ Calendar.getInstance().get(Calendar.YEAR) + "\"}");
		String lns = hits.size() == 1 ? "{\"li\":" + hits.get(0) + "}" : "[" + String.join(",", hits) + "]";
		return "{\"rop\":{\"lns\":" + lns + "}}";
	}

	/** LineID=project-net-branchid-direction-: the runs of the line under way now, between their last and next stop. */
	private String veloc(String lineId, long now) {
		String[] c = lineId.split("-");
		Line l = c.length >= 4 ? line(c[1], c[2]) : null;
		StringBuilder sb = new StringBuilder("[");
		if (l != null) {
			for (Run r : runs(now - 24 * 3600000L, now)) {
				if (r.line != l || !r.dir.equals(c[3]))
					continue;
				long delayed = now - Math.max(0, l.delay) * 60000L;
				int n = l.stops.size();
				if (delayed < r.at(0) || delayed >= r.at(n - 1))
					continue;
				int i = (int) ((delayed - r.start) / (l.leg * 60000L));
				List<Stop> seq = l.stops(r.dir);
				boolean atStop = delayed - r.at(i) < 60000;
				sb.append(sb.length() > 1 ? "," : "").append("{\"ID\":\"").append(l.net).append('-').append(l.li).append('-').append(r.dir).append('-')
						.append(format(r.start, "yyyyMMddHHmm")).append("\",\"CurrentStop\":\"").append(seq.get(i).id).append('#').append(seq.get(i).name)
						.append("\",\"NextStop\":\"").append(seq.get(i + 1).id).append('#').append(seq.get(i + 1).name).append("\",\"IsAtStop\":")
						.append(atStop).append(",\"RealtimeAvailable\":").append(l.delay >= 0 ? 1 : 0).append(",\"Delay\":").append(Math.max(0, l.delay))
						.append('}');
			}
		}
		return sb.append(']').toString();
	}

	// ---- service notes, parking, nearby objects, GIS

	private List<String[]> notesOn(String yyyyMMdd) {
		List<String[]> l = new ArrayList<>();
		for (String[] n : notes)
			if (n[3].compareTo(yyyyMMdd) <= 0 && yyyyMMdd.compareTo(n[4]) <= 0)
				l.add(n);
		return l;
	}

	/** filterDateValid=dd-MM-yyyy (else all notes not yet expired). */
	private String addInfo(Map<String, String> q) {
		String d = q.get("filterDateValid");
		String day = d != null && d.matches("\\d\\d-\\d\\d-\\d{4}") ? d.substring(6) + d.substring(3, 5) + d.substring(0, 2) : null;
		StringBuilder sb = header().append("<infos>");
		for (String[] n : notes) {
			if (day != null ? !notesOn(day).contains(n) : n[4].compareTo(format(System.currentTimeMillis(), "yyyyMMdd")) < 0)
				continue;
			sb.append("<no><he>").append(esc(n[6])).append("</he><tx>").append(esc(n[7])).append("</tx><pri>").append(n[5])
					.append("</pri><ty>disruption</ty><from><da>").append(n[3]).append("</da><t>0000</t></from><until><da>").append(n[4])
					.append("</da><t>2359</t></until><lines>");
			for (String li : n[1].split(" "))
				for (Line l : lines)
					if (l.li.equals(li))
						sb.append("<li><n>").append(esc(l.number)).append("</n><nu>").append(esc(l.number)).append("</nu><co>").append(l.mot)
								.append("</co><ty>").append(l.mot).append("</ty><des>").append(esc(description(l, "H"))).append("</des><net>")
								.append(l.net).append("</net></li>");
			sb.append("</lines><stops>");
			for (String id : n[2].split(" ")) {
				Stop s = stop(id);
				sb.append("<s><id>").append(s.id).append("</id><n>").append(esc(s.place + ", " + s.name)).append("</n></s>");
			}
			sb.append("</stops></no>");
		}
		return sb.append("</infos></efa>").toString();
	}

	/** Share of a park+ride site taken at the given hour: low at night, a commuter day curve from 5 to 19 o'clock. */
	static double occupancy(double hour) {
		return hour < 5 || hour > 19 ? 0.1 : 0.1 + 0.85 * Math.sin(Math.PI * (hour - 5) / 14);
	}

	private String parkObject(String id, long now) {
		StringBuilder sb = header();
		for (String[] p : parking) {
			if (!p[0].equals(id))
				continue;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(now);
			double hour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0, share = occupancy(hour), later = occupancy(hour + 1);
			int capacity = Integer.parseInt(p[5]), occupied = (int) Math.round(capacity * share);
			sb.append("<po><n>").append(esc(p[1])).append("</n><r><id>").append(p[0]).append("</id><stateless>").append(p[0])
					.append("</stateless><c>").append(xy(Double.parseDouble(p[3]), Double.parseDouble(p[4]))).append("</c></r><attrs><attr><n>PARKING_CAPACITY</n><v>")
					.append(capacity).append("</v></attr><attr><n>LOCALITY</n><v>").append(esc(p[2])).append("</v></attr></attrs><realtime><free>")
					.append(capacity - occupied).append("</free><occ>").append(occupied).append("</occ><oct>")
					.append(later > share + 0.01 ? "rising" : later < share - 0.01 ? "falling" : "steady").append("</oct></realtime></po>");
		}
		return sb.append("</efa>").toString();
	}

	/** Stops (STOP, ANY_STOP) and POIs (POI_POINT, ANY_POI, of the draw classes inclDrawClasses_N) around coord within each filter's radius_N, nearest first. */
	private String coordByFilter(Map<String, String> q) {
		String[] c = q.getOrDefault("coord", "").split(":");
		double x = parseDouble(c.length > 1 ? c[0] : null), y = parseDouble(c.length > 1 ? c[1] : null);
		List<Object[]> found = new ArrayList<>();
		for (int i = 1; q.containsKey("type_" + i); i++) {
			String type = q.get("type_" + i);
			double radius = parseDouble(q.get("radius_" + i));
			if (radius <= 0)
				radius = Double.MAX_VALUE;
			if (type.equals("STOP") || type.equals("ANY_STOP"))
				for (Stop s : stops)
					if (Math.hypot(s.x - x, s.y - y) <= radius)
						found.add(new Object[]{Math.hypot(s.x - x, s.y - y), "<pi><id>" + s.id + "</id><de>" + esc(s.name) + "</de><ty>STOP</ty><locality>"
								+ esc(s.place) + "</locality><omc>" + s.omc + "</omc><c>" + xy(s.x, s.y) + "</c></pi>"});
			if (type.equals("POI_POINT") || type.equals("ANY_POI"))
				for (String[] p : pois) {
					double px = Double.parseDouble(p[4]), py = Double.parseDouble(p[5]);
					if (Math.hypot(px - x, py - y) > radius || q.get("inclDrawClasses_" + i) != null
							&& !Arrays.asList(q.get("inclDrawClasses_" + i).split("[:,;]")).contains(p[7]))
						continue;
					StringBuilder attrs = new StringBuilder();
					String[] levels = p[6].split("/");
					for (int k = 0; k < levels.length; k++)
						attrs.append("<attr><n>POI_HIERARCHY_").append(k).append("</n><v>").append(esc(levels[k])).append("</v></attr>");
					found.add(new Object[]{Math.hypot(px - x, py - y), "<pi><id>" + p[0] + "</id><de>" + esc(p[1]) + "</de><ty>POI_POINT</ty><locality>"
							+ esc(p[2]) + "</locality><omc>" + p[3] + "</omc><c>" + xy(px, py) + "</c><attrs>" + attrs + "</attrs></pi>"});
				}
		}
		found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
		StringBuilder sb = header().append("<ci><request><mapName>NAV4</mapName></request><pis>");
		for (Object[] o : found.subList(0, Math.min(parseInt(q.get("max"), 50), found.size())))
			sb.append(o[1]);
		return sb.append("</pis></ci></efa>").toString();
	}

	/** Objects of gis.csv with a point inside boundingBoxLU..RL whose type and draw class a filter type_N / inclDrawClasses_N asks for. */
	private String gisVectors(Map<String, String> q) {
		String[] lu = q.getOrDefault("boundingBoxLU", "").split(":"), rl = q.getOrDefault("boundingBoxRL", "").split(":");
		StringBuilder sb = new StringBuilder("[");
		if (lu.length < 2 || rl.length < 2)
			return "[]";
		double left = parseDouble(lu[0]), top = parseDouble(lu[1]), right = parseDouble(rl[0]), bottom = parseDouble(rl[1]);
		for (String[] g : gis) {
			boolean wanted = false, inside = false;
			for (int i = 1; q.containsKey("type_" + i); i++)
				wanted |= q.get("type_" + i).equals(g[0]) && (q.get("inclDrawClasses_" + i) == null
						|| Arrays.asList(q.get("inclDrawClasses_" + i).split("[:,;]")).contains(g[2]));
			for (String p : g[3].split(" ")) {
				double px = Double.parseDouble(p.split(",")[0]), py = Double.parseDouble(p.split(",")[1]);
				inside |= px >= Math.min(left, right) && px <= Math.max(left, right) && py >= Math.min(top, bottom) && py <= Math.max(top, bottom);
			}
			if (wanted && inside)
				sb.append(sb.length() > 1 ? "," : "").append("{\"t\":\"").append(g[0]).append("\",\"l\":\"").append(g[1]).append("\",\"c\":\"")
						.append(g[3]).append("\",\"a\":[{\"k\":\"DRAW_CLASS\",\"v\":\"").append(g[2]).append("\"}]}");
		}
		return sb.append(']').toString();
	}

	// ---- personalisation server

	private Answer profile(String path, Map<String, String> q, String body) {
		java.util.List<String> auth = StandInServer.HEADERS.get() == null ? null : StandInServer.HEADERS.get().get("Authorization");
		String[] user = null;
		if (auth != null && auth.get(0).startsWith("Basic ")) {
			String[] up = new String(Base64.getUrlDecoder().decode(auth.get(0).substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			String[] p = profiles.get(up[0]);
			user = p != null && up.length == 2 && p[0].equals(up[1]) ? p : null;
		}
		if (path.equals("Registry/RegisterProfile")) {
			String name = field(body, "Username"), password = field(body, "Password");
			if (name == null || password == null || profiles.containsKey(name))
				return json("{\"RegisterProfileResult\":\"Failure\"}");
			int id = nextId.incrementAndGet();
			profiles.put(name, new String[]{password, String.valueOf(id)});
			services.put(id, new ConcurrentHashMap<>());
			return json("{\"RegisterProfileResult\":\"Success\"}");
		}
		if (user == null)
			return new Answer(401, "application/json", "{\"odata.error\":{\"message\":\"not authorized\"}}".getBytes(StandardCharsets.UTF_8));
		int profileId = Integer.parseInt(user[1]);
		if (path.equals("Data/MobileDevice"))
			return json("{\"ID\":" + nextId.incrementAndGet() + ",\"ProfileID\":" + profileId + ",\"PushReference\":\"" + field(body, "PushReference") + "\"}");
		Matcher m = Pattern.compile("Data/Service(?:\\((\\d+)\\))?").matcher(path);
		if (!m.matches())
			return new Answer(404, "text/plain", new byte[0]);
		Map<Integer, String> mine = services.get(profileId);
		if (m.group(1) != null) {
			boolean deleted = mine.remove(Integer.parseInt(m.group(1))) != null;
			return new Answer(deleted ? 200 : 404, "application/json", new byte[0]);
		}
		if (!body.isEmpty()) {
			int id = nextId.incrementAndGet();
			mine.put(id, field(body, "ServiceID"));
			return json("{\"ID\":" + id + ",\"ProfileID\":" + profileId + ",\"ServiceID\":\"" + mine.get(id) + "\",\"Usage\":7}");
		}
		StringBuilder sb = new StringBuilder("{\"value\":[");
		for (Map.Entry<Integer, String> e : new java.util.TreeMap<>(mine).entrySet())
			sb.append(sb.length() > 10 ? "," : "").append("{\"ID\":").append(e.getKey()).append(",\"ProfileID\":").append(profileId)
					.append(",\"Usage\":7,\"ServiceID\":\"").append(e.getValue()).append("\"}");
		return json(sb.append("]}").toString());
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	// ---- journey matching

	/**
	 * Coordinates (NAV4 [x,y], newest first) with their DataTimestamps "/Date(ms)/": each run under way
	 * at those times is placed between its stops (linear in time); a run whose positions lie within
	 * 2 km of all given points matches, the better the nearer (MatchQuality 100 at 0 m).
	 */
	private String findJourneys(String body) {
		List<double[]> points = new ArrayList<>();
		Matcher m = Pattern.compile("\\[\\s*(-?[\\d.Ee+]+)\\s*,\\s*(-?[\\d.Ee+]+)\\s*\\]").matcher(body);
		while (m.find())
			points.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
		List<Long> times = new ArrayList<>();
		int stamps = body.indexOf("DataTimestamps");
		m = Pattern.compile("Date\\((\\d+)").matcher(stamps < 0 ? "" : body.substring(stamps, body.indexOf(']', stamps)));
		while (m.find())
			times.add(Long.parseLong(m.group(1)));
		StringBuilder sb = new StringBuilder("[");
		if (points.isEmpty() || times.size() != points.size())
			return "[]";
		for (Run r : runs(Collections.min(times) - 24 * 3600000L, Collections.max(times))) {
			double worst = 0;
			for (int i = 0; i < points.size() && worst <= 2000; i++) {
				double[] pos = position(r, times.get(i));
				worst = pos == null ? Double.MAX_VALUE : Math.max(worst, Math.hypot(pos[0] - points.get(i)[0], pos[1] - points.get(i)[1]));
			}
			if (worst <= 2000)
				sb.append(sb.length() > 1 ? "," : "").append("{\"JourneyIdentifier\":\"").append(r.line.net).append('-').append(r.line.li).append('-')
						.append(r.dir).append('-').append(format(r.start, "yyyyMMddHHmm")).append("\",\"LineDirection\":\"").append(r.line.towards(r.dir))
						.append("\",\"LineText\":\"").append(r.line.number).append("\",\"MatchQuality\":").append(Math.round(100 - worst / 20)).append('}');
		}
		return sb.append(']').toString();
	}

	private static double[] position(Run r, long t) {
		List<Stop> seq = r.line.stops(r.dir);
		long delayed = t - Math.max(0, r.line.delay) * 60000L;
		if (delayed < r.at(0) || delayed > r.at(seq.size() - 1))
			return null;
		int i = Math.min(seq.size() - 2, (int) ((delayed - r.start) / (r.line.leg * 60000L)));
		double f = (delayed - r.at(i)) / (r.line.leg * 60000.0);
		Stop a = seq.get(i), b = seq.get(i + 1);
		return new double[]{a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f};
	}

	// ---- helpers

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String line : Files.readAllLines(new File(StandInServer.DATA, "efa/" + file).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty())
				l.add(line.split(";"));
		return l;
	}

	private Stop stop(String id) {
		for (Stop s : stops)
			if (s.id.equals(id))
				return s;
		throw new IllegalArgumentException("unknown stop " + id);
	}

	/** A stop by id, or by its name and place words. */
	private Stop find(String text) {
		if (text == null)
			return null;
		for (Stop s : stops)
			if (s.id.equals(text.trim()))
				return s;
		String t = text.toLowerCase(Locale.GERMAN);
		for (Stop s : stops)
			if (t.contains(s.place.toLowerCase(Locale.GERMAN)) && t.contains(s.name.toLowerCase(Locale.GERMAN)))
				return s;
		return null;
	}

	// type_dm=coord: the stop nearest to name_dm (x:y:format:)
	private Stop nearest(String coord) {
		String[] c = coord == null ? new String[0] : coord.split(":");
		Stop best = null;
		for (Stop s : stops)
			if (c.length > 1 && (best == null || Math.hypot(s.x - parseDouble(c[0]), s.y - parseDouble(c[1]))
					< Math.hypot(best.x - parseDouble(c[0]), best.y - parseDouble(c[1]))))
				best = s;
		return best;
	}

	private Line line(String net, String li) {
		for (Line l : lines)
			if (l.net.equals(net) && l.li.equals(li))
				return l;
		return null;
	}

	private static long time(Map<String, String> q) {
		String date = q.get("itdDate"), time = q.get("itdTime");
		if (date != null && time != null) {
			try {
				return new SimpleDateFormat("yyyyMMddHHmm").parse(date + String.format("%4s", time).replace(' ', '0')).getTime();
			} catch (ParseException e) {
				// fall through to now
			}
		}
		return System.currentTimeMillis() / 60000 * 60000;
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	private static StringBuilder header() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><now>").append(format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"))
				.append("</now>");
	}

	private static Answer json(String text) {
		return new Answer(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static String xy(double x, double y) {
		return Math.round(x) + "," + Math.round(y);
	}

	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
