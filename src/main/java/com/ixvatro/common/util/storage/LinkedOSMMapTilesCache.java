package com.ixvatro.common.util.storage;

/**
 * The linked tiles cache stored in the "shared_osm_tiles" directory.
 */
public class LinkedOSMMapTilesCache extends LinkedCache implements ICache {

	public LinkedOSMMapTilesCache() {
		super("shared_osm_tiles");
	}
}
