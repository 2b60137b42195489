/*
 * Offers getters and setters for departure time, cycling speed, routing on Bayernnetz and climb
 * avoidance; the getters return fixed null or false values.
 */
package com.ixvatro.cycleCommon.ui;

import java.util.HashMap;

public class RoutingOptions {
	
	HashMap<String,String> parameters;
	
	public void setDepartureTimestamp(long timeInMillis) {
	}

	public String getCyclingSpeed() {
		return null;
	}

	public void setRouteOnBayernnetz(boolean routeOverBayernnetz) {
	}

	public boolean getRouteOnBayernnetz() {
		return false;
	}

	public void setAvoidClimbs(boolean b) {
	}

	public boolean getAvoidClimbs() {
		return false;
	}
}
