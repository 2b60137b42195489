package com.ixvatro.cycleCommon.offline;

import android.os.SystemClock;

import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.LinkedCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the zip files of single counties in blocking calls and installs them
 * into the shared file tile cache.
 */
public class OfflineMapRegionDownloader {

	// ==[CONSTANTS]=======================================================================

	private static final String LOG_TAG = "OfflineMapRegionDownloader";
	/**
	 * Read buffer size for both the HTTP download and zip extraction; it is also the
	 * BufferedOutputStream size used per extracted file.
	 */
	private static final int BUFFER_SIZE = 32768;

	// ==[PRIVATE MEMBERS]=================================================================

	private boolean isActive;

	/**
	 * Holds the downloaded zip files named "<countyId>.zip"; extractZipFileOfCounty reads the same
	 * name back from here.
	 */
	private final File downloadFolder;
	private final TileFileSystemProvider sharedFileTileProvider;

	private OfflineMapRegionManager.OfflineMapRegionDownloadListener progressListener;

	/**
	 * The url, which will be used to create the map file download urls
	 */
	private String mapRegionFileURL;

	// ==[CONSTRUCTOR]=====================================================================

	public OfflineMapRegionDownloader (final TileFileSystemProvider sharedFileTileProvider, final File downloadFolder) {
		// Starts true and is only ever set false by abort(), so an aborted downloader stays
		// aborted for every later download.
		this.isActive = true;
		this.sharedFileTileProvider = sharedFileTileProvider;
		this.downloadFolder = downloadFolder;
		// Blocking network read during construction; on any failure mapRegionFileURL stays null
		// and every download URL then begins with "null".
		getOfflineMapUrlFromRedirectUrl();
	}

	// ==[PUBLIC METHODS]==================================================================

	public void abort () {
		this.isActive = false;
	}

	/**
	 * Blocking call; after an abort it returns normally with a truncated file on disk, so callers
	 * must check the abort state themselves.
	 */
	public void downloadCountyZipFile (final int countyId) throws IOException {
		// start time
		final long downloadStartedTime = SystemClock.elapsedRealtime();
		// create URL
		String downloadUrl = this.mapRegionFileURL + "offlinemaps" + countyId + ".zip";

		// Stays -1 when the server sends no Content-Length, which makes the reported download
		// progress negative.
		int totalSize = 0;
		int loaded = 0;
		int progressCounter = 0;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File partialFile = null;

		try {
			// log download beginning
			MDVLogger.d(LOG_TAG, "Starting download: " + downloadUrl);
			// create URL instance
			final URL url = new URL(downloadUrl);
			// create connection
			final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// set a really long timeout
			urlConnection.setConnectTimeout(10 * 60 * 1000);
			// get total size via http header
			totalSize = urlConnection.getContentLength();
			// link connection stream to inputStream object
			inputStream = urlConnection.getInputStream();
			// create file object for downloading
			partialFile = new File(this.downloadFolder, Integer.toString(countyId) + ".zip");
			// create output stream to write file to disk
			outputStream = new FileOutputStream(partialFile);
			// read the stream in chunks and write them to the file
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			// The read happens before isActive is checked, so one extra chunk is read after an
			// abort but never written.
			while ((read = inputStream.read(buffer)) > 0 && this.isActive) {
				outputStream.write(buffer, 0, read);
				// inform the listener if available
				loaded += read;
				progressCounter++;
				// Progress is only reported every 30 chunks, at most about once per 960 KB with a
				// 32768-byte buffer.
				if (progressCounter >= 30 && this.progressListener != null) {
					// reset the progress counter
					progressCounter = 0;
					// calculate progress
					final int progress = (int) (loaded * 1.0f / totalSize * 100);
					// inform the listener callback
					this.progressListener.onDownloadProgress(progress);
				}
			}

			// now we're done, lets close the streams
			outputStream.close();
		} catch (final IOException e) {
			// Null when the failure happened before the file was created (bad URL, connection or
			// HTTP error), so there is nothing to delete.
			if (partialFile != null) {
				// something went wrong, so discard this partial file
				partialFile.delete();
			}
			// log this error
			MDVLogger.e(LOG_TAG, "Download error! " + downloadUrl);
			// re-throw this exception to be interpreted by our manager
			throw e;
		} finally {
			// close streams
			if (outputStream != null)
				try {
					// Closes a second time after the normal path's close; the error is swallowed
					// so it cannot hide the rethrown exception.
					outputStream.close();
				} catch (final IOException e2) {
				}

			if (inputStream != null)
				try {
					inputStream.close();
				} catch (final IOException e2) {
				}
		}

		// log end time
		final long downloadEndTime = SystemClock.elapsedRealtime();
		MDVLogger.d(LOG_TAG, "Download took " + (downloadEndTime - downloadStartedTime) + "ms.");
	}

