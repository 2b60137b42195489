package com.ixvatro.common.map.tiles;

import android.content.Context;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;

import java.io.IOException;

/**
 * Reads and writes tiles of one map type on the external storage: the shared (linked) cache
 * holds the tiles of saved paths and offline regions, the other one the tiles seen while browsing.
 */
public class TileFileSystemProvider {

	private final ICache tilesCache;

	/**
	 * @param shared true for the linked cache of saved tiles
	 * @param type the map type: "map", "sat", "hyb", "osm" or "it_los"
	 */
	public TileFileSystemProvider(Context context, boolean shared, String type) {
		ExternalStorageManager esm = ExternalStorageManager.getInstance();
		ICache cache = ExternalStorageManager.createCache(type, shared);
		// A cache of the same class already registered is reused, so providers of one type share
		// one cache.
		ICache registered = esm.getCache(cache.getClass());
		tilesCache = registered != null ? registered : esm.registerCache(cache);
	}

	public ICache getTilesCache() {
		return tilesCache;
	}

	/** the tile's bytes or null, if it is not stored */
	public byte[] loadTile(String key) {
		try {
			// Without a directory nothing is read and the tile counts as not stored.
			if (tilesCache.getDirectory() != null)
				return tilesCache.loadFile(key);
		} catch (IOException e) {
			// A read error counts as a missing tile, so the caller falls back to the next source.
			MDVLogger.w("TileFileSystemProvider", "Could not read tile " + key + ": " + e.getMessage());
		}
		return null;
	}

	public void saveTile(String key, byte[] data) {
		try {
			if (tilesCache.getDirectory() != null && data != null)
				tilesCache.writeFile(key, data);
		} catch (IOException e) {
			MDVLogger.w("TileFileSystemProvider", "Could not write tile " + key + ": " + e.getMessage());
		}
	}
}
