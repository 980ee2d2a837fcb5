/*
 * Tests the client-only path of UpgradeProcess: picking the one client upgrade, installing it, and
 * refusing a payload whose MD5 does not match. A listener records exit requests and exception
 * messages in events, in the order they arrive.
 */
package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClientUpgradeTest {
	private final List<String> events = new ArrayList<String>();

	private UpgradeProcess process() throws Exception {
		// the client upgrade needs no node
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForAvailableSystems(new ArrayList<String>());
		process.addUpgradeProcessListener(new UpgradeProcessListener() {
			public void clientExitTriggered() { events.add("exit"); }
			public void exceptionOccurred(Exception e) { events.add(e.getMessage()); }
		});
		assertTrue(process.canClientBeUpgraded());
		return process;
	}

	@Test
	public void installsTheClientUpgradeAndAsksTheClientToExit() throws Exception {
		File trace = new File(DownloadUpdates.get().getUpgradesManifestFile().getParentFile(), "client-installer.trace");
		trace.delete();
		UpgradeProcess process = process();
		List<SaniqUpgrade> upgrades = process.getUpgradesForClient();
		assertEquals(1, upgrades.size());
		process.setUpgradeForClient(upgrades.get(0));

		try {
			// doClientUpdate is expected to ask the client to exit and then throw, because nothing
			// closes the application under test.
			process.doClientUpdate();
			fail("the client upgrade did not end as the client expects");
		} catch (RuntimeException e) {
			assertEquals("The application failed to close itself during the client upgrade", e.getMessage());
		}

		assertEquals(List.of("exit"), events);
		// The trace may appear after doClientUpdate ends, so the test polls up to 100 times at 50
		// ms, about five seconds in all.
		for (int i = 0; i < 100 && !trace.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue("the installer left no trace", trace.exists());
	}

	@Test
	public void aPayloadWhoseMd5DoesNotMatchIsAnError() throws Exception {
		SaniqUpgrade upgrade = new SaniqUpgrade();
		upgrade.getPayload().setFileName("client-installer-10.5.00.0100.sh");
		upgrade.getPayload().setMd5("00000000000000000000000000000000");
		UpgradeProcess process = process();

		try {
			// The MD5 is checked when the upgrade is set, so setUpgradeForClient throws the
			// IOException, and its message reaches the listener once.
			process.setUpgradeForClient(upgrade);
			fail("a payload with a wrong MD5 was taken");
		} catch (IOException e) {
			assertEquals(List.of(e.getMessage()), events);
		}
	}
}
