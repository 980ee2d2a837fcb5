/*
 * Runs as a timer task that downloads the upgrades XML file and then the notifications.xml payload
 * through DownloadUpdates, while an inner listener prints progress tagged with the task's name.
 * The listener is registered with the static DownloadUpdates.addListener before the downloads and
 * removed in the finally block, so it does not stay registered after a run, even one that fails.
 * Each setter replaces the updates source, the listener or the name, and rejects null.
 */
package com.hp.lhn.download;

import com.hp.lhn.ou.model.Payload;
import com.hp.lhn.util.CmcCommFile;

import java.util.TimerTask;

public class XmlDownloadTask extends TimerTask {

	private DownloadUpdates downloadUpdates = DownloadUpdates.get();
	
	private DownloadStatusListener listener = new XmlDownloadStatusListener();

	private String name = "";
	
	public XmlDownloadTask() {	}
	
	/**
	 * Provide a non standard implementation of the DownloadUpdates.
	 * @param d is the a new implementation of the DownloadUpdates.
	 */
	public void setDownloadUpdates(final DownloadUpdates d) {
		if (d == null) {
			throw new IllegalArgumentException("The DownloadUpgrades cannot be set to null");
		}
		downloadUpdates = d;
	}
	
	public void setDownloadStatusListener(final DownloadStatusListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The DownloadStatusListener cannot be set to null");
		}
		this.listener = listener;
	}
	
	public void setName(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("The XmlDownloadTask name cannot be set to null");
		}
		this.name = name;
	}
	
	@Override
	public void run() {
		try {
			DownloadUpdates.addListener(listener);
			downloadUpdates.downloadUpgradesXMLFile();
			Payload payload = new Payload();
			payload.setFileName("notifications.xml");
			downloadUpdates.getSpecificFileDownloaded(payload );
		}
		catch (Throwable t) {
			// Reports any Throwable instead of rethrowing it, because an exception escaping run
			// would end the Timer's thread and every later scheduled run.
			System.out.println("Throwable occurred: " + t.toString());
			CmcCommFile.get().writeThrowable(t);
		} finally {
			try {
				// Removal errors are caught separately so they are logged rather than thrown out
				// of run.
				DownloadUpdates.removeListener(listener);
			}
			catch (Throwable t) {
				CmcCommFile.get().writeThrowable(t);
			}
		}
	}

	
	
	public class XmlDownloadStatusListener extends DownloadAdapter {

		private long downloadSizeMBytes;
		
		private long totalBytesDownloaded;
		
		public void newStatus(final String status) {
			System.out.format("%s - DownloadStatusListener.newStatus: %s\n", name,  status);
		}
		
		public void newException(final Exception e) {
			System.out.format("%s - DownloadStatusListener.newException: %s\n", name, e.toString());
			CmcCommFile.get().writeThrowable(e);
		}

		public void byteDownloaded(final long bytesOfAllFiles, final long bytesReadSoFar) {
			System.out.print(".");
			// Keeps only the latest cumulative byte count, so the field holds bytes read so far,
			// not a count of calls.
			totalBytesDownloaded = bytesReadSoFar;
		}
		
		public void downloadStarted(final long downloadSizeMBytes) {
			System.out.format("%s - DownloadStatusListener.downloadStarted: %d MBs\n", name,  downloadSizeMBytes);
			this.downloadSizeMBytes = downloadSizeMBytes;
			// Resets the count so each download's completion message starts from zero.
			totalBytesDownloaded = 0;
		}
		
		public void downloadStopped() {
			System.out.format("%s - DownloadStatusListener.downloadStopped\n", name);
		}
		
		public void downloadCompleted() {
			// Prints the count stored by byteDownloaded beside the size given to downloadStarted.
			System.out.format("\n%s - DownloadStatusListener.downloadCompleted: %d MBs of %d MBs\n", 
					name, totalBytesDownloaded, downloadSizeMBytes);
		}
	}
}
