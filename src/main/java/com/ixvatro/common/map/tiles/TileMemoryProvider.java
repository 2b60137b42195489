package com.ixvatro.common.map.tiles;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently drawn tile bitmaps in memory, up to MAX_MEMORY_BYTES for all
 * providers together; the least recently used tiles are dropped first. Each provider keeps its
 * tiles under its own name (the map type).
 */
public class TileMemoryProvider {

	/** the byte budget shared by all providers */
	public static int MAX_MEMORY_BYTES = 16 * 1024 * 1024;

	/**
	 * Access order: get moves a tile to the end, so iteration starts at the least recently used;
	 * containsKey does not change the order.
	 */
	private static final LinkedHashMap<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(64, 0.75f, true);
	/**
	 * Only changed while holding the lock on tiles.
	 */
	private static long usedBytes = 0;

	private final String prefix;

	public TileMemoryProvider(String name) {
		// The prefix keeps the same key of different map types apart, e.g. "map/" and "sat/".
		this.prefix = name + "/";
	}

	public Bitmap getTile(String key) {
		synchronized (tiles) {
			return tiles.get(prefix + key);
		}
	}

	public boolean hasTile(String key) {
		synchronized (tiles) {
			return tiles.containsKey(prefix + key);
		}
	}

	/** stores the tile; a null bitmap marks a tile that could not be had */
	public void putTile(String key, Bitmap tile) {
		synchronized (tiles) {
			String k = prefix + key;
			// put returns the old bitmap, so replacing a tile counts only the difference; null
			// tiles count 0 bytes.
			usedBytes += size(tile) - size(tiles.put(k, tile));
			Iterator<Map.Entry<String, Bitmap>> it = tiles.entrySet().iterator();
			while (usedBytes > MAX_MEMORY_BYTES && it.hasNext()) {
				Map.Entry<String, Bitmap> e = it.next();
				// The tile just stored is never evicted, so one tile larger than the budget stays
				// and the total can remain above it.
				if (e.getKey().equals(k))
					continue;
				usedBytes -= size(e.getValue());
				it.remove();
			}
		}
	}

	/** drops this provider's tiles */
	public void clear() {
		synchronized (tiles) {
			for (Iterator<Map.Entry<String, Bitmap>> it = tiles.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Bitmap> e = it.next();
				if (e.getKey().startsWith(prefix)) {
					usedBytes -= size(e.getValue());
					it.remove();
				}
			}
		}
	}

	/** drops the tiles of all providers */
	public static void clearAll() {
		synchronized (tiles) {
			tiles.clear();
			usedBytes = 0;
		}
	}

	private static int size(Bitmap b) {
		return b == null ? 0 : b.getRowBytes() * b.getHeight();
	}
}
