package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * File-based cache rooted at a subdirectory of an external root. It stays inert, doing nothing and
 * returning null or 0, until setRootDirectory gives it a non-null directory.
 */
public class Cache implements ICache {
	
	protected File directory = null;
	private int    ownership = OWNERSHIP_SYSTEM;
	protected ICachePolicy policy = null;
	private final String cacheDirectoryPart;
	
	public Cache(String cacheDirectoryPart, ICachePolicy policy, int ownership) {
		this.cacheDirectoryPart = cacheDirectoryPart;
		this.policy = policy;
		this.ownership = ownership;
	}
	
	@Override
	/** Is used to clean up cache automatically. Depending on which cache policy the cleanCache method
	 * removes files.
	 * 
	 */
	public void cleanCache() {
		if (directory != null) {
			long begin = SystemClock.elapsedRealtime();
			cleanCache(directory);
			
			MDVLogger.v("BENCHMARK", "cleanCache took: " + (SystemClock.elapsedRealtime() - begin));
		}
	}
	
	/**
	 * Recurses into directories the policy returns, asking the policy again for each. The
	 * directories themselves are never deleted.
	 */
	private void cleanCache(File folder) {
		// delegate the decision making to the defined cache policy
		List<File> filesToDelete = policy.filesToDelete(folder);
		
		for (File file : filesToDelete) {
			
			if (file.isDirectory()) {
				cleanCache(file);
			}
			else {
				if (file.exists()) {
					file.delete();
				}
			}
		}
		
	}
	
	@Override
	/** Deletes all files in cache.
	 * 
	 */
	public void clear() {
		forceCleanCache();
	}
	
	/**
	 * Two caches are equal when they share cacheDirectoryPart. ExternalStorageManager relies on
	 * this to collapse duplicate registrations.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Cache other = (Cache) obj;
		if (cacheDirectoryPart == null) {
			if (other.cacheDirectoryPart != null)
				return false;
		} else if (!cacheDirectoryPart.equals(other.cacheDirectoryPart))
			return false;
		return true;
	}
	@Override
	/** Deletes all files in the cache regardless of the cache policy.
	 * 
	 */
	
	public void forceCleanCache() {
		if (directory != null) {
			forceCleanCache(directory);
		}
	}
	
	/**
	 * Deletes all files below folder but keeps the directory tree. listFiles returns null for a
	 * missing or unreadable folder.
	 */
	private void forceCleanCache(File folder) {
		
		File[] filesToDelete = folder.listFiles();
		if (filesToDelete == null) {
			return;
		}

		for (File file : filesToDelete) {
			if (file.isDirectory()) {
				forceCleanCache(file);
			}
			else {
				if (file.exists())
					file.delete();
				}
			}
		
	}
	
	/** Is needed for flushing the persistent Map Tiles Caches <br />
	 * 
	 *	@return the directory of the cache
	 *
	 */
	public File getDirectory() {
		return directory;
	}
	
	/**
	 * Example: "16293_10759_17_x" yields
	 * "/Zoomlevel17/columns10700-10799/column10759/rows16200-16299". Bucket bounds are (n/100)*100
	 * to (n/100)*100+99. Non-numeric parts yield "". Fewer than three parts throw
	 * ArrayIndexOutOfBoundsException, which is not caught.
	 */
	protected String getDirectoryStructureOfTile(String filename) {
		// structure:
		/*
		 *  row_column_zoomlevel_...
		 *  16293_10759_17_ -> /Zoomlevel17/columns10700-10799/column10759/rows16200-16299
		 */
		
		String dir = "";
		
		try {
			String[] tileData = filename.split("_");
			
			int row = Integer.parseInt(tileData[0]);
			int column = Integer.parseInt(tileData[1]);
			int zoomlevel = Integer.parseInt(tileData[2]);
			
			int multiplier = column / 100;
			String columnsDir = "columns" + ((multiplier + 1) * 100 -100) + "-" + ((multiplier + 1) * 100 - 1);
			multiplier = row / 100;
			String rowsDir = "rows" + ((multiplier + 1) * 100 -100) + "-" + ((multiplier + 1) * 100 - 1);
			
			dir = "/Zoomlevel" + zoomlevel + "/" + columnsDir + "/column" + column + "/" + rowsDir;
		} catch (NumberFormatException e) {}
		
		return dir;
	}
	
