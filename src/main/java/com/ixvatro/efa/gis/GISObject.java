/*
 * Turns GIS objects into a compact binary stream and back. toBytes writes a type byte, then the
 * id, the name, the attribute pairs and the route points as double pairs. readObject reads the
 * same fields in the same order and picks the subclass from the type byte. Each string carries a
 * presence flag so that null survives the round trip, and a point count of -1 marks a missing
 * route.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A GIS vector object (area or line) with ID, name, attributes and its coordinates as a Route.
 * toBytes/readObject store objects one after another in a stream for the GIS disk cache.
 */
public abstract class GISObject {

	private static final int TYPE_AREA = 1;
	private static final int TYPE_STREET = 2;

	private String id;
	private String name;
	private Route route;
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/** Appends this object to the stream in the format readObject reads. */
	public void toBytes(OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		// Every subclass that is not a Street is written as an area, so it comes back as an Area.
		out.writeByte(this instanceof Street ? TYPE_STREET : TYPE_AREA);
		writeString(out, id);
		writeString(out, name);
		out.writeInt(attributes.size());
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			writeString(out, e.getKey());
			writeString(out, e.getValue());
		}
		// -1 keeps "no route" apart from an empty route with 0 points; readObject builds a Route
		// for a count of 0 or more.
		int points = route == null ? -1 : route.getNumRoutePoints();
		out.writeInt(points);
		for (int i = 0; i < points; i++) {
			RoutePoint p = route.getPoint(i);
			out.writeDouble(p.getX());
			out.writeDouble(p.getY());
		}
		// Flushes the wrapper so the bytes reach the underlying stream, which the caller still
		// owns and must close.
		out.flush();
	}

	/** Reads the next object written by toBytes; null at the end of the stream. */
	public static GISObject readObject(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		// read() returns -1 only at a clean end of the stream, which ends a sequence of objects;
		// an end of stream inside an object is reported as a truncated object.
		int type = in.read();
		if (type == -1) return null;
		GISObject obj;
		if (type == TYPE_STREET) obj = new Street();
		else if (type == TYPE_AREA) obj = new Area();
		else throw new IOException("Unknown GIS object type " + type);
		try {
			obj.id = readString(in);
			obj.name = readString(in);
			for (int n = in.readInt(); n > 0; n--) {
				String key = readString(in);
				obj.attributes.put(key, readString(in));
			}
			int points = in.readInt();
			if (points >= 0) {
				obj.route = new Route();
				for (int i = 0; i < points; i++) {
					double x = in.readDouble();
					obj.route.addPoint(new RoutePoint(x, in.readDouble()));
				}
			}
		} catch (EOFException e) {
			throw new IOException("Truncated GIS object", e);
		}
		return obj;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// writeUTF cannot encode null, hence the flag; it also throws UTFDataFormatException for
		// strings longer than 65535 encoded bytes.
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
