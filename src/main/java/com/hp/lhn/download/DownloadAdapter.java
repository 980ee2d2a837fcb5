/*
 * Implements every DownloadStatusListener callback with an empty body, so a subclass such as a
 * download task's status listener can override only the notifications it cares about and silently
 * ignore the rest.
 */
package com.hp.lhn.download;

public class DownloadAdapter implements DownloadStatusListener {

	public void newStatus(final String status) {}
	
	public void newException(final Exception e) {}

	public void byteDownloaded(final long bytesOfAllFiles, final long bytesReadSoFar) {}
	
	public void downloadStarted(final long downloadSizeMBytes) {}
	
	public void downloadStopped() {}
	
	public void downloadCompleted() {}
	
	public void corruptFileDownloaded(final String corruptPayloadFileName) {}
	
	public void missingFile(final String missingFileName) {}
	
	public void newManifestAvailable() {}

	public void downloadDirectoryChanged(String oldDownloadDirectory, String newDownloadDirectory) {}
}
