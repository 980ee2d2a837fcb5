/*
 * Tests DownloadUpdates against the files under stubs/upgrade-server, which each download must
 * match byte for byte. All tests share the DownloadUpdates singleton and its manifest directory,
 * so a test deletes any file it expects to be fetched before it starts. A listener records
 * corrupt, missing and new-manifest reports as strings, so a test can check exactly which reports
 * its calls raised.
 */
package com.hp.lhn.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lhn.ou.model.Payload;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DownloadUpdatesTest {
	private final DownloadUpdates du = DownloadUpdates.get();
	/**
	 * The directory that holds the manifest, where downloaded payloads are also expected to land.
	 */
	private final File dir = du.getUpgradesManifestFile().getParentFile();
	private final List<String> reports = new ArrayList<String>();
	private final DownloadAdapter listener = new DownloadAdapter() {
		public void corruptFileDownloaded(String name) { reports.add("corrupt " + name); }
		public void missingFile(String name) { reports.add("missing " + name); }
		public void newManifestAvailable() { reports.add("manifest"); }
	};

	{
		// Runs for every test, since JUnit builds a new instance for each test method; the
		// listener list is static, which is why the listener is removed after each test.
		DownloadUpdates.addListener(listener);
	}

	@After
	public void removeListener() {
		DownloadUpdates.removeListener(listener);
	}

	private static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/upgrade-server", name).toPath());
	}

	@Test
	public void downloadsAPayloadAndChecksItsMd5() throws Exception {
		// Deleting the file first makes the next call download it instead of finding it.
		new File(dir, "nsm95-02.patch").delete();
		Payload payload = du.getUpgradesManifest().getPatchNamed("NSM95-02").getPayload();

		File file = du.getSpecificFileDownloaded(payload);

		assertEquals(new File(dir, "nsm95-02.patch"), file);
		assertArrayEquals(served("nsm95-02.patch"), Files.readAllBytes(file.toPath()));
		assertTrue(reports.isEmpty());
		// a good file already there is not downloaded again, nor when asked for by name only
		assertNull(du.getSpecificFileDownloaded(payload));
		assertNull(du.getSpecificFileDownloaded("nsm95-02.patch"));
		assertTrue(file.exists());
	}

	@Test
	public void deletesAndReportsACorruptDownload() throws Exception {
		Payload payload = new Payload();
		payload.setFileName("nsm95-01.patch");
		payload.setMd5("00000000000000000000000000000000");

		// A corrupt download gives null, is deleted from the directory and raises a single corrupt
		// report.
		assertNull(du.getSpecificFileDownloaded(payload));

		assertEquals(List.of("corrupt nsm95-01.patch"), reports);
		assertFalse(new File(dir, "nsm95-01.patch").exists());
	}

	@Test
	public void reportsAFileTheServerDoesNotHold() throws Exception {
		// A name the server lacks gives null and one missing report, with no corrupt report.
		assertNull(du.getSpecificFileDownloaded("no-such-package.bin"));

		assertEquals(List.of("missing no-such-package.bin"), reports);
	}

	@Test
	public void downloadsWhatAModelAndVersionNeed() throws Exception {
		for (String name : new String[] {"nsm-upgrade-10.5.00.0100.bin", "nsm100-01.patch", "cli-10.5.00.0100.tar"}) {
			new File(dir, name).delete();
		}

		List<String> names = new ArrayList<String>();
		for (File file : du.downloadUpgradesFiles("NSM-4100", "10.0.00.1888")) {
			names.add(file.getName());
		}

		// the upgrade, the patch of this version, and the client component of the upgrade's version
		assertEquals(3, names.size());
		assertTrue(names.containsAll(List.of("nsm-upgrade-10.5.00.0100.bin", "nsm100-01.patch", "cli-10.5.00.0100.tar")));
		try {
			// An unknown model raises PlatformNotFoundException, which carries the model name.
			du.downloadUpgradesFiles("NSM-9999", "10.0");
			fail("an unknown model was accepted");
		} catch (DownloadUpdates.PlatformNotFoundException e) {
			assertEquals("NSM-9999", e.getModel());
		}
		// After these calls no download may stay marked in progress, including after the failing
		// call.
		assertFalse(du.isDownloadInProgress());
	}

	@Test
	public void xmlDownloadTaskFetchesTheManifestAndNotifications() throws Exception {
		new File(dir, "upgrades.xml").delete();
		new File(dir, "notifications.xml").delete();

		// run() executes the task on the test thread, so both files and the single manifest report
		// are in place when it returns.
		new XmlDownloadTask().run();

		assertArrayEquals(served("upgrades.xml"), Files.readAllBytes(new File(dir, "upgrades.xml").toPath()));
		assertArrayEquals(served("notifications.xml"), Files.readAllBytes(new File(dir, "notifications.xml").toPath()));
		assertEquals(List.of("manifest"), reports);
	}
}
