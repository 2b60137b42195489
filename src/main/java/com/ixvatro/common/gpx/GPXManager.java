package com.ixvatro.common.gpx;

import android.content.Context;
import android.graphics.RectF;
import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.MDVLogger;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps the imported GPX files in the app's folder "gpx": imports, lists, saves, deletes and
 * (re)loads them. Each imported track is stored as a file of its own.
 */
public class GPXManager {

	private static final String LOG_TAG = "GPXManager";
	private static final String FOLDER = "gpx";
	private static final String SUFFIX = ".gpx";
	private static final String NS = "http://www.topografix.com/GPX/1/1";

	public interface TrackLoaderListener {
		/** called on the loading thread when all files are read */
		void onTracksLoaded();
	}

	private final File folder;
	private final List<GPX> importedGPXFiles = Collections.synchronizedList(new ArrayList<GPX>());

	public GPXManager(Context context) {
		folder = new File(context.getFilesDir(), FOLDER);
	}

	/**
	 * Reads a GPX file, checks that all its track points lie in the bounding box and stores each
	 * of its tracks (with the metadata and waypoints of the file) as an imported file.
	 * 
	 * @param bb latitudes from left to right, longitudes from bottom to top
	 * @return the imported files, one per track
	 */
	public List<GPX> importGPXFile(InputStream is, RectF bb) throws GPXException, IOException {
		GPX gpx = GPXFileParser.parse(is);
		double minLat = Math.min(bb.left, bb.right), maxLat = Math.max(bb.left, bb.right);
		double minLon = Math.min(bb.top, bb.bottom), maxLon = Math.max(bb.top, bb.bottom);
		List<GPX> result = new ArrayList<GPX>();
		for (GPXTrack track : gpx.getTracks()) {
			if (track.getNumberOfPoints() == 0) {
				continue;
			}
			for (List<GPX.Point> segment : track.getSegments()) {
				for (GPX.Point p : segment) {
					if (p.lat < minLat || p.lat > maxLat || p.lon < minLon || p.lon > maxLon) {
						throw new GPXException(GPXException.ERROR_OUT_OF_BOUNDS, "track point outside of the area: "
								+ p.lat + "," + p.lon);
					}
				}
			}
			GPX single = new GPX();
			single.getMetaData().setName(gpx.getMetaData().getName());
			single.getMetaData().setDescription(gpx.getMetaData().getDescription());
			single.getMetaData().getExtensions().putAll(gpx.getMetaData().getExtensions());
			single.getWaypoints().addAll(gpx.getWaypoints());
			single.getTracks().add(track);
			result.add(single);
		}
		if (result.isEmpty()) {
			throw new GPXException(GPXException.ERROR_PARSING, "no track in the GPX file");
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("can't create " + folder);
		}
		for (GPX single : result) {
			single.setFilename(newFilename(single.getLabelOfTrack(single.getTracks().get(0))));
			write(single);
			importedGPXFiles.add(single);
		}
		return result;
	}

	/**
	 * @return the names of the stored files, null if there are none
	 */
	public List<String> listImportedGPXFilenames() {
		String[] names = folder.list();
		if (names == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (String name : names) {
			if (name.endsWith(SUFFIX)) {
				result.add(name);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * The files loaded so far (by import or reload).
	 */
	public List<GPX> getImportedGPXFiles() {
		synchronized (importedGPXFiles) {
			return new ArrayList<GPX>(importedGPXFiles);
		}
	}

	/**
	 * Reads all stored files on a thread of its own, then tells the listener.
	 */
	public void reloadImportedGPXFilesAsync(final TrackLoaderListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<GPX> loaded = new ArrayList<GPX>();
				List<String> names = listImportedGPXFilenames();
				if (names != null) {
					for (String name : names) {
						InputStream in = null;
						try {
							in = new FileInputStream(new File(folder, name));
							GPX gpx = GPXFileParser.parse(in);
							gpx.setFilename(name);
							if (!gpx.getTracks().isEmpty()) {
								loaded.add(gpx);
							}
						} catch (Exception e) {
							MDVLogger.e(LOG_TAG, "can't read " + name, e);
						} finally {
							close(in);
						}
					}
				}
				synchronized (importedGPXFiles) {
					importedGPXFiles.clear();
					importedGPXFiles.addAll(loaded);
				}
				if (listener != null) {
					listener.onTracksLoaded();
				}
			}
		}, "GPXLoader").start();
	}

	/**
	 * Writes the file again, e.g. after renaming a track or changing the metadata extensions.
	 */
	public void saveImportedGPX(GPX gpx) {
		try {
			write(gpx);
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "can't save " + gpx.getFilename(), e);
		}
	}

