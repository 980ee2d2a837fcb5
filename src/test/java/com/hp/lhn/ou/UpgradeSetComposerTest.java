/*
 * Checks how UpgradeSetComposer splits a group's upgrade bundles into sets that are installed
 * together. Each test builds a process against the served nodes, composes sets from the bundles of
 * all the nodes, and compares the sets' host names or sizes. The first test uses the group as the
 * nodes report it. The second builds a ManagementGroup by hand, in which every node is a manager
 * alone in its own cluster.
 */
package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;

import com.hp.lhn.core.model.Cluster;
import com.hp.lhn.core.model.ManagementGroup;
import com.hp.lhn.core.model.Manager;
import com.hp.lhn.core.model.Nsm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInNodes;

public class UpgradeSetComposerTest {
	private StandInNodes nodes;

	@Before
	public void startNodes() throws Exception {
		nodes = UpgradeProcessTest.startNodes();
	}

	@After
	public void stopNodes() throws Exception {
		nodes.close();
	}

	private static Set<String> hostNames(UpgradeSet set) {
		Set<String> names = new HashSet<String>();
		for (UpgradeBundle bundle : set) {
			names.add(bundle.getNsm().getHostName());
		}
		return names;
	}

	@Test
	public void noTwoNodesOfOneClusterGoInOneSet() throws Exception {
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup("127.0.0.2", "admin", "admin");
		process.canNsmsBeUpgraded();
		// The cast holds only for a process that was built from a management group.
		ManagementGroup mg = ((ManagementGroupUpgrade) process.getNsmCollectionUpgrade()).getManagementGroup();

		List<UpgradeSet> sets = new UpgradeSetComposer(mg).compose(UpgradeBundle.createBundles(process, mg.getNsms()));

		// five layers (three patches, the bridge upgrade and the newer one), each in two sets, as nsm-a and nsm-b
		// share ClusterA and only one of the two managers, nsm-a and nsm-c, may go in a set
		assertEquals(10, sets.size());
		// The sets come layer by layer, two to a layer: each even index holds nsm-a alone and each
		// odd index holds nsm-b with nsm-c. For example, sets 4 and 5 are both layer 2.
		for (int i = 0; i < sets.size(); i++) {
			assertEquals(i / 2, sets.get(i).getLayer());
			assertEquals(i % 2 == 0 ? Set.of("nsm-a") : Set.of("nsm-b", "nsm-c"), hostNames(sets.get(i)));
		}
	}

	@Test
	public void managersAreLimitedPerSet() throws Exception {
		List<String> addresses = new ArrayList<String>(UpgradeProcessTest.GROUP);
		addresses.addAll(UpgradeProcessTest.AVAILABLE_SYSTEMS);
		UpgradeProcess process = UpgradeProcess.getUpgradeProcessForAvailableSystems(addresses);
		process.canNsmsBeUpgraded();
		// five managers, each alone in its cluster
		List<Nsm> nsms = new ArrayList<Nsm>();
		List<Cluster> clusters = new ArrayList<Cluster>();
		List<Manager> managers = new ArrayList<Manager>();
		for (NsmUpgrade nsmUpgrade : process.getNsmCollectionUpgrade().getNsmUpgrades()) {
			Nsm nsm = nsmUpgrade.getNsm();
			// Serial numbers run SN-0 to SN-4 in the order of getNsmUpgrades, so each cluster and
			// manager can name its node; the cluster names run Cluster1 to Cluster5, because the
			// size is read after the add.
			nsm.setSerialNumber("SN-" + nsms.size());
			nsms.add(nsm);
			clusters.add(new Cluster("Cluster" + nsms.size(), List.of(nsm.getSerialNumber())));
			managers.add(new Manager(nsm.getSerialNumber()));
		}

		List<UpgradeSet> sets = new UpgradeSetComposer(new ManagementGroup(nsms, clusters, managers))
				.compose(UpgradeBundle.createBundles(process, nsms));

		// at most 5 - (5 / 2 + 1) = 2 managers in a set, so that three keep running
		List<Integer> sizes = new ArrayList<Integer>();
		for (UpgradeSet set : sets) {
			sizes.add(set.size());
		}
		// With at most two managers in a set, the five nodes of each of the five layers fill sets
		// of 2, 2 and 1, fifteen sets in all.
		assertEquals(List.of(2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1), sizes);
	}
}