	public String getName() {
		return this.getClass().toString();
	}
	
	public int getOwnership() {
		return ownership;
	}
	
	/**
	 * @return the policy
	 */
	public ICachePolicy getPolicy() {
		return policy;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cacheDirectoryPart == null) ? 0 : cacheDirectoryPart.hashCode());
		return result;
	}
	
	@Override
	/** Checks if a file is cached on external storage.
	 * 
	 * @return true if file is in cache, false otherwise
	 */
	public boolean inCache(String filename) {
		File file = new File(directory, filename);
		return file.exists();
	}
	
	/**
	 * Unlike the other methods this does not check directory, so it throws when no root has been
	 * set.
	 */
	public File[] listFiles() {
		return directory.listFiles();
	}
	
	
	/**
	 * Only the name is used, so the file is looked up in this cache's directory whatever its
	 * parent path was.
	 */
	@Override
	public byte[] loadFile(File file) throws IOException {
		return loadFile(file.getName());
		
	}
	
	@Override
	/** Loads file from cache.
	 *
	 *	@param filename the name of the file to load
	 *	@return byte[] containing the data, or null if the file is not cached
	 */
	public byte[] loadFile(String filename) throws IOException {
		byte[] buffer = null;
		
		long begin = SystemClock.elapsedRealtime();
		
		if (directory != null ) {
			File file = new File(directory, filename);
			
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					// Assumes the file fits in an int-sized array. A single read call may return
					// fewer bytes than the file length.
					buffer = new byte[(int) file.length()];
					fis.read(buffer);
				} finally {
					fis.close();
				}
				
				MDVLogger.v("Cache", this.getClass().getSimpleName() + "#loadFile: [" + filename + "] size: " + buffer.length + " took: " + (SystemClock.elapsedRealtime() - begin));
			}
		} 

		return buffer;
	}
	
	@Override
	/** Removes a special file from cache.
	 *
	 *	@param filename the name of the file to remove
	 *	@throws IOException
	 */
	public void removeFile(String filename) throws IOException {
		if (directory != null ) {
			
			File file = new File(directory, filename);
			
			if (file.exists()) {
				file.delete();
			}
		} 
	}
	
	/**
	 * @param ownership the ownership to set
	 */
	public void setOwnership(int ownership) {
		this.ownership = ownership;
	}
	
	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(ICachePolicy policy) {
		this.policy = policy;
	}
	
	public void setRootDirectory(File rootDir) {
		if(rootDir==null) {
			directory = null;
		} else {
			directory = new File( rootDir + File.separator + cacheDirectoryPart);			
		}
	}
	
	public long size() {
		if (directory == null) {
			return 0;
		}
		else {
			return size(directory);
		}
	}
	
	private long size(File folder) {
		
		long result = 0;
		
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					result += size(files[i]);
				} else {
					result += files[i].length();
				}
			}
		}
		
		return result;
		
	}
	
	@Override
	public String toString() {
		return "Cache [directory=" + directory + ", policy=" + policy
				+ ", ownership=" + ownership + ", cacheDirectoryPart="
				+ cacheDirectoryPart + "]";
	}

	@Override
	public void writeFile(String filename, byte[] data) throws IOException {
		writeFile(filename, data, true);
	}
	
	/**
	 * With overwrite false an existing file keeps its content, but the policy still refreshes its
	 * timestamp.
	 */
	protected void writeFile(String filename, byte[] data, boolean overwrite) throws IOException {
		
		if (directory != null ) {
			File file = new File(directory, filename);
			// Has no effect if the file does not exist yet. The policy call below sets the time
			// after writing.
			file.setLastModified(System.currentTimeMillis());
			
			if(!file.exists() || overwrite) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data, 0, data.length);
				out.close();
			}
			
			policy.updateFile(file);
		} 

	}
}
