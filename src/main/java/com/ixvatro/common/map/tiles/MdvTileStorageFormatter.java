package com.ixvatro.common.map.tiles;

/**
 * Tile addresses of the MDV tile servers: the tiles of a zoom level are grouped into folders of
 * folderSize columns and rows,
 * e.g. "16293_10759_17" -> baseUrl + "17/10700/16200/16293_10759_17.png" for a folder size of 100.
 */
public class MdvTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private final int folderSize;
	private final String extension;

	public MdvTileStorageFormatter(String baseUrl, int folderSize, String extension) {
		// The slash is added only if missing, so generated addresses have exactly one.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.folderSize = folderSize;
		this.extension = extension;
	}

	@Override
	public String generateUrl(String tileKey) {
		// A key without three numeric parts throws.
		String[] parts = tileKey.split("_");
		int row = Integer.parseInt(parts[0]);
		int column = Integer.parseInt(parts[1]);
		String zoomlevel = parts[2];
		// The column folder comes before the row folder: column 10759 gives 10700, row 16293 gives
		// 16200. floorDiv puts -5 into folder -100, not 0.
		return baseUrl + zoomlevel + "/" + Math.floorDiv(column, folderSize) * folderSize + "/"
				+ Math.floorDiv(row, folderSize) * folderSize + "/" + row + "_" + column + "_" + zoomlevel + "." + extension;
	}
}
