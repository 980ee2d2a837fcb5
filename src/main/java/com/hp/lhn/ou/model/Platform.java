package com.hp.lhn.ou.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node model (or GUI_ONLY for the client) of the manifest, with the upgrades and patches made for it.
 */
public class Platform {
	private final List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>();
	private final List<NsmPatch> patches = new ArrayList<NsmPatch>();

	public List<SaniqUpgrade> getUpgrades() {
		return upgrades;
	}

	/**
	 * Package-private: SaniqUpgrade.addPlatform calls it so that both sides stay linked.
	 */
	void addUpgrade(SaniqUpgrade upgrade) {
		upgrades.add(upgrade);
	}

	/**
	 * Package-private: NsmPatch.addPlatform calls it so that both sides stay linked.
	 */
	void addPatch(NsmPatch patch) {
		patches.add(patch);
	}

	/**
	 * The upgrades whose MaxUpgradeFrom is not below the version. MinUpgradeFrom is no filter: an upgrade whose
	 * minimum is above the version is reached through a bridge upgrade.
	 */
	public List<SaniqUpgrade> getUpgradesForVersion(Version version) {
		List<SaniqUpgrade> result = new ArrayList<SaniqUpgrade>();
		for (SaniqUpgrade upgrade : upgrades) {
			// No MaxUpgradeFrom means no upper limit, and the bound is inclusive: with a maximum
			// of 9.5, versions 9.0 and 9.5 are kept and 10.0 is not.
			if (upgrade.getMaximumVersion() == null || upgrade.getMaximumVersion().compareTo(version) >= 0) {
				result.add(upgrade);
			}
		}
		return result;
	}

	/**
	 * The patches made for the version: with Exact_SANIQ_Version those of exactly that SANIQ_Version, else those
	 * whose SANIQ_Version to SANIQ_Version_Expire range holds it.
	 */
	public List<NsmPatch> getPatchesForVersion(Version version) {
		List<NsmPatch> result = new ArrayList<NsmPatch>();
		for (NsmPatch patch : patches) {
			Version from = patch.getSaniqVesion();
			Version expire = patch.getSaniqExpirationVersion();
			// Without Exact_SANIQ_Version both ends are inclusive and a missing end is open: from
			// 9.5 to 10.0 takes 9.5, 9.5.1 and 10.0 but not 10.0.1. Exact matching uses
			// Version.equals, so 9.5 matches 9.5.0.0.
			boolean matches = patch.isExactSaniqVersion()
					? version.equals(from)
					: (from == null || from.compareTo(version) <= 0) && (expire == null || version.compareTo(expire) <= 0);
			if (matches) {
				result.add(patch);
			}
		}
		return result;
	}
}