	/**
	 * Extracts the specified zip file into the specified place
	 * 
	 * @param zipFile
	 *            the zipfile
	 * @param destDirectory
	 *            the destination to unzip the file
	 * @param deleteZIP
	 *            if the zip file should be deleted after installation
	 * @param useFileExtensions
	 *            if the extracted files shall contain the file extension or the suffix should be omitted
	 * @param referenceId
	 *            the reference id, which will be set as link id to each contained tile in the tile storage cache
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void extractAll (final File zipFile, final String destDirectory, final boolean deleteZIP,
							 final boolean useFileExtensions, final String referenceId) throws FileNotFoundException, IOException {
		// Used only for the duration that is logged at the end.
		final long startTime = SystemClock.elapsedRealtime();
		long fileSize, loaded;
		int percentage, lastUpdatePercent;

		try {
			final File destDirectoryFile = new File(destDirectory);

			if (!destDirectoryFile.exists())
				destDirectoryFile.mkdir();

			// determine file size
			fileSize = zipFile.length();

			final ZipInputStream zipIn = new ZipInputStream(
					new FileInputStream(zipFile));

			ZipEntry zipEntry = zipIn.getNextEntry();

			// this is needed for tracking the associated tile file names
			final Set<String> files = new HashSet<String>();

			// iterates over entries in the zip file
			loaded = 0;
			// Install progress is measured in uncompressed bytes against the compressed zip size,
			// so it can pass 100 and is capped at 99.
			lastUpdatePercent = 0;
			while (zipEntry != null) {
				String filePath = destDirectory + File.separator
						+ zipEntry.getName();
				// Without file extensions, an entry name with no '.' makes lastIndexOf return -1
				// and substring throw.
				if (!zipEntry.isDirectory()) {
					// possibly omit the file extension
					if (!useFileExtensions)
						filePath = filePath.substring(0, filePath.lastIndexOf("."));

					// the entry has to stay inside the destination directory
					ensureInsideDirectory(destDirectoryFile, filePath);

					// update the progress
					loaded += extractFile(zipIn, filePath);

					// add the filename to the set of included files
					if (this.sharedFileTileProvider != null && sharedFileTileProvider.getTilesCache() instanceof LinkedCache) {
						// omit the file extension
						final String[] elements = zipEntry.getName().split("/");
						// Only the last path segment is kept, so the same tile name in two
						// subfolders is counted once in the set.
						String tmpFileName = elements[elements.length - 1];
						tmpFileName = tmpFileName.substring(0, tmpFileName.indexOf("."));

						// add entry to the file set
						files.add(tmpFileName);
					}

					// calculate progress; ensure the value is at most 99
					percentage = Math.min(99, (int) ((loaded * 1.0f) / fileSize * 100));

					// only inform when we have a real advancement
					if (percentage > lastUpdatePercent && this.progressListener != null) {
						// set current value as last update progress
						lastUpdatePercent = percentage;

						// inform the listener
						this.progressListener.onInstallationProgress(percentage);
					}
				} else {
					// if the entry is a directory, make the
					// directory
					ensureInsideDirectory(destDirectoryFile, filePath);
					final File dir = new File(filePath);
					dir.mkdirs();
				}
				// Each entry is closed before the next is fetched so the stream moves to the next
				// local header.
				zipIn.closeEntry();
				zipEntry = zipIn.getNextEntry();
			}
			// Skipped when an exception is thrown, so the zip stream stays open on error paths.
			zipIn.close();

			// The link count is only raised once every entry has been extracted; a failed
			// extraction leaves the written tiles unlinked.
			if (deleteZIP)
				zipFile.delete();

			// increase the link count of the contained tiles
			if (!files.isEmpty()) {
				// files is only filled after the same LinkedCache check, so this cast holds
				// whenever the set is not empty.
				final LinkedCache tilesCache = (LinkedCache)this.sharedFileTileProvider.getTilesCache();
				tilesCache.increaseLinkCount(referenceId, files);
			}
		} catch (final FileNotFoundException e) {
			MDVLogger.e(LOG_TAG, "Zip file not found!");
			throw e;
		} catch (final IOException e) {
			MDVLogger.e(LOG_TAG, "Zip file might be corrupt! Deleted zip file...");
			if (deleteZIP)
				zipFile.delete();

			throw e;
		}

		final long duration = SystemClock.elapsedRealtime() - startTime;
		MDVLogger.d(LOG_TAG, "Unzipping took " + duration + "ms.");
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so an entry like "../x" that ends up
	 * outside the base is rejected.
	 */
	private static void ensureInsideDirectory (final File baseDirectory, final String filePath) throws IOException {
		final String basePath = baseDirectory.getCanonicalPath();
		final String targetPath = new File(filePath).getCanonicalPath();
		// The separator is added so that a sibling such as "/tiles2" does not match the prefix
		// "/tiles".
		final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
			throw new IOException("Zip entry outside of target directory: " + filePath);
	}

