/*
 * Stores images in a user-owned cache area named "images".
 */
package com.ixvatro.cycleCommon.util.storage;

import com.ixvatro.common.util.storage.Cache;
import com.ixvatro.common.util.storage.UserOwnedCachePolicy;

public class ImageCache extends Cache {
	
	public ImageCache() {
		super("images", new UserOwnedCachePolicy(), 1);
	}

}
