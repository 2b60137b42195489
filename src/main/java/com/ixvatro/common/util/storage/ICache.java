package com.ixvatro.common.util.storage;

import java.io.File;
import java.io.IOException;

/**
 * Contract for external storage caches. Type strings are the keys accepted by
 * ExternalStorageManager.createCache.
 */
public interface ICache {

	public static final String TYPE_HYBRID = "hyb";
	public static final String TYPE_MAP = "map";
	public static final String TYPE_SATELLITE = "sat";
	public static final String TYPE_GIS_DATA = "gis";
	public static final String TYPE_OSM = "osm";
	
	public static final String TYPE_IT_LOS = "it_los";
	
	/**
	 * Only OWNERSHIP_SYSTEM caches are wiped by ExternalStorageManager's forced cleaning.
	 */
	public static final int OWNERSHIP_SYSTEM = 0;
	public static final int OWNERSHIP_USER = 1;
	public static final int ERROR_CODE_GENERIC_ERROR = 999;
	
	/** Is used to clean up cache automatically. Depending on which cache policy the cleanCache method
	 * removes files.
	 */
	void cleanCache();
	
	/** Deletes all files in cache.
	 * 
	 */
	public void clear();
	
	/** Deletes all files in the cache regardless of the cache policy.
	 * 
	 */
	void forceCleanCache();
	
	/** Is needed for flushing the persistent caches <br />
	 * 
	 *	@return the directory of the cache
	 *
	 */
	public File getDirectory();
	
	public int getOwnership();
	
	/** Checks if a file is cached on external storage.
	 * 
	 * @return true if file is in cache, false otherwise
	 */
	public boolean inCache(String filename);
	
	public File[] listFiles();
	
	/** Reads from cache.
	 *
	 *	@param filename the name of the file to load
	 *	@return byte[] containing the data
	 */
	public byte [] loadFile(String filename) throws IOException;
	
	
	/** Loads file from cache.
	 *
	 *	@param file the file to load
	 *	@return byte[] containing the data
	 */
	public byte[] loadFile(File file) throws IOException;
	
	/** Removes a special file from cache.
	 *
	 *	@param filename the name of the file to remove
	 *	@throws IOException
	 */
	public void removeFile(String filename) throws IOException;
	
	/**
	 * A null root detaches the cache. A non-null root places it at rootDir/cacheDirectoryPart in
	 * Cache.
	 */
	void setRootDirectory(File rootDir);
	
	/**
	 * Total bytes of all files below the directory, or 0 when there is no root.
	 */
	public long size();
	
	/** Writes to cache.
	 *
	 *	@param filename the name of the file to write
	 *	@param data the data to write
	 *	@throws IOException
	 */
	public void writeFile(String filename, byte[] data) throws IOException;
}
