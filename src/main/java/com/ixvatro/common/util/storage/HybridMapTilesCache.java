package com.ixvatro.common.util.storage;

/**
 * The system owned cache for hybrid tiles stored in the "hybrid_tiles" directory; tiles expire after 30 days.
 */
public class HybridMapTilesCache extends TilesCache implements ICache {

	public HybridMapTilesCache() {
		super("hybrid_tiles");
	}
}
