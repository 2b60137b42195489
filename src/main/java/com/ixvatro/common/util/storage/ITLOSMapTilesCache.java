package com.ixvatro.common.util.storage;

/**
 * The system owned cache for IT-LOS (traffic state) tiles stored in the "it_los_tiles" directory; tiles expire after 30 days.
 */
public class ITLOSMapTilesCache extends TilesCache implements ICache {

	public ITLOSMapTilesCache() {
		super("it_los_tiles");
	}
}
