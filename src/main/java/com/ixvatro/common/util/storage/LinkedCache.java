package com.ixvatro.common.util.storage;

import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.util.MDVLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * this class extends to cache class with a functionality to support file references, so a file can have multiple links (foregin keys). 
 * The class creates a new file in the root dir called "meta_data" which contrains all the links (embedded a hashmap)
 *
 */
public class LinkedCache extends Cache {
	
	private static final String LOG_TAG = "LinkedCache";
	// the file name of the meta file
	private static final String META_FILENAME = "meta_data";
	
	// constants
	private final String SEPARATOR = "/";
	
	
	/*
	 * GETTER & SETTER
	 */
	
	public MetaHashMap getFileSystemLinks() {
		return fileSystemLinks;
	}
	
	/**
	 * A persistent hash map for saving which fileId (e.g. ga_macro_tile_0098_0130.png)
	 * belongs to which link ID (e.g. ga_macro_tile_0098_0130.png => 666)
	 */
	MetaHashMap fileSystemLinks = new MetaHashMap();

	/*
	 * CONSTRUCTOR
	 */
	public LinkedCache(String directoryName) {
		super(directoryName, new FiFoCachePolicy(), 1);
	}

    @Override
	public synchronized void cleanCache() {
		
		if (directory == null) {
			return;
		}
		List<File> filesToDelete = policy.filesToDelete(directory);
		Log.v(LOG_TAG, "##possible canditates: " + filesToDelete.size());
		int deletedFiles = 0;
		for (File file : filesToDelete) {
			// Only candidates with no link ids are deleted, so a file still referenced by any link
			// survives even if the policy picks it.
			String link = fileSystemLinks.get(file.getName());
			
			// remove files, but don't remove the linked ones
			if (link == null || link.length() == 0) {
				fileSystemLinks.remove(file.getName());
				file.delete();
				++deletedFiles;
			}
		}
		Log.v(LOG_TAG, "##deleted files: " + deletedFiles);
		
		// write the meta file if there are some left
		try {
			// An empty map is not written, so the meta file keeps its previous content after all
			// links are gone.
			if (!fileSystemLinks.isEmpty()) {
				byte[] metaContent = fileSystemLinks.toString().getBytes();
				super.writeFile(META_FILENAME, metaContent);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void clear() {
		
		// remove the files, those in the tile subdirectories too, and their links
		super.forceCleanCache();
		fileSystemLinks.clear();
		if (directory != null) {
			// then the tile subdirectories, which the line above emptied
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file: files) {
					file.delete();
				}
			}
		}
	}
	
	@Override
	public void forceCleanCache() {
		
		
	}
	
	/**
	 * Checks whether the tile file is linked to the given id.
	 * 
	 * @param tileName
	 * @param linkId
	 * @return true if the tile is linked to the link id
	 */
	public boolean hasLink(String tileName, String linkId) {
		String linkIds = fileSystemLinks.get(tileName);
		if (linkIds != null) {
			String[] linkIdsStr = linkIds.split(SEPARATOR);
			for (String idStr : linkIdsStr) {
				if (idStr.equals(linkId)) {
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	public Set<String> listLinkedTilesFilenames() {
		return ((AbstractMap<String, String>) fileSystemLinks).keySet();
	}

	@Override
	public boolean inCache(String fileId) {
		
		File sourceFile = new File(directory + getDirectoryStructureOfTile(fileId), fileId);
		boolean result = false;
		if (sourceFile.exists()) {
			result = true;
		}
		return result;
	}
	
	/** 
	 * Increases the link count of the fileId. This method writes the link count directly to the file system
	 * @param linkId
	 * @param keys
	 * @throws IOException
	 */
	public void increaseLinkCount(String linkId, Set<String> keys) throws IOException {
		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount...");
		long begin = SystemClock.elapsedRealtime();
		for (String key : keys) {
			increaseLinkCountNonPersistent(linkId, key);
		}
		Log.v(LOG_TAG, "write meta file...");
		// The meta file is written once after all keys are linked, not once per key.
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.v(LOG_TAG, "write meta file...");
		Log.d("BENCHMARK", "LinkedMapTilesCache#increaseLinkCount(Set) took" + (SystemClock.elapsedRealtime() - begin) + "#set: " + keys.size());
		Log.d(LOG_TAG, "LinkedCache#increaseLinkCount done");
	}
	
	/**
	 * Increases the link count of the fileId. This method writes the link count directly to the file system
	 * @param linkId
	 * @param key
	 * @throws IOException
	 */
	public void increaseLinkCount(String linkId, String key) throws IOException {
		Log.d(LOG_TAG, "Increasing link id: " + linkId + " filename: " + key);
		increaseLinkCountNonPersistent(linkId, key);
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}
	
	/**
	 * Increase the link count.
	 * @param linkId
	 * @param key the filename
	 */
    protected void increaseLinkCountNonPersistent(String linkId, String key) {
    	
    	// Links are stored as one string of link ids joined by "/", e.g. "666/700". An id that is
    	// already present is not added again, so repeated calls leave the value unchanged.
    	String fileNameLinks = fileSystemLinks.get(key);
    	if (fileNameLinks != null) {
    		String[] fileNameLinksArr = fileNameLinks.split(SEPARATOR);
    		boolean found = false;
    		for (int i = 0; i < fileNameLinksArr.length; ++i) {
    			if (fileNameLinksArr[i].equals(linkId)) {
    				found = true;
    				break;
    			}
    		}
    		
    		if (!found) {
    			fileNameLinks += SEPARATOR + linkId;
    		}
    	}
    	else {
    		fileNameLinks = linkId;
    	}
    	fileSystemLinks.put(key, fileNameLinks);
    }
	
	/**
	 * Removes all files from the linked Id.
	 * @param id
	 * @throws IOException
	 */
	public void removeAllFiles(String id) throws IOException {
		long begin = System.currentTimeMillis();
		Log.d(LOG_TAG, "Removing all files of id: " + id);
		StringBuffer buffer = new StringBuffer();
		// ConcurrentHashMap iterators tolerate the put/remove calls below on the same map during
		// iteration.
		for (Map.Entry<String, String> entry : fileSystemLinks.entrySet()) {
			
			// get the linked ids
			String linkedIdsStr = entry.getValue();
			// Every occurrence of the id is nulled, then the remaining ids are joined back with
			// "/". For "666/700" and id 666 the result is "700".
			String[] linkedIds = linkedIdsStr.split(SEPARATOR);
			
			// find the id of the Entry and if it can be found then remove it
			for (int i = 0; i < linkedIds.length; ++i) {
				if (linkedIds[i].equals(id)) {
					linkedIds[i] = null;
				}
			}
			
			// build new String of linkedIds
			buffer.delete(0, buffer.length());
			for (String linkedId : linkedIds) {
				if (linkedId != null) {
					buffer.append(linkedId).append(SEPARATOR);
				}
			}
			String linkedIdsStrNew = buffer.toString();
			
			// put the new links
			if (linkedIdsStrNew.length() > 0 ) {
				
				// remove the last seperator
				if (linkedIdsStrNew.endsWith(SEPARATOR)) {
					linkedIdsStrNew = linkedIdsStrNew.substring(0, linkedIdsStrNew.length() - 1);
				}
				fileSystemLinks.put(entry.getKey(), linkedIdsStrNew);
			}
			else {
				// the file is not linked to the link.Id anymore => delete
				fileSystemLinks.remove(entry.getKey());
				super.removeFile(entry.getKey());
				removeFileFromDirStructure(entry.getKey());
			}
		}
		
		// write meta data file
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.d("BENCHMARK", "LinkedMapTilesCache#removeAllFiles took: " + (System.currentTimeMillis() - begin));
	}

	public void removeFileFromDirStructure(String filename) throws IOException {
		 
		if (directory == null) {
			return;
		}
		
		// build path
		StringBuilder builder = new StringBuilder();
		builder.append(directory.getPath()).append(getDirectoryStructureOfTile(filename));
		String path = builder.toString();

		// load file
		File newDir = new File(path);
		File file = new File(newDir, filename);
		file.delete();
	}
	
	public void removeFile(String linkId, String fileId) throws IOException {	

		// delete the file only when no one is linking it anymore
		String linkedIdsStr = fileSystemLinks.get(fileId);
		// A file with no link entry is deleted directly.
		if (linkedIdsStr == null) {
			removeFileFromDirStructure(fileId);
		} else {
			String[] linkedIds = linkedIdsStr.split(SEPARATOR);

			// remove the linkId from the fileName
			linkedIdsStr = "";
			for (String linkedId : linkedIds) {
				if (!linkedId.equals(linkId)) {
					linkedIdsStr += linkedId + SEPARATOR;
				}
			}

			// remove the last Seperator
			if (linkedIdsStr.endsWith(SEPARATOR)) {
				linkedIdsStr = linkedIdsStr.substring(0, linkedIdsStr.length() - 1);
			}

			// if the length is 0 then delete the file
			if (linkedIdsStr.length() == 0) {
				removeFileFromDirStructure(fileId);
				fileSystemLinks.remove(fileId);
			} else {
				fileSystemLinks.put(fileId, linkedIdsStr);
			}
		}
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}
	
	@Override
	public void setRootDirectory(File directory) {
		super.setRootDirectory(directory);
		
		// try to load the stored links 
		try {
			// The links are reloaded whenever the root changes. Entries are added to the current
			// map and existing ones are not cleared first.
			byte[] metaData = super.loadFile(META_FILENAME);
			if (metaData != null) {
				fileSystemLinks.fromString(metaData);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The link id is appended without checking for duplicates, unlike
	 * increaseLinkCountNonPersistent. hasLink still matches either way.
	 */
	public void writeFile(String linkId, String fileId, byte[] content) throws IOException {
		
		// write the file
		writeFile(fileId, content);
		
		// set link
		String linkedIds = fileSystemLinks.get(fileId);
		if (linkedIds == null) {
			linkedIds = linkId;
		} else {
			linkedIds += SEPARATOR + linkId;
		}
		fileSystemLinks.put(fileId, linkedIds);
		
		// write meta data file
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	@Override
	public byte[] loadFile(String fileId) throws IOException {
		
		byte[] content = null;
		long begin = SystemClock.elapsedRealtime();
		if (directory != null) {
			/*
			 * fist we are going to load the file from current folder structure, afterwards we check if we need to move the
			 * file to the folder structure.
			 */
			File dir = new File(directory.getPath() + getDirectoryStructureOfTile(fileId));
			// Files may still sit flat in the root from the earlier layout. They are copied into
			// their tile subdirectory and the root copy is removed before reading.
			File oldFile = new File (directory, fileId); 
			File futureFile = new File(dir, fileId);//new (as change of folder structure afterwards)
			if(oldFile.exists()){
				/* check if we need to move the file */
				if(!futureFile.exists()){
					//we need to move the file
					FileInputStream fis = new FileInputStream(oldFile);
					
					// The file length is cast to int and a single read() is used, so whole-file
					// reads assume small tile files.
					byte[] data = new byte[(int) oldFile.length()];
					fis.read(data);
					writeFile(fileId, data);
					fis.close();
				}
				super.removeFile(fileId);
			}
			
			if (futureFile.exists()) {
				FileInputStream fis = new FileInputStream(futureFile);
				
				int sizeOfFiles = (int) futureFile.length();
				byte[] data = new byte[sizeOfFiles];
				fis.read(data);
				content = data;
				
				long duration = SystemClock.elapsedRealtime() - begin;
				StringBuilder builder = new StringBuilder();
				builder.append(this.getClass().getSimpleName()).append("#loadFile: [").append(fileId).append("] size: ").append(data.length);
				builder.append(" took: ").append(duration);
				MDVLogger.v("TilesCache", builder.toString());	
				fis.close();
				
				/* if loading was successful update the time stamp of the file */
				if(content != null){
					File loadedFile = new File(directory, fileId);
					policy.updateFile(loadedFile);
				}	
			}		
		}

		return content; 
	}
	
	/**
	 * Writes a file to the file system
	 * @param fileId
	 * @param content
	 * @throws IOException
	 */
	@Override
	public void writeFile(String fileId, byte[] content) throws IOException {
		
		if (directory != null) {
			
			// META_FILENAME always lives in the root so setRootDirectory can find it. Every other
			// file goes into its tile subdirectory.
			File dir = directory; 
			/* the meta_data file get stored in the root directory */
			if(!fileId.equals(META_FILENAME)){
				dir = new File(directory.getPath() + this.getDirectoryStructureOfTile(fileId));
				
				if(!dir.exists()){
					/* create the dir, if it not exists */
					dir.mkdirs();
				}
			}
			
			File file = new File(dir, fileId);
			file.setLastModified(System.currentTimeMillis());
			// An existing file is never overwritten: only its timestamp and policy entry are
			// refreshed.
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(content, 0, content.length);
				fos.close();
			}
			policy.updateFile(file);
		}
	}
	
	/**
	 * 
	 * A link hashmap class that uses a String as key
	 */
	public class MetaHashMap extends ConcurrentHashMap<String, String> {
		
		/**
		 * Binary counterpart of fromByte: an entry count followed by UTF key/value pairs. The meta
		 * file itself is written with toString(), not with this.
		 */
		public byte[] toByte() { 
	    	byte[] data = null;
			try {
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		      	  
				ObjectOutputStream oos = new ObjectOutputStream(bos); 
				oos.writeInt(size());
				for (Entry<String, String> entry : entrySet()) {
					oos.writeUTF(entry.getKey());
					oos.writeUTF(entry.getValue());
				}
				oos.flush();
				data = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace(); 
				data = new byte[0];
			}
		    return data;
		}
		
		public void fromString(byte[] data) {
			String str = new String(data);
			// Rebuilds the map from the toString() form that is written to the meta file, e.g.
			// "{a.png=1/2, b.png=3}". Splitting on braces, '=', ',' and spaces gives ["", "a.png",
			// "1/2", "b.png", "3"]. The leading empty element is why i starts at 1 and steps by 2
			// over key/value pairs. Keys and link ids must therefore not contain any of those
			// characters.
			Pattern pattern = Pattern.compile("[\\{\\}\\=\\, ]++");
			String[] split = pattern.split(str);
			for (int i  = 1; i < split.length; i+=2) {
				this.put(split[i], split[i+1]);
			}
		}
		
		/**
		 * Reads the layout produced by toByte. Entries read before a failure stay in the map.
		 */
		public void fromByte(byte[] data) {
			
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
		    	ObjectInputStream ois = new ObjectInputStream(bis);
		    	int size = ois.readInt();
		    	for (int i = 0; i < size; i++) {
					String key = ois.readUTF();
					String value = ois.readUTF();
					put(key, value);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	    }
		
	}
}
