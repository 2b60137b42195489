package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.RequestManager;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests tiles through the RequestManager's queue; the listener receives each TileRequest.
 */
public class TileDownloader {

	private final IHttpListener listener;
	private final ITiletStorageFormatter formatter;

	public TileDownloader(IHttpListener listener, ITiletStorageFormatter formatter) {
		this.listener = listener;
		this.formatter = formatter;
	}

	/**
	 * Queues the download of a tile.
	 * @param key the tile key "row_column_zoomlevel"
	 * @param prioritized true to put it at the head of the queue
	 */
	public void requestTile(String key, boolean prioritized) {
		// The request carries the key so the listener can tell which tile arrived.
		TileRequest request = new TileRequest(formatter.generateUrl(key), key, listener);
		RequestManager.getInstance().enqueue(request, prioritized);
	}

	/**
	 * The keys of the tiles a route crosses at a zoom level, with the tiles around them, so the
	 * surroundings of the route can be seen offline. Points are interpolated so that no tile
	 * between two far apart points is missed.
	 */
	public static Set<String> tilesForRoute(List<RoutePoint> route, MapConfiguration config, int zoomlevel) {
		Set<String> result = new LinkedHashSet<String>();
		MapConfiguration.ZoomlevelConfiguration zl = config == null ? null : config.getZoomlevel(zoomlevel);
		if (route == null || zl == null || route.isEmpty())
			return result;
		// at most half a tile between two sampled points
		double stepX = zl.getTileWidth() / 2 / zl.getPixelToWorldFactorX();
		double stepY = zl.getTileHeight() / 2 / zl.getPixelToWorldFactorY();
		double step = Math.min(stepX, stepY);
		RoutePoint prev = null;
		for (RoutePoint p : route) {
			if (prev == null) {
				// Only the first point is added by itself; a one-point route gives 9 keys.
				addWithNeighbours(result, zl.tileKey(p.x, p.y));
			} else {
				double dx = p.x - prev.x, dy = p.y - prev.y;
				// The i = n sample is p itself, e.g. 200 units at a step of 64 gives 4 samples.
				// Repeated points give n = 0 and add nothing.
				int n = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / step);
				for (int i = 1; i <= n; i++)
					addWithNeighbours(result, zl.tileKey(prev.x + dx * i / n, prev.y + dy * i / n));
			}
			prev = p;
		}
		return result;
	}

	/**
	 * Adds the 3 x 3 block around the tile; the set drops duplicates and keeps first-seen order.
	 * Indices next to row or column 0 can turn negative.
	 */
	private static void addWithNeighbours(Set<String> keys, String key) {
		String[] parts = key.split("_");
		int row = Integer.parseInt(parts[0]);
		int column = Integer.parseInt(parts[1]);
		for (int r = row - 1; r <= row + 1; r++)
			for (int c = column - 1; c <= column + 1; c++)
				keys.add(r + "_" + c + "_" + parts[2]);
	}
}
