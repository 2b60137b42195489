package com.ixvatro.cycleCommon.model;

/**
 * A region a cycle path belongs to; the id is the row id in the Regions table.
 */
public class Region {

	/**
	 * Defaults to 0; this class has no setter for it.
	 */
	private long id;

	public long getId() {
		return id;
	}
}
