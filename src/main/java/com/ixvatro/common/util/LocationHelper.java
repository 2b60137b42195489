/*
 * Formats metres as whole metres, or above 1000 as kilometres with one optional decimal.
 */
package com.ixvatro.common.util;

import java.text.DecimalFormat;

public class LocationHelper {
	public static String distance2String(double l){
		String dist;
		if (l>1000){
			DecimalFormat df = new DecimalFormat("#.#");
			dist = df.format(l*0.001)+"km";
		} else
			dist = ((int)l)+"m";
		return dist;
	}
}
