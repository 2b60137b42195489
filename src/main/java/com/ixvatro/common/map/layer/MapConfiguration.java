package com.ixvatro.common.map.layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.ixvatro.common.util.MDVLogger;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Projection and tiling of a tiled map, loaded from the config file on the server and cached in
 * the app's files directory. The file looks like
 * <pre>
 * &lt;mapConfig mapName="MRCV" tileWidth="256" tileHeight="256" yDown="false"
 *            minX=".." minY=".." maxX=".." maxY=".."&gt;
 *   &lt;zoomlevel level="0" originX=".." originY=".." factorX=".." factorY=".."/&gt;
 * &lt;/mapConfig&gt;
 * </pre>
 * Levels run from 0 (overview) upwards. Tile pixel x = (x - originX) * factorX; tile pixel y =
 * (originY - y) * factorY (world y growing north), or (y - originY) * factorY with yDown="true".
 * The bounds are optional.
 */
public class MapConfiguration {

	private static final String LOG_TAG = "MapConfiguration";

	private final String url;
	private final Runnable onLoaded;
	private Context context;
	private final Map<Integer, ZoomlevelConfiguration> zoomlevels = new TreeMap<Integer, ZoomlevelConfiguration>();
	private float tileScaleFactor = 1f;
	private boolean startedLoading = false;
	private boolean hasChanged = false;
	private String mapName = null;
	private boolean yDown = false;
	private double[] bounds = null;

	/**
	 * One zoom level: where its tile grid starts and how many screen pixels one world unit (metre)
	 * takes.
	 */
	public class ZoomlevelConfiguration {
		private final int level;
		private final double originX;
		private final double originY;
		private final double factorX;
		private final double factorY;
		private final int tileWidth;
		private final int tileHeight;

		ZoomlevelConfiguration(int level, double originX, double originY, double factorX, double factorY,
				int tileWidth, int tileHeight) {
			this.level = level;
			this.originX = originX;
			this.originY = originY;
			this.factorX = factorX;
			this.factorY = factorY;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

		public int getLevel() {
			return level;
		}

		/** screen pixels per world unit in x, with the tile scale factor applied */
		public double getPixelToWorldFactorX() {
			return factorX * tileScaleFactor;
		}

		/** screen pixels per world unit in y, with the tile scale factor applied */
		public double getPixelToWorldFactorY() {
			return factorY * tileScaleFactor;
		}

		/** width of a tile on screen */
		public double getTileWidth() {
			return tileWidth * tileScaleFactor;
		}

		/** height of a tile on screen */
		public double getTileHeight() {
			return tileHeight * tileScaleFactor;
		}

		/** screen pixel x of the world x in the level's global pixel grid */
		public double toPixelX(double x) {
			return (x - originX) * getPixelToWorldFactorX();
		}

		/** screen pixel y of the world y in the level's global pixel grid */
		public double toPixelY(double y) {
			return (yDown ? y - originY : originY - y) * getPixelToWorldFactorY();
		}

		public double toWorldX(double pixelX) {
			return originX + pixelX / getPixelToWorldFactorX();
		}

		public double toWorldY(double pixelY) {
			double d = pixelY / getPixelToWorldFactorY();
			return yDown ? originY + d : originY - d;
		}

		/** the tile key "row_column_level" of the tile holding the world point */
		public String tileKey(double x, double y) {
			int column = (int) Math.floor(toPixelX(x) / getTileWidth());
			int row = (int) Math.floor(toPixelY(y) / getTileHeight());
			return row + "_" + column + "_" + level;
		}
	}

	/**
	 * @param url the address of the config file
	 * @param onLoaded run on the main thread each time a config has been loaded; may be null
	 */
	public MapConfiguration(String url, Runnable onLoaded) {
		this.url = url;
		this.onLoaded = onLoaded;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setTileScaleFactor(float tileScaleFactor) {
		this.tileScaleFactor = tileScaleFactor;
	}

	public boolean hasStartedLoading() {
		return startedLoading;
	}

	/** true, if the last download brought a config other than the cached one */
	public boolean isHasChanged() {
		return hasChanged;
	}

	public synchronized Map<Integer, ZoomlevelConfiguration> getZoomlevels() {
		return zoomlevels;
	}

	public synchronized int getNumberOfZoomlevels() {
		return zoomlevels.size();
	}

	public synchronized ZoomlevelConfiguration getZoomlevel(int level) {
		return zoomlevels.get(level);
	}

	public synchronized boolean isValid() {
		return !zoomlevels.isEmpty();
	}

	public String getMapName() {
		return mapName;
	}

	/** true, if the world point lies within the map's bounds (or the map has none) */
	public boolean isInside(double x, double y) {
		double[] b = bounds;
		return b == null || (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]);
	}

