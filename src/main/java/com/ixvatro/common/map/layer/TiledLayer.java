package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tiles.MdvTileStorageFormatter;
import com.ixvatro.common.map.tiles.TileDownloader;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.map.tiles.TileMemoryProvider;
import com.ixvatro.common.map.tiles.TileRequest;
import com.ixvatro.common.util.MDVLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background tiles of one map type. A tile comes from memory, else from the saved tiles
 * (paths, offline regions), else from the browsing cache, else from the tile server; downloaded
 * tiles go into the browsing cache.
 */
public class TiledLayer extends RotatableLayer implements IHttpListener {

	private static final String LOG_TAG = "TiledLayer";

	private final TileMemoryProvider memory;
	private final TileFileSystemProvider cacheProvider;
	private final TileFileSystemProvider sharedProvider;
	private final TileDownloader downloader;
	/**
	 * A single thread reads the stored tiles one at a time, in the order they were asked for.
	 */
	private final ExecutorService loader = Executors.newSingleThreadExecutor();
	/**
	 * Keys being read or downloaded; they are added on draw and removed in loaded on the loader
	 * thread, hence the synchronized set.
	 */
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * It is read on the loader thread, so a change must be seen there.
	 */
	private volatile boolean removed = false;

	/**
	 * @param baseUrl address of the tile server's tiles of this type
	 * @param extension file extension of the tiles, e.g. "png"
	 * @param useCache true to keep downloaded tiles in the browsing cache
	 * @param type the map type: "map", "sat" or "hyb"
	 * @param useSavedTiles true to show the tiles saved for paths and offline regions
	 */
	public TiledLayer(Context context, MapSurfaceView mapView, MapConfiguration mapConfig, String baseUrl,
			String extension, boolean useCache, String type, boolean useSavedTiles) {
		super(context, mapConfig);
		setMapView(mapView);
		memory = new TileMemoryProvider(type);
		cacheProvider = useCache ? new TileFileSystemProvider(context, false, type) : null;
		sharedProvider = useSavedTiles ? new TileFileSystemProvider(context, true, type) : null;
		downloader = new TileDownloader(this, new MdvTileStorageFormatter(baseUrl, 100, extension));
	}

	@Override
	public void drawLayer(Canvas canvas) {
		MapConfiguration.ZoomlevelConfiguration zl = mapConfig == null ? null : mapConfig.getZoomlevel(zoomlevel);
		// the view's viewport only fits tiles of the view's configuration
		if (zl == null || mapView == null || mapView.getMapConfiguration() != mapConfig)
			return;
		double tw = zl.getTileWidth(), th = zl.getTileHeight();
		// global pixel position of the screen's top left corner
		double left = zl.toPixelX(mapView.toWorldX(0));
		double top = zl.toPixelY(mapView.toWorldY(0));
		// a turned or shrunk map shows more than the screen: cover the circle around the center
		double half = Math.sqrt((double) getWidth() * getWidth() + (double) getHeight() * getHeight()) / 2
				/ Math.min(1f, mapView.getScaleFactor());
		double cx = left + getWidth() / 2.0, cy = top + getHeight() / 2.0;
		// floor, not a cast, so positions left of or above the origin get negative indices: -0.5
		// tiles gives -1, not 0.
		int c0 = (int) Math.floor((cx - half) / tw), c1 = (int) Math.floor((cx + half) / tw);
		int r0 = (int) Math.floor((cy - half) / th), r1 = (int) Math.floor((cy + half) / th);
		RectF dst = new RectF();
		for (int row = r0; row <= r1; row++) {
			for (int col = c0; col <= c1; col++) {
				// The key "row_col_level" is the format the formatter and the tile stores expect.
				String key = row + "_" + col + "_" + zl.getLevel();
				Bitmap tile = memory.getTile(key);
				if (tile == null) {
					// A stored null marks a tile that could not be had; it is not loaded again
					// until the memory is cleared.
					if (!memory.hasTile(key))
						load(key);
					continue;
				}
				// Tiles are placed relative to the screen's top left corner in global pixels.
				float x = (float) (col * tw - left), y = (float) (row * th - top);
				dst.set(x, y, (float) (x + tw), (float) (y + th));
				canvas.drawBitmap(tile, null, dst, paint);
			}
		}
	}

	/** loads a tile from the storage in the background, or else requests it */
	private void load(final String key) {
		// add returns false for a key already being loaded, so each tile is loaded at most once at
		// a time.
		if (removed || !pending.add(key))
			return;
		loader.execute(new Runnable() {
			@Override
			public void run() {
				// Saved tiles come before the browsing cache.
				byte[] data = sharedProvider != null ? sharedProvider.loadTile(key) : null;
				if (data == null && cacheProvider != null)
					data = cacheProvider.loadTile(key);
				if (data != null)
					loaded(key, data);
				else if (!removed)
					downloader.requestTile(key, true);
			}
		});
	}

	private void loaded(String key, byte[] data) {
		// Missing or undecodable data stores null, which marks the tile as unavailable.
		Bitmap tile = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// After removeCaches results are dropped, so the memory stays empty.
		if (!removed)
			memory.putTile(key, tile);
		// The key leaves pending only after the tile is stored, so a draw in between never sees it
		// as neither stored nor loading.
		pending.remove(key);
		if (mapView != null)
			mapView.postInvalidate();
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (!(request instanceof TileRequest))
			return;
		TileRequest tr = (TileRequest) request;
		byte[] data = HttpRequest.readStreamToArray(tr.getInputStream());
		// Only non-empty downloads go into the browsing cache.
		if (data != null && data.length > 0 && cacheProvider != null && !removed)
			cacheProvider.saveTile(tr.getKey(), data);
		loaded(tr.getKey(), data);
	}

	@Override
	public void onAborted(HttpRequest request) {
		if (request instanceof TileRequest) {
			String key = ((TileRequest) request).getKey();
			MDVLogger.v(LOG_TAG, "Tile " + key + " not loaded: " + request.getReturnCode());
			// a missing tile stays empty until the layer is reset
			loaded(key, null);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void reset() {
		// pending is cleared too, so failed and queued tiles can be asked for again; loads already
		// running still store their results.
		memory.clear();
		pending.clear();
	}

	@Override
	public void freeMemory() {
		// pending is kept, so tiles on their way still arrive.
		memory.clear();
	}

	/** lets go of the tiles; the layer is not used any more */
	public void removeCaches() {
		// removed is set first so a running load neither stores nor downloads; shutdownNow drops
		// queued loads and interrupts the running one.
		removed = true;
		memory.clear();
		pending.clear();
		loader.shutdownNow();
	}
}
