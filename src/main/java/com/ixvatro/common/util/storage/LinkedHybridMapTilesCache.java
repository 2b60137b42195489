package com.ixvatro.common.util.storage;

/**
 * The linked tiles cache stored in the "shared_hybrid_tiles" directory.
 */
public class LinkedHybridMapTilesCache extends LinkedCache implements ICache {
	
	/*
	 * CONSTRUCTOR
	 */
	public LinkedHybridMapTilesCache() {
		// All tiles of this cache live under the "shared_hybrid_tiles" directory.
		super("shared_hybrid_tiles");
		
	}
}
