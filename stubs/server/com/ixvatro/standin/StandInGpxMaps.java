/*
 * GPX and map-update part of the stand-in server: GPX tracks at
 * http://www.cycle-portal.example/gpx/<from>-<to>[-<points>].gpx, computed as a straight track
 * between two places of data/gpx/places.csv (height interpolated, default one point per 100 m);
 * the import counter page /gpxloadandroid.htm; and http://www.mapupdate.example/app/maps/mapdate.txt,
 * whose first line (yyyyMMdd) is the date the stand-in's tiles were made, i.e. the day the server started.
 */
package com.ixvatro.standin;

import com.ixvatro.standin.StandInServer.Answer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StandInGpxMaps implements StandInServer.Route {

	private static final Pattern GPX = Pattern.compile("/gpx/([a-z]+)-([a-z]+)(?:-(\\d+))?\\.gpx");

	private final Map<String, double[]> places = new HashMap<>();
	private final String tilesDate = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY).format(new Date());
	private final AtomicInteger imports = new AtomicInteger();

	StandInGpxMaps() throws IOException {
		for (String line : Files.readAllLines(new File(StandInServer.DATA, "gpx/places.csv").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] c = line.split(";");
			places.put(c[0], new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[2]), Double.parseDouble(c[3])});
		}
	}

	@Override
	public Answer answer(String host, String path, Map<String, String> q, byte[] body) {
		if ("www.mapupdate.example".equals(host) && path.equals("/app/maps/mapdate.txt"))
			return Answer.text("text/plain", tilesDate + "\n");
		if ("www.cycle-portal.example".equals(host) && path.equals("/gpxloadandroid.htm"))
			return Answer.text("text/html", "<html><body>" + imports.incrementAndGet() + "</body></html>");
		Matcher m = GPX.matcher(path);
		if (!"www.cycle-portal.example".equals(host) || !m.matches())
			return null;
		double[] a = places.get(m.group(1)), b = places.get(m.group(2));
		if (a == null || b == null)
			return null;
		double metres = Math.hypot((b[0] - a[0]) * 111200, (b[1] - a[1]) * 111200 * Math.cos(Math.toRadians(a[0])));
		int n = m.group(3) != null ? Integer.parseInt(m.group(3)) : Math.max(2, (int) (metres / 100) + 1);
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"stand-in\""
				+ " xmlns=\"http://www.topografix.com/GPX/1/1\"><metadata><name>" + m.group(1) + " - " + m.group(2)
				+ "</name></metadata><trk><name>" + cap(m.group(1)) + " - " + cap(m.group(2)) + "</name><trkseg>");
		for (int i = 0; i < n; i++) {
			double f = (double) i / (n - 1);
			gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele></trkpt>",
					a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2])));
		}
		return Answer.text("application/gpx+xml", gpx.append("</trkseg></trk></gpx>").toString());
	}

	private static String cap(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
