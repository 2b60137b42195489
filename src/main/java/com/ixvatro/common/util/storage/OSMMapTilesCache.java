package com.ixvatro.common.util.storage;

/**
 * The system owned cache for OpenStreetMap tiles stored in the "osm_tiles" directory; tiles expire after 30 days.
 */
public class OSMMapTilesCache extends TilesCache implements ICache {

	public OSMMapTilesCache() {
		super("osm_tiles");
	}
}
