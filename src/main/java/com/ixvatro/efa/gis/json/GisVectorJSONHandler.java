/*
 * Turns the map server's JSON vector response into Street and Area objects with Jackson's
 * streaming parser. Each object is appended to the caller's list and, as soon as it is built,
 * announced to the optional live listener. Both parseResponse overloads create a parser and
 * delegate to parse(), while abort() only clears a flag that callers read afterwards.
 */
package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GisVectorJSONHandler {

	/**
	 * Receives (this handler, new object) once per parsed object.
	 */
	private LiveUpdateListener liveListener;

	private boolean isActive = true;

	public void abort() {
		this.isActive = false;
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return this.isActive;
	}

	/**
	 * Expects a root array of objects with fields t (type), l (label), c (coordinate string) and a
	 * (array of {k, v} objects); reading follows token order alone.
	 */
	protected void parse(ArrayList<GISObject> results, JsonParser jp) throws IOException, JsonParseException {
		MessageDigest sha;
		try {
			// One SHA-1 instance serves the whole parse; digest() resets it, so each ID covers
			// only its own object's text.
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}
		jp.nextToken();	//skip start of root node: objects
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			// Read object
			GISObject gisObj;
			String type = null;
			String label = null;
			String coords = null;
			GISObject newMatch = new Area();
			HashMap<String, String> attributes = new HashMap<String, String>();
			String attributeKey = null;
			String attributeValue = null;
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken();	//move to value, or START_ARRAY/ START_OBJECT to skip
				if (fieldname.equals("t")) {
					type = jp.getText();
				}
				if (fieldname.equals("l")) {
					label = jp.getText();
					// A literal "null" label becomes "", so neither names nor IDs carry that word.
					if (label.equals("null")) {
						label = "";
					}
				}
				if (fieldname.equals("c")) {
					coords = jp.getText();
				}
				if (fieldname.equals("a")) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						//Read new Attribute object
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							fieldname = jp.getCurrentName();
							jp.nextToken(); // move to value, or START_ARRAY/START_OBJECT to skip
							if (fieldname.equals("k")) {
								attributeKey = jp.getText();
							}
							if (fieldname.equals("v")) {
								attributeValue = jp.getText();
								// Each v is stored under the most recently read k, so within an
								// attribute k must come before v.
								attributes.put(attributeKey, attributeValue);
							}
						}
					}
				}
			}
			// Only the type STREETNAME yields a Street; every other type becomes an Area.
			if (type.equals("STREETNAME")) {
				gisObj = new Street();
				((Street)gisObj).setRoute(new Route());
				Route.parseRoute(((Street)gisObj).getRoute(), coords, 0);
			}
			else {
				gisObj = new Area();
				((Area)gisObj).setRoute(new Route());
				Route.parseRoute(((Area)gisObj).getRoute(), coords, 0);
			}
			// The ID for type STREETNAME and label "Main" is the hash of "STREETNAME;Main;" plus
			// the coordinates, so identical objects get identical IDs across requests.
			String id = type + ";" + label + ";" + coords;
			sha.update(id.getBytes());
			byte[] digest = sha.digest();
			// The 20 digest bytes are turned into a String with the platform default charset.
			gisObj.setID(new String(digest));
			gisObj.setName(label);
			gisObj.getAttributes().putAll(attributes);
			results.add(gisObj);
			if (liveListener != null) {
				liveListener.onContentUpdate(this, gisObj);
			}
		}
	}

	public void parseResponse(byte[] bytesJSON, ArrayList<GISObject> results) {
		// Any exception is printed and swallowed; results keeps whatever objects were added before
		// the failure.
		try {
			JsonFactory fac = new JsonFactory();
			JsonParser jp = fac.createJsonParser(bytesJSON);
			parse(results, jp);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void parseResponse(InputStream inputStream, ArrayList<GISObject> results) {
		try {
			JsonFactory fac = new JsonFactory();
			JsonParser jp = fac.createJsonParser(inputStream);
			parse(results, jp);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}
}
