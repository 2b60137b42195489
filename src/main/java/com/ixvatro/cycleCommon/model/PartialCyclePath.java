package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.PartialTrip;

/**
 * A leg of a cycle path as stored in the PartialCyclePaths table; id is its row id (-1 if not
 * stored), name the leg name of official paths.
 */
public class PartialCyclePath extends PartialTrip {

	private long id = -1;
	private String name;

	public PartialCyclePath() {
	}

	public PartialCyclePath(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The length of the route of this leg in meters.
	 */
	public double estimateRouteLength() {
		// Goes through getRoute, which parses the coordinate string on its first call and keeps
		// the parsed route.
		return getRoute().estimateLength();
	}
}
