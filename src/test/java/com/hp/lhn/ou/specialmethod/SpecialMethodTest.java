/*
 * Checks the special methods a patch can carry, each run against an Nsm built in memory with only
 * the field it reads. The helper method gives a check a firmware and the one model name
 * DG0900FBHBE. A patch applies to a node only when all its checks hold. In the cases shown, a
 * check holds when the node's part is older than the firmware it names, compared as versions where
 * possible and otherwise as text or as dates.
 */
package com.hp.lhn.ou.specialmethod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;

import org.junit.Test;

public class SpecialMethodTest {
	private static Nsm nsm(String diskModel, String diskFirmware) {
		Nsm nsm = new Nsm();
		nsm.addDisk(new Nsm.Disk(diskModel, diskFirmware));
		return nsm;
	}

	private static SpecialMethod method(SpecialMethod method, String firmware) {
		method.setFirmware(firmware);
		method.addModelName("DG0900FBHBE");
		return method;
	}

	@Test
	public void everyMethodOfAPatchMustHold() {
		NsmPatch patch = new NsmPatch();
		patch.setSpecialMethod(method(new CheckForDiskFirmware(), "HPD5"));
		// HPD3 is below HPD5, so the disk needs the patch; an equal HPD5 does not.
		assertTrue(patch.evaluteSpecialMethodCalls(nsm("DG0900FBHBE", "HPD3")));
		assertFalse(patch.evaluteSpecialMethodCalls(nsm("DG0900FBHBE", "HPD5")));
		// only disks of the listed models count
		assertFalse(patch.evaluteSpecialMethodCalls(nsm("MB2000GCWDA", "HPD3")));

		// The downgrade check with HPD4 fails for an HPD3 disk, which makes the whole patch fail
		// even though the first check still holds.
		patch.addSpecialMethod(method(new CheckForDiskFirmwareDowngrade(), "HPD4"));
		assertFalse(patch.evaluteSpecialMethodCalls(nsm("DG0900FBHBE", "HPD3")));
	}

	@Test
	public void firmwareVersionsCompareByNumberAndFallBackToText() {
		Nsm nsm = new Nsm();
		nsm.getFirmwareVersions().add("9.0");
		assertTrue(method(new CheckForFirmware(), "10.0").invokeTest(nsm));
		assertFalse(method(new CheckForFirmware(), "9.0").invokeTest(nsm));

		nsm.getFirmwareVersions().set(0, "V9");
		// "V9" is no version, so the texts are compared: "V10" sorts before "V9"
		assertFalse(method(new CheckForFirmware(), "V10").invokeTest(nsm));

		// BIOS values compare as dates, so 03/01 comes before 04/15. A value that is no date makes
		// the check false rather than throwing.
		nsm.setBIOS("03/01/2026");
		assertTrue(method(new CheckForBIOS(), "04/15/2026").invokeTest(nsm));
		assertFalse(method(new CheckForBIOS(), "not a date").invokeTest(nsm));
	}

	@Test
	public void fibreChannelILOAndBootControllerApplyOnlyWhenThePatchIsNewer() {
		Nsm nsm = new Nsm();
		CheckForFibreChannelFirmware fibreChannel = new CheckForFibreChannelFirmware();
		fibreChannel.setFirmware("3.11A1");
		// A node with no fibre channel firmware set gives false. 3.07C2 is older than 3.11A1 but
		// newer than 3.07B9.
		assertFalse(fibreChannel.invokeTest(nsm));
		nsm.setFibreChannelFirmware("3.07C2");
		assertTrue(fibreChannel.invokeTest(nsm));
		fibreChannel.setFirmware("3.07B9");
		assertFalse(fibreChannel.invokeTest(nsm));

		nsm.setILO(new Nsm.ILO("iLO2", "1.82"));
		CheckForILOFirmware ilo = new CheckForILOFirmware();
		ilo.setILOType("iLO2");
		ilo.setFirmware("2.05");
		assertTrue(ilo.invokeTest(nsm));
		ilo.setFirmware("1.50");
		assertFalse(ilo.invokeTest(nsm));
		// a newer iLO type applies whatever its firmware
		ilo.setILOType("iLO3");
		ilo.setFirmware("1.00");
		assertTrue(ilo.invokeTest(nsm));

		nsm.setBootController(new Nsm.BootController("4.2.1"));
		CheckForBootControllerFirmware bootController = new CheckForBootControllerFirmware();
		bootController.setFirmware("4.3.0");
		// 4.2.1 is older than 4.3.0, while an equal version gives false.
		assertTrue(bootController.invokeTest(nsm));
		bootController.setFirmware("4.2.1");
		assertFalse(bootController.invokeTest(nsm));
	}
}
