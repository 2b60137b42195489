package com.ixvatro.common.util.storage;

/**
 * The system owned cache for map tiles stored in the "map_tiles" directory; tiles expire after 30 days.
 */
public class MapTilesCache extends TilesCache implements ICache {

	public MapTilesCache() {
		super("map_tiles");
	}
}
