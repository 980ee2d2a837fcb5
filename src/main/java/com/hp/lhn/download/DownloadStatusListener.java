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
	 * @param totalbytesDownloaded is the total bytes downloaded to computer by all files since download started.
	 * @param bytesDownloadedSoFar is the number of bytes downloaded so far by the Payload file.
	 */
	void byteDownloaded(final long totalbytesDownloaded, final long bytesDownloadedSoFar);
	
	/**
	 * Notifies listeners that a download is about to start.
	 * @param totalBytesToDownload is the total bytes expected to be downloaded.
	 */
	void downloadStarted(final long totalBytesToDownload);
	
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
