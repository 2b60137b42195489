package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.List;

/**
 * Decides which files of a cache directory may be deleted when the cache is cleaned.
 */
public interface ICachePolicy {

	/** Files (or directories to recurse into) of the passed directory that may be deleted. */
	public List<File> filesToDelete(File directory);

	/** Called whenever a file has been written or read, e.g. to refresh its timestamp. */
	public void updateFile(File file);
}
