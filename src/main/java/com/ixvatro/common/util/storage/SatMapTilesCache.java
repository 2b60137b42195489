package com.ixvatro.common.util.storage;

/**
 * The system owned cache for satellite tiles stored in the "sat_tiles" directory; tiles expire after 30 days.
 */
public class SatMapTilesCache extends TilesCache implements ICache {

	/**
	 * The directory name is fixed here, so every instance uses the same "sat_tiles" directory.
	 */
	public SatMapTilesCache() {
		super("sat_tiles");
	}
}
