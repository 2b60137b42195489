/*
 * Immutable record of one matched journey: all four values are fixed in the constructor, and only
 * the line text and the match quality can be read back.
 */
package com.ixvatro.efa.basic;

/**
 * A journey (vehicle run) matched by the find-journeys service.
 */
public class VehicleInfo {

	private final String journeyIdentifier;
	private final String lineDirection;
	private final String lineText;
	private final int matchQuality;

	public VehicleInfo(String journeyIdentifier, String lineDirection, String lineText, int matchQuality) {
		this.journeyIdentifier = journeyIdentifier;
		this.lineDirection = lineDirection;
		this.lineText = lineText;
		this.matchQuality = matchQuality;
	}

	public String getLineText() {
		return lineText;
	}

	public int getMatchQuality() {
		return matchQuality;
	}
}
