/*
 * Tile cache for GIS data, created under the fixed name shared_gis, with no added behaviour.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.TilesCache;

public class LinkedGISDataCache extends TilesCache implements ICache {
    public LinkedGISDataCache() {
        super("shared_gis");
    }
}
