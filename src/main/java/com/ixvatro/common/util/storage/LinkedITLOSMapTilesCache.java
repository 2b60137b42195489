package com.ixvatro.common.util.storage;

/**
 * The linked tiles cache stored in the "shared_it_los_tiles" directory.
 */
public class LinkedITLOSMapTilesCache extends LinkedCache implements ICache {

	public LinkedITLOSMapTilesCache() {
		super("shared_it_los_tiles");
	}
}
