/*
 * Runs UpgradeProcess end to end against nodes that StandInNodes serves from the files in
 * stubs/nodes, then reads each node's properties to see what was installed. Fresh nodes start in
 * @Before and are closed in @After, so installs don't carry over between tests. run attaches a
 * listener that collects exceptions, starts the process thread and joins it, so the asserts see
 * the finished state. The tests cover a group upgrade with its prerequisite chain, a patch on
 * separate systems, a cancel before start, nodes closed between the check and the run, and a
 * refused or silent node.
 */
package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInNodes;

public class UpgradeProcessTest {
	static final List<String> GROUP = List.of("127.0.0.2", "127.0.0.3", "127.0.0.4");
	static final List<String> AVAILABLE_SYSTEMS = List.of("127.0.0.5", "127.0.0.6");

	private StandInNodes nodes;
	/**
	 * Filled by the listener on the process thread and read only after join, which orders those
	 * writes before the reads.
	 */
	private final List<Exception> errors = new ArrayList<Exception>();

	static StandInNodes startNodes() throws Exception {
		// listFiles returns names in no fixed order, so sorting makes the nodes come up in the
		// same order on every run.
		File[] files = new File("stubs/nodes").listFiles();
		Arrays.sort(files);
		return new StandInNodes(Arrays.asList(files));
	}

	@Before
	public void start() throws Exception {
		nodes = startNodes();
	}

	@After
	public void stopNodes() throws Exception {
		nodes.close();
	}

	private void run(UpgradeProcess process) throws InterruptedException {
		process.addUpgradeProcessListener(new UpgradeProcessListener() {
			public void clientExitTriggered() { }
			// Failures inside the process thread arrive here instead of being thrown, so each test
			// must check this list itself.
			public void exceptionOccurred(Exception e) { errors.add(e); }
		});
		process.start();
		// Without the join, the asserts would race the process thread.
		process.join();
	}

	private String node(String address, String key) {
		return nodes.getNode(address).getProperty(key);
	}

	@Test
	public void appliesTheNewerUpgradeToTheGroupThroughItsBridge() throws Exception {
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup("127.0.0.2", "admin", "admin");
		assertTrue(process.canNsmsBeUpgraded());
		SaniqUpgrade newer = process.getUpgradesForNsms().get(1);
		assertEquals("10.5.00.0100", newer.getVersion().toString());
		process.setUpgradeForNsms(newer);

		run(process);

		assertEquals(List.of(), errors);
		for (String address : GROUP) {
			assertEquals("10.5.00.0100", node(address, "version"));
			// the prerequisite patch, then the bridge upgrade, then the upgrade chosen
			assertEquals("NSM100-01;10.0.00.1888;10.5.00.0100", node(address, "installed"));
		}
		assertNull(node("127.0.0.5", "installed"));
		assertTrue(process.getInitializationTime() >= 0);
		assertTrue(process.getStartTime() > 0 && process.getEndTime() >= process.getStartTime());
		// The installation time is exactly end minus start; the initialization time is measured
		// apart and may be zero.
		assertEquals(process.getEndTime() - process.getStartTime(), process.getInstallationTime());
	}

	@Test
	public void appliesAPatchToTheAvailableSystems() throws Exception {
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForAvailableSystems(AVAILABLE_SYSTEMS);
		assertTrue(process.canNsmsBeUpgraded());
		// The second patch offered is NSM95-02. Since a patch only adds to appliedPatches, the
		// node keeps its 9.5 build as its version.
		NsmPatch urgent = process.getPatchesForNsms().get(1);
		assertEquals("NSM95-02", urgent.getVersion());
		process.setPatchForNsms(urgent);

		run(process);

		assertEquals(List.of(), errors);
		for (String address : AVAILABLE_SYSTEMS) {
			assertEquals("NSM95-02", node(address, "appliedPatches"));
			assertEquals("9.5.00.1215", node(address, "version"));
		}
	}

	@Test
	public void aCancelBeforeTheStartLeavesTheNodesAsTheyWere() throws Exception {
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup("127.0.0.2", "admin", "admin");
		assertTrue(process.canNsmsBeUpgraded());
		// The cancel is set after the check but before start, so the thread must end without
		// installing anything; errors are not checked here.
		process.setCancel(true);

		run(process);

		for (String address : GROUP) {
			assertNull(node(address, "installed"));
		}
	}

	@Test
	public void aNodeThatStopsAnsweringEndsTheRunWithItsError() throws Exception {
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForAvailableSystems(AVAILABLE_SYSTEMS);
		assertTrue(process.canNsmsBeUpgraded());
		nodes.close();

		run(process);

		assertEquals(1, errors.size());
		assertTrue(errors.get(0).getMessage().matches("No answer from the node at /127.0.0.[56]:13838: .*"));
	}

	@Test
	public void aRefusedLoginOrASilentNodeEndsInAnError() throws Exception {
		try {
			UpgradeProcess.getUpgradeProcessForManagementGroup("127.0.0.2", "admin", "wrong");
			fail("a wrong password was accepted");
		} catch (IOException e) {
			// The node's refusal reaches the caller as an IOException thrown by the factory method
			// itself, not through a listener, and it keeps the node's message.
			assertEquals("The node at /127.0.0.2:13838 refused LOGIN: Login refused for user admin", e.getMessage());
		}
		try {
			UpgradeProcess.getUpgradeProcessForAvailableSystems(List.of("127.0.0.9"));
			fail("a node that does not answer was taken");
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("No answer from the node at /127.0.0.9:27491"));
		}
	}
}
