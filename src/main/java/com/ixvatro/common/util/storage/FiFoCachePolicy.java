/*
 * Picks expired files for deletion. A directory's direct entries are sorted oldest first by
 * last-modified time and taken until the first one younger than 30 days. updateFile resets a
 * file's time on each write, so a file expires 30 days after its last write.
 */
package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiFoCachePolicy implements ICachePolicy {
	
	/**
	 * 2,592,000,000 ms, so a file changed 31 days ago is chosen and one changed 29 days ago is
	 * kept.
	 */
	private static final long EXPIRATION_MAP_TILES_TRESHOLD = 1000l * 60l * 60l * 24l * 30l; //Fade out after 30 days
	
	
	public FiFoCachePolicy() {
		
	}
	
	@Override
	public List<File> filesToDelete(File directory) {
		
		List<File> result = new ArrayList<File>();
		
		if (directory != null) {
			
			if(directory.exists()) {
				
				File[] candidates = directory.listFiles();
				
				if (candidates != null) {
	
					Pair[] pairs = new Pair[candidates.length];
					for (int i = 0; i < candidates.length; i++) {
						pairs[i] = new Pair(candidates[i]);
					}
					// Entries are sorted oldest first, so once one entry is still fresh every
					// later one is too, and the loop can stop.
					Arrays.sort(pairs);
					for (Pair p : pairs) {
						// Directories are judged by the same rule, and Cache.cleanCache then
						// recurses into any returned directory with this policy.
						if (p.timestamp + EXPIRATION_MAP_TILES_TRESHOLD < System.currentTimeMillis()) {
							result.add(p.file);
						} else {
							return result;
						}
					}
					
				}
			}
		}
		
		return result;
		
	}
	
	@Override
	public void updateFile(File file) {
		if (file != null && file.exists()) {
			file.setLastModified(System.currentTimeMillis());
		}
	}
	
	class Pair implements Comparable<Pair> {
		public File file;
		public long timestamp;
		
		public Pair(File f) {
			file = f;
			timestamp = f.lastModified();
		}
		
		public int compareTo(Pair other) {
			long u = other.timestamp;
			return (timestamp < u ? -1 : (timestamp == u ? 0 : 1));
		}
	}
}
