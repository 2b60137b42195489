package com.ixvatro.common.map.tiles;

/**
 * Turns a tile key ("row_column_zoomlevel") into the address the tile is served from.
 */
public interface ITiletStorageFormatter {

	/**
	 * The key has the form "row_column_zoomlevel", e.g. "16293_10759_17".
	 */
	public String generateUrl(String tileKey);
}
