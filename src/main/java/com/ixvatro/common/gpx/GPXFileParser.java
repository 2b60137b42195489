/*
 * Streams a GPX document through an XmlPullParser into one GPX object in a single pass. A stack of
 * open element names, a text buffer and the current track, segment and point carry the state
 * between events. Start tags open a track or segment or create a point from its lat and lon
 * attributes. End tags fill point and metadata fields from the buffered text and attach finished
 * points to their segment or to the waypoints, segments to their track, and tracks to the result.
 * Parser and number errors become a GPXException with ERROR_PARSING.
 */
package com.ixvatro.common.gpx;

import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.exception.GPXException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads GPX files (1.0 and 1.1): the name, description and extensions of the metadata, the
 * waypoints and the tracks with their segments.
 */
public class GPXFileParser {

	/** the most track points a file may hold */
	public static final int MAX_NUMBEROF_TRACKPOINTS = 20000;

	/**
	 * @throws GPXException ERROR_TOO_MANY_TRACKPOINTS above MAX_NUMBEROF_TRACKPOINTS track points,
	 *             ERROR_PARSING for a file that is no GPX
	 */
	public static GPX parse(InputStream is) throws GPXException, IOException {
		GPX gpx = new GPX();
		// Local names of the open elements, root first; its size is the current depth, and an end
		// tag reads its parent from here.
		List<String> path = new ArrayList<String>();
		// Reset at every start and end tag, so at the end tag of a leaf element it holds exactly
		// that element's text.
		StringBuilder text = new StringBuilder();
		GPXTrack track = null;
		List<GPX.Point> segment = null;
		GPX.Point point = null;
		// Counted over the whole file, not per track or segment.
		int numberOfTrackPoints = 0;
		// Set only from the root element; a well-formed document with another root is still read
		// through and rejected after the loop.
		boolean isGpx = false;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing, getName returns local names, so "gpx" and "trkpt" match
			// whether or not the document declares a namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(is, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					path.add(name);
					text.setLength(0);
					if (path.size() == 1) {
						isGpx = name.equals("gpx");
					} else if (name.equals("trk") && path.size() == 2) {
						track = new GPXTrack();
					} else if (name.equals("trkseg") && track != null) {
						segment = new ArrayList<GPX.Point>();
					} else if ((name.equals("trkpt") && segment != null) || (name.equals("wpt") && path.size() == 2)) {
						String lat = parser.getAttributeValue(null, "lat");
						String lon = parser.getAttributeValue(null, "lon");
						if (lat == null || lon == null) {
							throw new GPXException(GPXException.ERROR_PARSING, name + " without coordinates");
						}
						point = new GPX.Point(Double.parseDouble(lat), Double.parseDouble(lon));
					}
				} else if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					String name = parser.getName();
					String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
					String value = text.toString().trim();
					// A child of an open point: only ele, time and name are kept, e.g.
					// <trkpt><name>A</name></trkpt> sets point.name to "A".
					if (point != null && (parent.equals("trkpt") || parent.equals("wpt"))) {
						if (name.equals("ele")) {
							point.ele = parseElevation(value);
						} else if (name.equals("time")) {
							point.time = parseTime(value);
						} else if (name.equals("name")) {
							point.name = value;
						}
					} else if (name.equals("trkpt") && point != null) {
						// The check runs before the point is added, so the end tag of the 20001st
						// track point throws.
						if (++numberOfTrackPoints > MAX_NUMBEROF_TRACKPOINTS) {
							throw new GPXException(GPXException.ERROR_TOO_MANY_TRACKPOINTS, "more than "
									+ MAX_NUMBEROF_TRACKPOINTS + " track points");
						}
						segment.add(point);
						point = null;
					} else if (name.equals("wpt") && point != null) {
						gpx.getWaypoints().add(point);
						point = null;
					} else if (name.equals("trkseg") && segment != null) {
						track.getSegments().add(segment);
						segment = null;
					} else if (name.equals("trk") && track != null) {
						gpx.getTracks().add(track);
						track = null;
					} else if (name.equals("name") && parent.equals("trk") && track != null) {
						track.setName(value);
					} else if (name.equals("name") && parent.equals("metadata")) {
						gpx.getMetaData().setName(value);
					} else if (name.equals("desc") && parent.equals("metadata")) {
						gpx.getMetaData().setDescription(value);
					} else if (parent.equals("extensions") && path.size() == 4 && path.get(1).equals("metadata")) {
						gpx.getMetaData().addExtension(name, value);
					}
					// Popped only after the element is handled, because the parent above was read
					// with this element still on the stack.
					path.remove(path.size() - 1);
					text.setLength(0);
				}
			}
		} catch (XmlPullParserException e) {
			throw new GPXException(GPXException.ERROR_PARSING, "no valid GPX", e);
		} catch (NumberFormatException e) {
			throw new GPXException(GPXException.ERROR_PARSING, "invalid number in GPX", e);
		}
		// An empty document or one with another root ends here with ERROR_PARSING.
		if (!isGpx) {
			throw new GPXException(GPXException.ERROR_PARSING, "no GPX document");
		}
		return gpx;
	}

	private static double parseElevation(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			// NaN means no elevation, so the writer leaves the element out.
			return Double.NaN;
		}
	}

	/**
	 * ISO 8601 time as in GPX ("2012-05-01T10:11:12Z", fractions of seconds and offsets allowed),
	 * -1 if it can't be read.
	 */
	static long parseTime(String value) {
		// Drops the fraction of seconds: "2012-05-01T10:11:12.345Z" becomes
		// "2012-05-01T10:11:12Z".
		String s = value.replaceFirst("\\.\\d+", "");
		if (s.endsWith("Z")) {
			s = s.substring(0, s.length() - 1) + "+00:00";
		}
		// A time without an offset has 19 characters, e.g. "2012-05-01T10:11:12", and is taken as
		// UTC.
		if (s.length() < 20) {
			s = s + "+00:00";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// "+hh:mm" without the colon for the pattern letter Z
		int colon = s.lastIndexOf(':');
		// Time colons sit at indices 13 and 16; for "2012-05-01T10:11:12+02:00" the offset colon
		// is at 22, giving "+0200".
		if (colon > 19) {
			s = s.substring(0, colon) + s.substring(colon + 1);
		}
		try {
			return format.parse(s).getTime();
		} catch (ParseException e) {
			// -1 is the same "no time" value that a new Point starts with.
			return -1;
		}
	}
}
