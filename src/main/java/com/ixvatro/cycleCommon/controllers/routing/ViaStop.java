/*
 * Holds one via point: its place, a numeric mode code, an index and an interchange duration; mode
 * strings map to codes case-insensitively, with 107 as fallback.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.efa.basic.Odv;

public class ViaStop {
	public static final String MOT102_STRING = "cycleOnPT";
	public static final String MOT107_STRING = "cycle";
	
	public Odv stop;
	public int mot;
	/**
	 * Set from the URI's via number; RoutingHistory orders stops by list position instead.
	 */
	public int index;
 
	public long interchangeDuration;
	public void setMotFromString(String motString) {
		if(motString != null && motString.equalsIgnoreCase(MOT102_STRING)) {
			mot = 102; 
		} else {
			mot = 107;
		}
	}

	@Override
	public String toString() {
		return "StopMot [stop=" + stop + ", mot=" + mot + ", index=" + index
				+ ", interchangeDuration=" + interchangeDuration + "]";
	}  
}
