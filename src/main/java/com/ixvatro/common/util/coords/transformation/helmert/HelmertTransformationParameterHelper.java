/*
 * Loads named Helmert transformation parameter sets from a properties bundle into a static map the
 * first time the class is used, and answers lookups from that map. The static block runs init,
 * which reads every bundle key, parses its value of eight numbers inside braces, and stores the
 * built object under that key. Lookups never reload, so a failed or partial load stays for the
 * life of the class.
 */
package com.ixvatro.common.util.coords.transformation.helmert;

import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HelmertTransformationParameterHelper {

	/**
	 * Keyed by bundle key and filled only by init.
	 */
	private static final HashMap<String, HelmertTransformationParameter> helmertTransformationParameterMap = new HashMap<String, HelmertTransformationParameter>();
	private static PropertyResourceBundle bundle;

	static {
		init();
	}
	
	/**
	 * Returns null when the name has no entry, which includes every name when loading failed.
	 */
	public static HelmertTransformationParameter getHelmertTransformationParameter(
			final String name) {
		HelmertTransformationParameter ellipsoidParameter = null;

		if (helmertTransformationParameterMap.containsKey(name)) {
			ellipsoidParameter = helmertTransformationParameterMap.get(name);
		}
		
		return ellipsoidParameter;
	}

	private static void init() {
		try {
			bundle = (PropertyResourceBundle) ResourceBundle.getBundle("res.raw.helmert_transformation_parameters");

			// Clearing makes a repeated init hold only the bundle's current entries rather than
			// merging them with old ones.
			if (!helmertTransformationParameterMap.isEmpty()) {
				helmertTransformationParameterMap.clear();
			}

			Enumeration<String> keys = bundle.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();

				String values = bundle.getString(key);

				// The expected value layout is "{type, dX, dY, dZ, rotX, rotY, rotZ, scale}". The
				// integer type must follow the brace directly, and each later field starts two
				// characters past the preceding comma, so one separator character such as a space
				// follows every comma. For "{1, 2.5, ...}" the type reads "1" and dX reads "2.5".
				int subStringStart = values.indexOf('{');
				int subStringEnd = values.indexOf(',', subStringStart + 1);
				int type = Integer.parseInt(values.substring(
						subStringStart + 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dX = Double.parseDouble(values.substring(subStringStart
						+ 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dY = Double.parseDouble(values.substring(subStringStart
						+ 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double dZ = Double.parseDouble(values.substring(subStringStart
						+ 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotX = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotY = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));

				subStringStart = subStringEnd + 1;
				subStringEnd = values.indexOf(',', subStringStart + 1);
				double rotZ = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));
				
				subStringStart = subStringEnd + 1;
				// The last field ends at the closing brace instead of a comma.
				subStringEnd = values.indexOf('}', subStringStart + 1);
				double scale = Double.parseDouble(values.substring(subStringStart + 1, subStringEnd));
				
				HelmertTransformationParameter helmertTransformationParameter = new HelmertTransformationParameter(
						type, dX, dY, dZ, rotX, rotY, rotZ, scale);

				helmertTransformationParameterMap.put(key,
						helmertTransformationParameter);
			}

		} catch (IllegalArgumentException e) {
			// A bad number raises NumberFormatException and lands here. Entries parsed before it
			// stay in the map, and later keys are skipped. A missing bundle, a bundle of another
			// class or a broken layout lands in the general catch below.
			Log.e("CoordTrans", "Importing ellipsoid parameters failed.");
		} catch (Exception e) {
			Log.e("CoordTrans", "Could not load ellpisoid parameters!");
		}

	}

}
