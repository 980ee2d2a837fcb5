package com.hp.lhn.ou.status;

import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.ClientComponent;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;
import com.hp.lhn.util.CmcCommFile;

import java.util.List;

/**
 * The MGUpgradeStatus class calculates the upgrade status of the item it is used to represent.
 * 
 *
 */
public class MGUpgradeStatus extends SystemUpgradeStatus {

	private String sysID;

	/**
	 * Starts unknown; a null systemID is accepted and returned as is.
	 */
	public MGUpgradeStatus(String systemID) {

		this.sysID = systemID;
		this.upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
	}

	public String getSystemID() {

		return sysID;
	}

	/**
	 * Get the ClientComponent for a given version from the manifest
	 * 
	 * @param clientComponentType
	 *            The type of client component to look for
	 * @param mgVersion
	 *            The version of the client component to look for
	 * 
	 * @return The ClientComponent object that matches the request
	 */
	public ClientComponent getClientComponent(
			ClientComponent.ClientComponentType clientComponentType, String mgVersion) {
		// Rejected up front because the version is parsed before the manifest lookup.
		if ((mgVersion == null) || (mgVersion.trim().isEmpty())) {
			throw new IllegalArgumentException(
					"The mgVersion cannot be null or empty");
		}
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		// Checked only when assertions are enabled; otherwise a missing manifest fails on the next
		// call.
		assert (manifest != null);
		return manifest.getClientComponent(clientComponentType, new Version(mgVersion));
	}

	/**
	 * Get the ClientComponents for a given version from the manifest
	 * 
	 * @param mgVersion
	 *            The version of the client component to look for
	 * 
	 * @return The list of ClientComponent objects that match the request
	 */
	public List<ClientComponent> getClientComponents(String mgVersion) {
		if ((mgVersion == null) || (mgVersion.trim().isEmpty())) {
			throw new IllegalArgumentException(
					"The mgVersion cannot be null or empty");
		}
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		assert (manifest != null);
		return manifest.getClientComponentsForVersion(new Version(mgVersion));
	}

	/**
	 * Calculate the upgrade status of the MG. Once done the upgradeStatus
	 * will be set to upToDate, upgradesAvailable, a patches state or unknown
	 */
	@Override
	public void calculateInfo() {

		// Unlike AvailableUpgradeStatus, an MG with no NSMs is unknown, not up to date.
		if ((nsmUpgradesStatus == null) || (nsmUpgradesStatus.size() == 0)) {
			upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
		} else {

			try {

				List<NsmPatch> patches = getPlatformPatches();
				List<SaniqUpgrade> upgrades = getPlatformUpgrades();

				// Up to date only when nothing applies and some NSM is at 7.0.1 or later.
				if (((patches == null) || (patches.size() <= 0))
						&& ((upgrades == null) || (upgrades.size() <= 0))
						&& (!isOlderThan701())) {
					upgradeStatus = UpgradeStatus.UPGRADES_UP_TO_DATE;
				} else if ((upgrades != null) && (upgrades.size() > 0)) {
					upgradeStatus = UpgradeStatus.UPGRADES_AVAILABLE;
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

					// The most severe category wins; uncategorized patches leave the status
					// unchanged.
					if (urgCnt > 0) {
						upgradeStatus = UpgradeStatus.PATCHES_URGENT;
					} else if (recCnt > 0) {
						upgradeStatus = UpgradeStatus.PATCHES_RECOMMENDED;
					} else if (optCnt > 0) {
						upgradeStatus = UpgradeStatus.PATCHES_OPTIONAL;
					}
				}
			} catch (Exception e) {
				// Logged, then reported as unknown rather than a partial result.
				CmcCommFile.get().writeThrowable(e);
				upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
			}
		}
	}
}
