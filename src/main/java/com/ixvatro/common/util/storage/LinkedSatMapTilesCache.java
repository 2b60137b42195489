package com.ixvatro.common.util.storage;

/**
 * The linked tiles cache stored in the "shared_sat_tiles" directory.
 */
public class LinkedSatMapTilesCache extends LinkedCache implements ICache {

	public LinkedSatMapTilesCache() {
		super("shared_sat_tiles");
	}
}
