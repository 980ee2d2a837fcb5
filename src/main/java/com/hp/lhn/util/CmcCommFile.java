package com.hp.lhn.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The log file that caught errors are written to: CmcComm.log in the .storage_system folder of the user's home,
 * beside the MD5 store that DownloadUpdates keeps.
 */
public class CmcCommFile {
	private static final CmcCommFile instance = new CmcCommFile();

	/**
	 * The path is fixed once, from user.home, when the single instance is created.
	 */
	private final File file = new File(System.getProperty("user.home") + File.separator + ".storage_system", "CmcComm.log");

	private CmcCommFile() { }

	public static CmcCommFile get() {
		return instance;
	}

	/**
	 * The throwable's text becomes the line; a null throwable writes "null" with no stack trace.
	 */
	public void writeThrowable(Throwable t) {
		writeStringWithNewLine(String.valueOf(t), t);
	}

	/**
	 * Appends a dated line to the log, followed by the stack trace of the throwable when one is given.
	 */
	public synchronized void writeStringWithNewLine(String line, Throwable t) {
		// If the folder can't be created, opening the writer fails and the line goes to standard
		// error instead.
		file.getParentFile().mkdirs();
		// Opened in append mode, so earlier entries are kept.
		try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
			writer.println(new Date() + " " + line);
			if (t != null) {
				t.printStackTrace(writer);
			}
		} catch (IOException e) {
			System.err.println("Unable to write to " + file + ": " + line);
		}
	}
}
