package com.ixvatro.common.util.storage;

/**
 * The linked tiles cache stored in the "shared_map_tiles" directory.
 */
public class LinkedMapTilesCache extends LinkedCache implements ICache {

	public LinkedMapTilesCache() {
		super("shared_map_tiles");
	}
}