	private File cacheFile() {
		if (context == null || url == null)
			return null;
		return new File(context.getFilesDir(), "mapconfig_" + Integer.toHexString(url.hashCode()) + ".xml");
	}

	private byte[] readCache() {
		File f = cacheFile();
		if (f == null || !f.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "Could not read cached map config " + f, e);
			return null;
		}
	}

	/**
	 * Loads the config from the cached copy, if there is one. Runs on the calling thread.
	 */
	public void loadMapConfigFromCache() {
		byte[] data = readCache();
		if (data != null)
			parse(new String(data));
	}

	/**
	 * Loads the cached config and then the one from the server in the background; the listener
	 * runs after each successful load.
	 */
	public void startLoading(Context context) {
		if (context != null)
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		startedLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] cached = readCache();
				if (cached != null && parse(new String(cached)))
					notifyLoaded();
				byte[] loaded = download();
				if (loaded != null && parse(new String(loaded))) {
					hasChanged = cached != null && !Arrays.equals(cached, loaded);
					writeCache(loaded);
					notifyLoaded();
				}
			}
		}, "MapConfigLoader").start();
	}

	private void notifyLoaded() {
		if (onLoaded == null)
			return;
		if (Looper.getMainLooper() != null)
			new Handler(Looper.getMainLooper()).post(onLoaded);
		else
			onLoaded.run();
	}

	private byte[] download() {
		if (url == null)
			return null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					MDVLogger.w(LOG_TAG, "Map config " + url + " answered " + con.getResponseCode());
					return null;
				}
				InputStream in = con.getInputStream();
				try {
					return readAll(in);
				} finally {
					in.close();
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "Could not load map config " + url, e);
			return null;
		}
	}

	private void writeCache(byte[] data) {
		File f = cacheFile();
		if (f == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "Could not cache map config " + f, e);
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * Replaces the zoom levels with those of the passed config. An unreadable or empty config
	 * leaves the current one in place.
	 */
	private boolean parse(String xml) {
		Map<Integer, ZoomlevelConfiguration> levels = new TreeMap<Integer, ZoomlevelConfiguration>();
		String name = null;
		boolean down = false;
		double[] box = null;
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			int tileWidth = 256, tileHeight = 256;
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				if ("mapConfig".equals(p.getName())) {
					name = p.getAttributeValue(null, "mapName");
					tileWidth = intAttr(p, "tileWidth", 256);
					tileHeight = intAttr(p, "tileHeight", tileWidth);
					down = "true".equals(p.getAttributeValue(null, "yDown"));
					if (p.getAttributeValue(null, "minX") != null)
						box = new double[] { dblAttr(p, "minX"), dblAttr(p, "minY"), dblAttr(p, "maxX"), dblAttr(p, "maxY") };
				} else if ("zoomlevel".equals(p.getName())) {
					int level = intAttr(p, "level", levels.size());
					double fx = dblAttr(p, "factorX");
					String fy = p.getAttributeValue(null, "factorY");
					levels.put(level, new ZoomlevelConfiguration(level, dblAttr(p, "originX"), dblAttr(p, "originY"), fx,
							fy == null ? fx : Double.parseDouble(fy), intAttr(p, "tileWidth", tileWidth),
							intAttr(p, "tileHeight", tileHeight)));
				}
			}
		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, "Invalid map config from " + url, e);
			return false;
		}
		if (levels.isEmpty())
			return false;
		synchronized (this) {
			mapName = name;
			yDown = down;
			bounds = box;
			zoomlevels.clear();
			zoomlevels.putAll(levels);
		}
		return true;
	}

	private static int intAttr(XmlPullParser p, String name, int def) {
		String v = p.getAttributeValue(null, name);
		return v == null ? def : Integer.parseInt(v.trim());
	}

	private static double dblAttr(XmlPullParser p, String name) {
		return Double.parseDouble(p.getAttributeValue(null, name).trim());
	}

	@Override
	public String toString() {
		return "MapConfiguration [url=" + url + ", zoomlevels=" + zoomlevels.keySet() + "]";
	}
}
