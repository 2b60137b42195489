/*
 * Holds bitmaps by string id through soft references, so the garbage collector may reclaim them
 * under memory pressure; get yields null for unknown or reclaimed ids.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemoryCache {
  private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

  public Bitmap get(String id) {
    Bitmap bm = null;
    if (!cache.containsKey(id)) {
      bm = null;
    } else {
      SoftReference<Bitmap> ref = cache.get(id);
      // A reclaimed bitmap reads as null here, but its entry stays in the map until put or clear
      // replaces it.
      bm = ref.get();
    }
    return bm;
  }

  public void put(String id, Bitmap bitmap) {
    cache.put(id, new SoftReference<Bitmap>(bitmap));
  }

  public void clear() {
    cache.clear();
  }
}
