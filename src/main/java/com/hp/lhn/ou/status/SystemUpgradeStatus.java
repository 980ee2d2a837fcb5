package com.hp.lhn.ou.status;

import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The SystemUpgradeStatus class calculates the upgrade status of a system made up of NSMs
 *
 */
public abstract class SystemUpgradeStatus extends ItemUpgradeStatus {

	/**
	 * The nsmUpgradesStatus field keeps track of the upgrade status of every NSM in this system
	 */
	protected Set<NsmUpgradeStatus> nsmUpgradesStatus = new HashSet<NsmUpgradeStatus>();

	/**
	 * Retrieves the platform specific patches that need to be applied to the system
	 * 
	 * @return A list of NsmPatch objects.
	 */
	protected List<NsmPatch> getPlatformPatches() {
		// Patches from all NSMs are merged in a set so one needed by several NSMs is counted once.
		Set<NsmPatch> aValidNsmPatches = null;
		if (nsmUpgradesStatus != null && nsmUpgradesStatus.size() > 0) {
			aValidNsmPatches = new HashSet<NsmPatch>();

			for( NsmUpgradeStatus nsmUpgStatus  : nsmUpgradesStatus ) {
				 aValidNsmPatches.addAll(nsmUpgStatus.getPatches());
			}
		}
		// With no NSMs the set stays null and this constructor throws; callers check for NSMs
		// first.
		return new ArrayList<NsmPatch>(aValidNsmPatches) ;
	}

	/**
	 * Retreives the platform specific upgrades that apply to the system
	 * 
	 * @return A list of SaniqUpgrade objects.
	 */
	@Override
	protected List<SaniqUpgrade> getPlatformUpgrades() {
		// Merged in a set so an upgrade offered to several NSMs appears once.
		Set<SaniqUpgrade> aValidSaniqUpgrade = null;

		if (nsmUpgradesStatus != null && nsmUpgradesStatus.size() > 0) {
			aValidSaniqUpgrade = new HashSet<SaniqUpgrade>();

			for( NsmUpgradeStatus nsmUpgStatus  : nsmUpgradesStatus ) {
				aValidSaniqUpgrade.addAll(nsmUpgStatus.getUpgrades());
			}
		}

		// With no NSMs this throws, as in getPlatformPatches.
		return new ArrayList<SaniqUpgrade>(aValidSaniqUpgrade);
	}
	
	/**
	 * True when no NSM is at version 7.0.1 or later.
	 */
	protected boolean isOlderThan701() {

		if ((nsmUpgradesStatus == null) || (nsmUpgradesStatus.size() == 0)) {
			return false;
		}
		
		for( NsmUpgradeStatus nsmUpgStatus  : nsmUpgradesStatus ) {
			if ( isHardwareVersion70_01Capable(nsmUpgStatus.getVersion()) ) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * For example "7.0.1" and "8.0" return true, "7.0.0" and "6.9.5" return false.
	 */
	private boolean isHardwareVersion70_01Capable(String inVersion) {
		int majorVer = getModuleSoftwareVersionSection(0, inVersion);
		int minorVer = getModuleSoftwareVersionSection(1, inVersion);
		int buildVer = getModuleSoftwareVersionSection(2, inVersion);

		if (majorVer > 7) {
			return true;
		} else if (majorVer == 7 && minorVer > 0) {
			return true;
		} else if (majorVer == 7 && minorVer == 0 && buildVer >= 1) {
			return true;
		}
		return false;
	}


	// Returns the numeric section at index x of a version string split on '.' and '_', or 0
	private int getModuleSoftwareVersionSection(int x, String verStr) {
		String tmp;
		int count = 0;
		// Splits on both '.' and '_', so "7_0.1" gives 7, 0 and 1.
		StringTokenizer st1 = new StringTokenizer(verStr, "._");
		while (st1.hasMoreTokens()) {
			tmp = st1.nextToken().trim();
			if (count == x) {
				try {
					// A non-numeric section such as "1a" counts as 0, as does a missing one.
					return Integer.parseInt(tmp);
				} catch (NumberFormatException fe) {
					return 0;
				}
			}
			count++;
		}
		return 0;
	}

	public void addNSM(NsmUpgradeStatus nsmUpgradeStatus) {
		this.nsmUpgradesStatus.add(nsmUpgradeStatus);
	}
	
	public void  removeNSM(NsmUpgradeStatus nsmUpgradeStatus) {
		this.nsmUpgradesStatus.remove(nsmUpgradeStatus);
	}

}
