/*
 * Merges the patches and upgrades found for every added NSM into one system status, which
 * calculateInfo sets and getUpgradeStatus reads. Full SANIQ upgrades take priority over patches,
 * and among patches the most severe category decides.
 */
package com.hp.lhn.ou.status;

import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.util.CmcCommFile;

import java.util.List;

/**
 * The AvailableUpgradeStatus class calculates the combined upgrade status of
 * the NSMs that have been added to it.
 *
 */
public class AvailableUpgradeStatus extends SystemUpgradeStatus {

	/**
	 * Stays UPGRADES_UNKNOWN until calculateInfo runs.
	 */
	public AvailableUpgradeStatus() {
		upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
	}

	@Override
	public void calculateInfo() {
		// With no NSMs added, the system counts as up to date.
		if ((this.nsmUpgradesStatus == null)
				|| (this.nsmUpgradesStatus.size() == 0)) {
			this.upgradeStatus = UpgradeStatus.UPGRADES_UP_TO_DATE;
		} else {
			try {

				List<NsmPatch> patches = getPlatformPatches();
				List<SaniqUpgrade> upgrades = getPlatformUpgrades();

				// Up to date requires no patches, no upgrades, and at least one NSM at 7.0.1 or
				// later.
				if (((patches == null) || (patches.size() <= 0))
						&& ((upgrades == null) || (upgrades.size() <= 0))
						&& !isOlderThan701()) {
					upgradeStatus = UpgradeStatus.UPGRADES_UP_TO_DATE;
				} else if ((upgrades != null) && (upgrades.size() > 0)) {
					this.upgradeStatus = UpgradeStatus.UPGRADES_AVAILABLE;
				} else if ((patches != null) && (patches.size() > 0)) {
					int urgCnt = 0;
					int recCnt = 0;
					int optCnt = 0;
					for (NsmPatch patch : patches) {
						switch (patch.getCategory()) {
						case Urgent:
							urgCnt++;
							break;
						case Recommended:
							recCnt++;
							break;
						case Optional:
							optCnt++;
							break;
						default:
							break;
						}
					}

					// Counts of 1 urgent, 3 recommended and 0 optional give PATCHES_URGENT.
					if (urgCnt > 0) {
						this.upgradeStatus = UpgradeStatus.PATCHES_URGENT;
					} else if (recCnt > 0) {
						this.upgradeStatus = UpgradeStatus.PATCHES_RECOMMENDED;
					} else if (optCnt > 0) {
						this.upgradeStatus = UpgradeStatus.PATCHES_OPTIONAL;
					}
				}
			} catch (Exception e) {
				// Any failure while gathering patches or upgrades is logged and reported as
				// unknown.
				CmcCommFile.get().writeThrowable(e);

				this.upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
			}
		}
	}

}
