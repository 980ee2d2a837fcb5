package com.hp.lhn.ou.status;

import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.List;

/**
 * The ItemUpgradeStatus class calculates the upgrade status of the item it is used to represent. 
 * @see UpgradeStatus for the allowed states
 * @see calculateInfo to generate the status
 * @see getUpgradeStatus to query the status of the object
 * 
 * The ItemUpgradeStatus can be subclassed for more specific status information. Examples
 * subclasses are CMCUpgradeStatus and AvailableUpgradeStatus
 * 
 *
 */
public abstract class ItemUpgradeStatus {
	/**
	 * The UpgradeStatus specifies the current state of the ItemUpgradeStatus
	 * object. 
	 *
	 */
	public enum UpgradeStatus {

		/**
		 * The upgrade state of the item is not known
		 */
		UPGRADES_UNKNOWN, 
		
		/**
		 * The item is at the latest level of SANIQ software 
		 * and patches
		 */
		UPGRADES_UP_TO_DATE, 
		
		/**
		 * The item has SANIQ upgrades available to be applied
		 */
		UPGRADES_AVAILABLE, 
		
		/**
		 * The item has optional patches to be applied
		 */
		PATCHES_OPTIONAL, 
		/**
		 * The item has recommended patches to be applied
		 */
		PATCHES_RECOMMENDED, 
		
		/**
		 * The item has urgent patches to be applied
		 */
		PATCHES_URGENT
	}


	/**
	 * The upgradeStatus field represents the upgrade state
	 * of the ItemUpgradeStatus object. It is set by the calculateInfo method
	 * @see calculateInfo
	 */
	protected UpgradeStatus upgradeStatus = UpgradeStatus.UPGRADES_UNKNOWN;
	
	/**
	 * An abstract method used to retrieve the platform dependent upgrades for
	 * the item
	 * 
	 * @return A list of SaniqUpgrade objects.
	 */
	protected abstract List<SaniqUpgrade> getPlatformUpgrades();

	/**
	 * Calculate the upgrade status of the item.
	 * 
	 * Once done the upgradeStatus field will be set to upToDate, patches or
	 * upgrades available, or unknown
	 */
	public abstract void calculateInfo();

	/**
	 * Returns the upgrade state of the ItemUpgradeStatus
	 * 
	 * @return The current UpgradeStatus of the object
	 */
	public UpgradeStatus getUpgradeStatus() {
		// Reflects only the last calculateInfo call; it is not recalculated here.
		return upgradeStatus;
	}

}
