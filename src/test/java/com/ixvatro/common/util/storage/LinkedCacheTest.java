/*
 * Writes one tile into the map cache registered on mounted external storage, then clears the
 * cache. It checks that neither the tile nor any file-system link remains.
 */
package com.ixvatro.common.util.storage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A changed map configuration clears the saved paths' tile caches before they are downloaded again. */
@RunWith(RobolectricTestRunner.class)
public class LinkedCacheTest {

	@Test
	public void clearingRemovesTheTilesInTheirSubdirectoriesAndTheirLinks() throws Exception {
		// Both the shadowed storage state and the manager's own flag are set before the cache is
		// registered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageManager.getInstance().setExternalStoragePresent(true);
		LinkedCache cache = (LinkedCache) ExternalStorageManager.getInstance().registerCache(ExternalStorageManager.createCache("map", true));
		cache.writeFile("101", "100_200_8", "old tile".getBytes("UTF-8"));

		cache.clear();
		assertNull(cache.loadFile("100_200_8"));
		assertTrue(cache.getFileSystemLinks().isEmpty());
	}
}
