package com.hp.lhn.download;

/**
 * Callback used to communicate updates from the XML downloads, the manifest, and instance files.
 *
 */
public interface DownloadStatusListener {

	/**
	 * Notifies the listeners that a new status is available.
	 * @param status is the new status.
	 */
	void newStatus(final String status);
	
	/**
	 * Notifies the listeners that an exception has occurred.
	 * @param e is the exception that was thrown.
	 */
	void newException(final Exception e);

	/**
	 * Notifies listeners of the total number of bytes downloaded so far.
	 * @param bytesOfAllFiles is the size in bytes of all the files of the download.
	 * @param bytesReadSoFar is the number of bytes of those files downloaded so far.
	 */
	void byteDownloaded(final long bytesOfAllFiles, final long bytesReadSoFar);
	
	/**
	 * Notifies listeners that a download is about to start.
	 * @param downloadSizeMBytes is the size of the download in megabytes, at least 1.
	 */
	void downloadStarted(final long downloadSizeMBytes);
	
	/**
	 * Notifies listeners that the download has stopped.
	 */
	void downloadStopped();
	
	/**
	 * Notifies listeners that the download has completed.
	 */
	void downloadCompleted();
	
	/**
	 * Notifies listeners that a corrupt file has been downloaded.
	 * @param corruptPayloadFileName is the name of the file that is corrupt.
	 */
	void corruptFileDownloaded(final String corruptPayloadFileName);
	
	/**
	 * Notifies listeners that a file is missing from the file system.
	 * @param missingFileName is the name of the missing file.
	 */
	void missingFile(final String missingFileName);
	
	/**
	 * Notifies listeners that a new manifest file is available.
	 */
	void newManifestAvailable();

	/**
	 * Notifies listeners that the Download Directory path has changed for the Settings
	 * @param oldDownloadDirectory is the previous download directory.
	 * @param newDownloadDirectory is the new download directory.
	 */
	void downloadDirectoryChanged(String oldDownloadDirectory, String newDownloadDirectory);
}
