/*
 * Offline map regions of the stand-in server: the region list http://tiles.example/maps/offlineMaps.xml
 * (as OfflineMapRegionParser reads it), the redirect file /radlapp/maps/mapurl.txt naming the folder
 * of the county zips, and each county's zip tiles.example/maps/offlinemaps<county>.zip. Computed from
 * data/offline/regions.csv and counties.csv: a zip holds a plain map tile for every tile of the
 * county's bounding box on each zoom level of the map configuration (see StandInServer.mapConfig),
 * in the folder layout of the app's tile cache (Cache.getDirectoryStructureOfTile), named
 * row_column_level.png. tileDelayMillis slows the plain tiles (answered by StandInServer.tiles) for tests.
 */
package com.ixvatro.standin;

import com.ixvatro.standin.StandInServer.Answer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInOffline implements StandInServer.Route {

	private static final Pattern ZIP = Pattern.compile("/maps/offlinemaps(\\d+)\\.zip");
	/** Version of the region list; the data set has one. */
	private static final int VERSION = 1;

	/** Tests that pause or cancel a tile download slow each map tile answer down by this much. */
	public static volatile long tileDelayMillis = 0;

	private final Map<Integer, String[]> counties = new LinkedHashMap<>();
	private final Map<Integer, String[]> regions = new LinkedHashMap<>();
	private final Map<Integer, byte[]> zips = new ConcurrentHashMap<>();

	StandInOffline() throws IOException {
		read("offline/counties.csv", counties);
		read("offline/regions.csv", regions);
	}

	private static void read(String name, Map<Integer, String[]> into) throws IOException {
		for (String line : Files.readAllLines(new File(StandInServer.DATA, name).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				String[] c = line.split(";");
				into.put(Integer.parseInt(c[0]), c);
			}
	}

	@Override
	public Answer answer(String host, String path, Map<String, String> q, byte[] body) throws IOException {
		if (path.startsWith("/maps7/") && tileDelayMillis > 0) {
			try {
				Thread.sleep(tileDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		}
		if (path.equals("/radlapp/maps/mapurl.txt"))
			return Answer.text("text/plain", "http://tiles.example/maps/\n");
		if (!"tiles.example".equals(host))
			return null;
		if (path.equals("/maps/offlineMaps.xml"))
			return Answer.text("text/xml", regionList());
		Matcher m = ZIP.matcher(path);
		if (m.matches() && counties.containsKey(Integer.parseInt(m.group(1))))
			return new Answer(200, "application/zip", zip(Integer.parseInt(m.group(1))));
		return null;
	}

	private String regionList() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><offlineMapRegions><version>" + VERSION + "</version>");
		for (String[] r : regions.values()) {
			long bytes = 0;
			StringBuilder ids = new StringBuilder();
			for (String c : r[3].split(",")) {
				bytes += zip(Integer.parseInt(c.trim())).length;
				ids.append("<county>").append(c.trim()).append("</county>");
			}
			String size = bytes >= 1024 * 1024 ? (bytes / (1024 * 1024)) + " MB" : Math.max(1, bytes / 1024) + " KB";
			xml.append("<region><id>").append(r[0]).append("</id><name>").append(r[1]).append("</name><desc>").append(r[2])
					.append("</desc><size>").append(size).append("</size><sizeValue>").append(bytes / (1024 * 1024))
					.append("</sizeValue><counties>").append(ids).append("</counties></region>");
		}
		return xml.append("</offlineMapRegions>").toString();
	}

	/** The county's tiles on levels 0..9 of the map configuration (origin 4200000/500000, y down). */
	private byte[] zip(int county) throws IOException {
		byte[] done = zips.get(county);
		if (done != null)
			return done;
		String[] c = counties.get(county);
		double minX = Double.parseDouble(c[2]), minY = Double.parseDouble(c[3]);
		double maxX = Double.parseDouble(c[4]), maxY = Double.parseDouble(c[5]);
		byte[] tile = StandInServer.image("png", new Color(0xF2, 0xEF, 0xE6), 256).body;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.util.Set<String> folders = new java.util.HashSet<>();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			double factor = 0.0005;
			for (int level = 0; level < 10; level++, factor *= 2) {
				for (int row = tile(minY - 500000, factor); row <= tile(maxY - 500000, factor); row++)
					for (int col = tile(minX - 4200000, factor); col <= tile(maxX - 4200000, factor); col++) {
						String folder = folder(row, col, level);
						// folder entries first: the app creates only the folders the zip lists
						for (int i = folder.indexOf('/'); i > 0; i = folder.indexOf('/', i + 1))
							if (folders.add(folder.substring(0, i + 1))) {
								zip.putNextEntry(new ZipEntry(folder.substring(0, i + 1)));
								zip.closeEntry();
							}
						zip.putNextEntry(new ZipEntry(folder + row + "_" + col + "_" + level + ".png"));
						zip.write(tile);
						zip.closeEntry();
					}
			}
		}
		zips.put(county, out.toByteArray());
		return out.toByteArray();
	}

	private static int tile(double metres, double factor) {
		return (int) Math.floor(metres * factor / 256);
	}

	/** Zoomlevel<l>/columns<c00>-<c99>/column<c>/rows<r00>-<r99>/ as the app's tile cache lays tiles out. */
	private static String folder(int row, int col, int level) {
		return "Zoomlevel" + level + "/columns" + (col / 100 * 100) + "-" + (col / 100 * 100 + 99) + "/column" + col
				+ "/rows" + (row / 100 * 100) + "-" + (row / 100 * 100 + 99) + "/";
	}
}
