/*
 * Checks the status classes, which report UPGRADES_AVAILABLE, UPGRADES_UP_TO_DATE or
 * UPGRADES_UNKNOWN after calculateInfo, based on a client version or on the nodes added to them.
 * The helper nsm builds an NSM-4100 node with one DG0900FBHBE disk, so only the serial number,
 * version and disk firmware vary. The helper patches lists the names of the patches that
 * NsmUpgradeStatus offers such a node.
 */
package com.hp.lhn.ou.status;

import static org.junit.Assert.assertEquals;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.status.ItemUpgradeStatus.UpgradeStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpgradeStatusTest {
	static Nsm nsm(String serialNumber, String version, String diskFirmware) {
		Nsm nsm = new Nsm();
		nsm.setSerialNumber(serialNumber);
		nsm.setModel("NSM-4100");
		nsm.setVersion(version);
		nsm.addDisk(new Nsm.Disk("DG0900FBHBE", diskFirmware));
		return nsm;
	}

	private static List<String> patches(Nsm nsm) {
		List<String> names = new ArrayList<String>();
		for (NsmPatch patch : new NsmUpgradeStatus(nsm).getPatches()) {
			names.add(patch.getVersion());
		}
		return names;
	}

	@Test
	public void clientStatusFollowsTheClientVersion() {
		CMCUpgradeStatus older = new CMCUpgradeStatus("10.0.00.0000");
		older.calculateInfo();
		// A 10.0 client is older than 10.5.00.0100, which the next case expects to count as
		// current.
		assertEquals(UpgradeStatus.UPGRADES_AVAILABLE, older.getUpgradeStatus());

		CMCUpgradeStatus current = new CMCUpgradeStatus("10.5.00.0100");
		current.calculateInfo();
		assertEquals(UpgradeStatus.UPGRADES_UP_TO_DATE, current.getUpgradeStatus());
	}

	@Test
	public void systemStatusCombinesItsNodes() {
		MGUpgradeStatus group = new MGUpgradeStatus("Group1");
		group.calculateInfo();
		// A group with no nodes is unknown, while an empty set of available systems is up to date;
		// the two classes treat emptiness differently.
		assertEquals(UpgradeStatus.UPGRADES_UNKNOWN, group.getUpgradeStatus());
		AvailableUpgradeStatus available = new AvailableUpgradeStatus();
		available.calculateInfo();
		assertEquals(UpgradeStatus.UPGRADES_UP_TO_DATE, available.getUpgradeStatus());

		AvailableUpgradeStatus upToDateSystems = new AvailableUpgradeStatus();
		upToDateSystems.addNSM(new NsmUpgradeStatus(nsm("SN-1", "10.5.00.0100", "HPD5")));
		upToDateSystems.calculateInfo();
		assertEquals(UpgradeStatus.UPGRADES_UP_TO_DATE, upToDateSystems.getUpgradeStatus());
		MGUpgradeStatus upToDateGroup = new MGUpgradeStatus("Group2");
		upToDateGroup.addNSM(new NsmUpgradeStatus(nsm("SN-1", "10.5.00.0100", "HPD5")));
		upToDateGroup.calculateInfo();
		assertEquals(UpgradeStatus.UPGRADES_UP_TO_DATE, upToDateGroup.getUpgradeStatus());

		group.addNSM(new NsmUpgradeStatus(nsm("SN-1", "10.5.00.0100", "HPD5")));
		group.addNSM(new NsmUpgradeStatus(nsm("SN-2", "9.5.00.1215", "HPD3")));
		group.calculateInfo();
		// One node at 9.5 with an HPD3 disk turns the whole group to available, even though the
		// other node is current.
		assertEquals(UpgradeStatus.UPGRADES_AVAILABLE, group.getUpgradeStatus());
		assertEquals(1, group.getClientComponents("10.5.00.0100").size());
	}

	@Test
	public void nodeStatusSkipsAppliedPatchesAndPatchesWhoseMethodsFail() {
		Nsm nsm = nsm("SN-1", "9.5.00.1215", "HPD3");
		assertEquals(List.of("NSM95-01", "NSM95-02"), patches(nsm));

		// Once NSM95-02 is among the applied patches, NsmUpgradeStatus no longer offers it.
		nsm.getAppiledPatches().add("NSM95-02");
		assertEquals(List.of("NSM95-01"), patches(nsm));

		// the disk firmware patch is for disks below HPD5
		assertEquals(List.of("NSM95-02"), patches(nsm("SN-2", "9.5.00.1215", "HPD5")));
	}
}