	/**
	 * @return true if the file is gone
	 */
	public boolean deleteImportedGPXFile(GPX gpx) {
		File file = new File(folder, gpx.getFilename());
		boolean deleted = file.delete() || !file.exists();
		if (deleted) {
			synchronized (importedGPXFiles) {
				for (int i = importedGPXFiles.size() - 1; i >= 0; i--) {
					if (gpx.getFilename().equals(importedGPXFiles.get(i).getFilename())) {
						importedGPXFiles.remove(i);
					}
				}
			}
		}
		return deleted;
	}

	private String newFilename(String label) {
		String base = label.replaceAll("[^A-Za-z0-9_\\-]+", "_");
		if (base.length() > 40) {
			base = base.substring(0, 40);
		}
		if (base.length() == 0) {
			base = "track";
		}
		String name = base + SUFFIX;
		for (int i = 2; new File(folder, name).exists(); i++) {
			name = base + "_" + i + SUFFIX;
		}
		return name;
	}

	private void write(GPX gpx) throws IOException {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// written beside the stored file and moved over it when complete, so a failed write keeps it
		File file = new File(folder, gpx.getFilename()), written = new File(folder, gpx.getFilename() + ".tmp");
		OutputStream out = new FileOutputStream(written);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.setPrefix("", NS);
			xml.startTag(NS, "gpx");
			xml.attribute(null, "version", "1.1");
			xml.attribute(null, "creator", "GPXManager");
			GPX.MetaData md = gpx.getMetaData();
			xml.startTag(NS, "metadata");
			text(xml, "name", md.getName());
			text(xml, "desc", md.getDescription());
			if (!md.getExtensions().isEmpty()) {
				xml.startTag(NS, "extensions");
				for (Map.Entry<String, String> e : md.getExtensions().entrySet()) {
					text(xml, e.getKey(), e.getValue());
				}
				xml.endTag(NS, "extensions");
			}
			xml.endTag(NS, "metadata");
			for (GPX.Point p : gpx.getWaypoints()) {
				point(xml, "wpt", p, timeFormat);
			}
			for (GPXTrack track : gpx.getTracks()) {
				xml.startTag(NS, "trk");
				text(xml, "name", track.getName());
				for (List<GPX.Point> segment : track.getSegments()) {
					xml.startTag(NS, "trkseg");
					for (GPX.Point p : segment) {
						point(xml, "trkpt", p, timeFormat);
					}
					xml.endTag(NS, "trkseg");
				}
				xml.endTag(NS, "trk");
			}
			xml.endTag(NS, "gpx");
			xml.endDocument();
		} finally {
			out.close();
		}
		if (!written.renameTo(file)) {
			throw new IOException("can't replace " + file);
		}
	}

	private static void point(XmlSerializer xml, String tag, GPX.Point p, SimpleDateFormat timeFormat) throws IOException {
		xml.startTag(NS, tag);
		xml.attribute(null, "lat", String.valueOf(p.lat));
		xml.attribute(null, "lon", String.valueOf(p.lon));
		if (!Double.isNaN(p.ele)) {
			text(xml, "ele", String.valueOf(p.ele));
		}
		if (p.time >= 0) {
			text(xml, "time", timeFormat.format(new Date(p.time)));
		}
		text(xml, "name", p.name);
		xml.endTag(NS, tag);
	}

	private static void text(XmlSerializer xml, String tag, String value) throws IOException {
		if (value != null) {
			xml.startTag(NS, tag);
			xml.text(value);
			xml.endTag(NS, tag);
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
