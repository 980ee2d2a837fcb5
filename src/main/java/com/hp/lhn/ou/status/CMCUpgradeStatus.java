package com.hp.lhn.ou.status;

import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * The CMCUpgradeStatus class calculates the upgrade status of the item it is used to represent.
 * 
 *
 */
public class CMCUpgradeStatus extends ItemUpgradeStatus {
	private String cmcVersion;

	/**
	 * Create a CMCUpgradeStatus with a given cmcVersion
	 * 
	 * @param cmcVersion
	 *            The version of the CMC for which the upgrade status is to be
	 *            calculated
	 */
	public CMCUpgradeStatus(String cmcVersion) {
		// Rejected up front because the version is parsed later by every lookup against the
		// manifest.
		if ((cmcVersion == null) || (cmcVersion.trim().isEmpty())) {
			throw new IllegalArgumentException(
					"The cmcVersion cannot be null or empty");
		}
		this.cmcVersion = cmcVersion;
		upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
	}

	/**
	 * Retreives the SANIQ software upgrades that apply to the CMC
	 * 
	 * @return A List of SaniqUpgrade objects. The list will be null if the
	 *         manifest has no GUI_ONLY platform
	 */
	@Override
	protected List<SaniqUpgrade> getPlatformUpgrades() {
		List<SaniqUpgrade> aValidSaniqUpgrade = null;
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		// Only the GUI_ONLY platform entry of the manifest describes CMC upgrades.
		Platform platform = manifest.getPlatformNamed("GUI_ONLY");
		if (platform != null) {
			aValidSaniqUpgrade = new ArrayList<SaniqUpgrade>();

			// Only keep the upgrades whose OS name in the manifest matches
			// the OS we are running on
			String os = System.getProperty("os.name");
			Version version = new Version(cmcVersion);
			for (SaniqUpgrade saniqUpgrade : platform
					.getUpgradesForVersion(version)) {
				// Matching is by substring of os.name, so a manifest OS of "Windows" matches
				// "Windows 10"; an empty OS in the manifest matches every system.
				if (os.contains(saniqUpgrade.getOS())) {
					aValidSaniqUpgrade.add(saniqUpgrade);
				}
			}
		}

		// Null, not empty, when the manifest has no GUI_ONLY platform; callers must check both.
		return aValidSaniqUpgrade;
	}

	/**
	 * Returns true if the currently installed CMC version is newer than ALL of the entries in the manifest xml file
	 * @return true if the currently installed CMC version is newer than every entry in the manifest xml file. Only
	 * entries whose OS name matches the running OS are considered.
	 */
	public boolean currentVersionNewerThanAllXmlEntries() {
		boolean currentVersionNewerThanAllXmlEntries = true; // until proven otherwise
		
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		Platform platform = manifest.getPlatformNamed("GUI_ONLY");
		if (platform != null) {

			// Only consider the entries whose OS name in the manifest matches
			// the OS we are running on
			String os = System.getProperty("os.name");
			Version version = new Version(cmcVersion);
			// Unlike getPlatformUpgrades, this walks every upgrade, not just those for the current
			// version.
			for (SaniqUpgrade saniqUpgrade : platform.getUpgrades()) {
				if (os.contains(saniqUpgrade.getOS())) {
					
					// Does this manifest entry indicate the same or a newer CMC version?
					if ( version.compareTo(saniqUpgrade.getVersion()) <= 0 ) {
						currentVersionNewerThanAllXmlEntries = false;  // current version is not newer than this entry
						break;
					}
				}
			}
		}

		return currentVersionNewerThanAllXmlEntries;
	}

	
	/**
	 * Calculate the upgrade status of the CMC. Once done the upgradeStatus
	 * will be set to upToDate, upgradesAvailable or unknown
	 */
	@Override
	public void calculateInfo() {
		// Null or empty upgrades both mean up to date; any exception, including a missing
		// manifest, gives unknown without logging.
		try {

			List<SaniqUpgrade> aValidSaniqUpgrade = getPlatformUpgrades();

			if ((aValidSaniqUpgrade != null) && (aValidSaniqUpgrade.size() > 0)) {
				upgradeStatus = UpgradeStatus.UPGRADES_AVAILABLE;
			} else {
				upgradeStatus = UpgradeStatus.UPGRADES_UP_TO_DATE;
			}
		} catch (Exception e) {
			upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
		}
	}

}
