package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A optimized cache for tiles. In addition to adding, removing and reading
 * functionality, the update functionality is added in order to speed up the
 * access of multiple tiles.
 * <br><bB>Don't forget to add the permission to write to the external storage !!!
 * <br>&lt;uses-permission 
 * 		android:name="android.permission.WRITE_EXTERNAL_STORAGE"
 *&gt;&lt;/uses-permission&gt;
 *</bB>
 */

public class TilesCache extends Cache{
	
	/**
	 * CONSTRUCTOR
	 * 
	 * @param directoryName
	 *            the subDirectoryName where to store the files, a SDcard must be
	 *            present in order to use this cache
	 */
	public TilesCache(String directoryName) {
		super(directoryName, new FiFoCachePolicy(), 0);
	}

		
	/**
	 * Writes a file to the file system
	 * 
	 * @param fileId
	 * @param content
	 * @throws IOException
	 */
	@Override
	public void writeFile(String fileId, byte[] content) throws IOException {

		if (directory != null) {

			File dir = directory;
			/* the meta_data file gets stored in the root directory */
			if (!fileId.equals("meta_data")) {
				dir = new File(directory.getPath()
						+ this.getDirectoryStructureOfTile(fileId));

				if (!dir.exists()) {
					/* create the dir, if it not exists */
					dir.mkdirs(); 
				}
			}

			File file = new File(dir, fileId);
			file.setLastModified(System.currentTimeMillis());
			// Existing files keep their content. Only the modification time and the policy entry
			// are refreshed.
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(content, 0, content.length);
				fos.close();
			}
			policy.updateFile(file);
		}
	}
	
	/**
	 * Removes a file from the file system and cache
	 * @param fileId
	 * @throws IOException
	 */
	@Override
	public void removeFile(String fileId) throws IOException {
		// With no root directory set, nothing is deleted. Only the copy in the tile subdirectory
		// is removed here.
		if (directory != null) {
			String path = directory.getPath() + getDirectoryStructureOfTile(fileId);
			File newDir = new File(path);
			File file = new File(newDir, fileId);
			file.delete();
		}
	}

	/**
	 * Loads a file from the cache (caution, file has to be removed manually
	 * when no long used)
	 * 
	 * @param fileId
	 * @return The file as byte array. In case of failure byte array remains
	 *         null.
	 * @throws IOException
	 */
	@Override
	public byte[] loadFile(String fileId) throws IOException {
		byte[] content = null;
		long begin = SystemClock.elapsedRealtime();
		if (directory != null) {
			/*
			 * fist we are going to load the file from current folder structure,
			 * afterwards we check if we need to move the file to the folder
			 * structure.
			 */
			File dir = new File(directory.getPath()
					+ this.getDirectoryStructureOfTile(fileId));
			File oldFile = new File(directory, fileId);
			File futureFile = new File(dir, fileId);// new (as change of folder
													// structure afterwards)
			if (oldFile.exists()) {
				
				/* check if we need to move the file */
				if (!futureFile.exists()) {

					// we need to move the file
					FileInputStream fis = new FileInputStream(oldFile);

					// The length is cast to int and one read() is used, so whole-file loading
					// assumes tile-sized files.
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
				builder.append(this.getClass().getSimpleName())
						.append("#loadFile: [").append(fileId)
						.append("] size: ").append(data.length)
						.append(" took: ").append(duration);
				MDVLogger.v("TilesCache", builder.toString());
				fis.close();

				/*
				 * if loading was successful update the time stamp of the file
				 */
				if (content != null) {
					File loadedFile = new File(directory, fileId);
					policy.updateFile(loadedFile);
				}
			}
		}

		return content;
	}
}