	/**
	 * Returns the uncompressed byte count; int overflows for entries above 2 GB.
	 */
	private int extractFile (final ZipInputStream zipIn, final String filePath) throws IOException {
		// copy file
		final BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(filePath), BUFFER_SIZE);

		final byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		int extracted = 0;

		while ((read = zipIn.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
			extracted += read;
		}
		bos.close();

		return extracted;
	}

	/**
	 * Expects downloadCountyZipFile to have written the zip for the same county; the zip is kept
	 * and the tiles are linked under "county_<id>".
	 */
	public void extractZipFileOfCounty (final int countyId) throws IOException {
		final boolean deleteFiles = false;
		final boolean useExtensionsInFiles = false;

		// get the zip file the download wrote
		final File zipFile = new File(this.downloadFolder, Integer.toString(countyId) + ".zip");

		// install the zip file offline map cache
		extractAll(zipFile,
				this.sharedFileTileProvider.getTilesCache().getDirectory().getPath(),
				deleteFiles, useExtensionsInFiles, "county_" + countyId);
	}

	/**
	 * Only the first line of the redirect response is used as the base, with "offlinemaps<id>.zip"
	 * added directly, so it has to end with a slash.
	 */
	private void getOfflineMapUrlFromRedirectUrl () {
		URL url;
		InputStreamReader isReader = null;
		BufferedReader reader = null;
		try {
			url = new URL(AppConfig.getInstance().Map_Offline_RedirectUrl);
			isReader = new InputStreamReader(url.openStream());
			reader = new BufferedReader(isReader);
			this.mapRegionFileURL = reader.readLine();
		} catch (final MalformedURLException e) {
			// an invalid redirect url is silently ignored
		} catch (final IOException e) {
			MDVLogger.e(LOG_TAG, "Error while getting Offline Map Base URL using the redirect URL", e);
		} finally {
			// close the open streams
			if (isReader != null)
				try {
					isReader.close();
				} catch (final IOException e) {
				}
			if (reader != null)
				try {
					reader.close();
				} catch (final IOException e) {
				}
		}
	}

	/**
	 * Sets the listener, which gets notified about the download progress
	 * 
	 * @param downloadListener
	 */
	public void setDownloadListener (OfflineMapRegionManager.OfflineMapRegionDownloadListener downloadListener) {
		this.progressListener = downloadListener;
	}
}
