package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Policy for files the user owns: nothing is ever deleted automatically, only the timestamp of
 * used files is refreshed.
 */
public class UserOwnedCachePolicy implements ICachePolicy {

	@Override
	public List<File> filesToDelete(File directory) {
		// Returns a new empty list on each call, so callers may add to it without changing later
		// results.
		return new ArrayList<File>();
	}

	@Override
	public void updateFile(File file) {
		// A null or missing file is skipped and not recreated.
		if (file != null && file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		}
	}
}
