package com.ixvatro.common.map.tiles;

import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.MapTilesCache;

/**
 * Housekeeping of the map tiles that are kept while browsing.
 */
public class TileManager {

	/**
	 * Deletes the map tiles cached while browsing (not the saved ones) and the tiles held in
	 * memory, so the map loads fresh tiles from the server.
	 */
	public static void clearMapTileCache() {
		ExternalStorageManager esm = ExternalStorageManager.getInstance();
		ICache cache = esm.getCache(MapTilesCache.class);
		// If none is registered yet, one is created and initialised so the stored tiles can still
		// be deleted.
		if (cache == null) {
			cache = new MapTilesCache();
			esm.initCache(cache);
		}
		cache.forceCleanCache();
		// The memory tiles of all map types are dropped, not only the map tiles.
		TileMemoryProvider.clearAll();
	}
}
