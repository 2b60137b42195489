package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.Cache;
import com.ixvatro.common.util.storage.FiFoCachePolicy;
import com.ixvatro.common.util.storage.ICache;

import java.io.File;
import java.io.IOException;

/**
 * The system owned cache for GIS vector data ("gis" directory, one per map name). File names may
 * contain sub directories, which are created on write.
 */
public class GISDataCache extends Cache implements ICache {

	public GISDataCache() {
		super("gis", new FiFoCachePolicy(), 0);
	}

	public GISDataCache(String mapName) {
		// A null map name shares the plain "gis" directory; each named map gets its own directory.
		super(mapName == null ? "gis" : "gis_" + mapName, new FiFoCachePolicy(), 0);
	}

	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		// With no directory the parent folders are not created, and writing is left entirely to
		// the superclass.
		if (directory != null) {
			// File names may contain sub directories, such as "a/b". Their parents must exist
			// before the write.
			File parent = new File(directory, filename).getParentFile();
			if (parent != null && !parent.exists()) parent.mkdirs();
		}
		super.writeFile(filename, data);
	}
}
