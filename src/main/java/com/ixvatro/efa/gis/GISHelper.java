package com.ixvatro.efa.gis;

import android.graphics.Color;

import java.util.HashMap;

/**
 * Drawing style of GIS objects for the 3D map. An object's "color" (e.g. #80A080), "height" and
 * "width" attributes win; otherwise the defaults set by loadConfig() apply.
 */
public class GISHelper {

	private static final HashMap<String, Float> defaults = new HashMap<String, Float>();
	private static float[] areaRGB;
	private static float[] streetRGB;

	public static void loadConfig() {
		// Locks on defaults so that a reader in number() never sees a half-filled map.
		synchronized (defaults) {
			defaults.put("height", 0f);
			defaults.put("width", 6f);
			areaRGB = new float[] { 0.75f, 0.8f, 0.7f };
			streetRGB = new float[] { 0.55f, 0.55f, 0.55f };
		}
	}

	public static float getHeight(Area area) {
		return number(area, "height");
	}

	public static float getWidth(Street street) {
		return number(street, "width");
	}

	public static float[] getRGB(GISObject obj) {
		String color = obj.getAttributes().get("color");
		if (color != null) {
			try {
				// parseColor throws IllegalArgumentException for an unknown format. Any alpha part
				// is dropped; only red, green and blue are used, scaled to 0..1.
				int c = Color.parseColor(color);
				return new float[] { Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f };
			} catch (IllegalArgumentException e) {
				// fall back to the default colour
			}
		}
		// Loads the defaults lazily. The array is cloned so that callers cannot change the shared
		// default colours.
		if (areaRGB == null) loadConfig();
		return (obj instanceof Street ? streetRGB : areaRGB).clone();
	}

	private static float number(GISObject obj, String attribute) {
		String value = obj.getAttributes().get(attribute);
		if (value != null) {
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				// fall back to the default
			}
		}
		synchronized (defaults) {
			// attribute must be a key that loadConfig() puts ("height" or "width"). Otherwise
			// get() returns null and unboxing it throws a NullPointerException.
			if (defaults.isEmpty()) loadConfig();
			return defaults.get(attribute);
		}
	}
}
