/*
 * Checks ManifestParser against the manifest files in stubs/upgrade-server. The helper parse
 * builds each parser from an absolute path, and the tests read the resulting UpgradesManifest: its
 * platforms, patches, client components and obsolete packages. They also check that a file whose
 * root element is not Packages is refused with its exact message, test the version filters of
 * Platform, and compare Version values. The helper versions turns a list holding NsmPatch or
 * SaniqUpgrade objects into strings, so both kinds can be checked against one list of expected
 * names.
 */
package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lhn.ou.model.ClientComponent;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;
import com.hp.lhn.ou.specialmethod.CheckForDiskFirmware;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ManifestParserTest {
	/**
	 * The File is resolved against the working directory, so these tests must run from a directory
	 * that contains stubs/upgrade-server.
	 */
	static UpgradesManifest parse(String name) throws Exception {
		return new ManifestParser(new File("stubs/upgrade-server", name).getAbsolutePath()).parse();
	}

	private static List<String> versions(List<?> packages) {
		List<String> versions = new ArrayList<String>();
		for (Object p : packages) {
			// A patch gives its name as a plain string, while an upgrade carries a Version object,
			// hence the two branches; any other element fails the cast with a ClassCastException.
			versions.add(p instanceof NsmPatch ? ((NsmPatch) p).getVersion() : ((SaniqUpgrade) p).getVersion().toString());
		}
		return versions;
	}

	@Test
	public void parsesTheManifestIntoTheModel() throws Exception {
		UpgradesManifest manifest = parse("upgrades.xml");

		Platform platform = manifest.getPlatformNamed("NSM-4100");
		assertEquals(Arrays.asList("10.0.00.1888", "10.5.00.0100"), versions(platform.getUpgrades()));
		// Index 1 is the later of the two upgrades listed just above. Its first prerequisite must
		// be the very patch object held by the manifest, not an equal copy, which assertSame
		// checks.
		SaniqUpgrade newer = platform.getUpgrades().get(1);
		assertSame(manifest.getPatchNamed("NSM100-01"), newer.getPrerequisutePatches().get(0));
		// This upgrade's OS is expected as an empty string, not null, while the GUI_ONLY platform
		// further down gives Linux.
		assertEquals("", newer.getOS());
		assertEquals("d9c0f72840194e012eaa34591ade91dd", platform.getUpgrades().get(0).getPayload().getMd5());

		NsmPatch diskPatch = manifest.getPatchNamed("NSM95-01");
		assertEquals(NsmPatch.Category.Recommended, diskPatch.getCategory());
		assertTrue(diskPatch.getSpecialMethod() instanceof CheckForDiskFirmware);
		assertEquals("HPD5", diskPatch.getSpecialMethod().getFirmware());
		assertEquals(Arrays.asList("DG0900FBHBE"), diskPatch.getSpecialMethod().getModelNames());
		// hasSpecialMethodCalls tells apart patches that carry checks from those that don't:
		// NSM100-01 has some, NSM95-02 none.
		assertTrue(manifest.getPatchNamed("NSM100-01").hasSpecialMethodCalls());
		assertTrue(!manifest.getPatchNamed("NSM95-02").hasSpecialMethodCalls());

		assertEquals("Linux", manifest.getPlatformNamed("GUI_ONLY").getUpgrades().get(0).getOS());
		ClientComponent cli = manifest.getClientComponent(ClientComponent.ClientComponentType.CLIQ, new Version("10.5.00.0100"));
		assertEquals("cli-10.5.00.0100.tar", cli.getPayload().getFileName());
		// No CLIQ component matches version 10.4, so the lookup returns null rather than throwing.
		assertNull(manifest.getClientComponent(ClientComponent.ClientComponentType.CLIQ, new Version("10.4")));
		assertEquals(Arrays.asList("nsm-upgrade-9.0.00.0500.bin"), manifest.getObsoletePackages());
		// An unknown platform name also gives null.
		assertNull(manifest.getPlatformNamed("NSM-9999"));

		// a relative name and a file: URL name the same manifest
		for (String name : new String[] {"stubs/upgrade-server/upgrades.xml", new File("stubs/upgrade-server/upgrades.xml").toURI().toString()}) {
			assertEquals(Arrays.asList("10.0.00.1888", "10.5.00.0100"), versions(new ManifestParser(name).parse().getPlatformNamed("NSM-4100").getUpgrades()));
		}
	}

	@Test
	public void refusesAFileWhoseRootIsNotPackages() throws Exception {
		try {
			parse("notifications.xml");
			fail("a manifest with another root was accepted");
		} catch (Exception e) {
			// The whole message is compared, so any change to its wording fails this test.
			assertEquals("Unexpected root node name = Notifications expected Packages", e.getMessage());
		}
	}

	@Test
	public void platformListsTheUpgradesAndPatchesOfAVersion() throws Exception {
		Platform platform = parse("upgrades.xml").getPlatformNamed("NSM-4100");

		// MaxUpgradeFrom filters, MinUpgradeFrom does not: 10.5 is reached from 9.5 through a bridge upgrade
		assertEquals(Arrays.asList("10.0.00.1888", "10.5.00.0100"), versions(platform.getUpgradesForVersion(new Version("9.5.99.9999"))));
		assertEquals(Arrays.asList("10.5.00.0100"), versions(platform.getUpgradesForVersion(new Version("10.0.00.1888"))));
		assertTrue(platform.getUpgradesForVersion(new Version("10.1")).isEmpty());

		// a range from SANIQ_Version to SANIQ_Version_Expire, both ends included
		assertEquals(Arrays.asList("NSM95-01", "NSM95-02"), versions(platform.getPatchesForVersion(new Version("9.5.00.0000"))));
		assertEquals(Arrays.asList("NSM95-01", "NSM95-02"), versions(platform.getPatchesForVersion(new Version("9.5.99.9999"))));
		assertTrue(platform.getPatchesForVersion(new Version("9.4.99")).isEmpty());
		// Exact_SANIQ_Version: that version alone
		assertEquals(Arrays.asList("NSM100-01"), versions(platform.getPatchesForVersion(new Version("10.0.00.1888"))));
		// One build above the exact version already gives no patch.
		assertTrue(platform.getPatchesForVersion(new Version("10.0.00.1889")).isEmpty());
	}

	@Test
	public void versionsCompareNumberByNumber() {
		assertTrue(new Version("10.0.00.0000").compareTo(new Version("9.1.00.26")) > 0);
		assertTrue(new Version("1.5.0.0-04").compareTo(new Version("1.5.0.0-3")) > 0);
		assertEquals(new Version("08.00.00.00"), new Version("8"));
		assertEquals(new Version("08.00.00.00").hashCode(), new Version("8").hashCode());
		assertEquals(10, new Version("10.0.00.0000").getMajorRelease());
		assertEquals(0, new Version("0").getMinorRelease());
		// toString gives back the text as written, with the 00 part kept rather than normalized.
		assertEquals("9.1.00.26", new Version("9.1.00.26").toString());
	}
}
