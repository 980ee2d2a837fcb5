package com.hp.lhn.ou;

import com.hp.lhn.core.model.ManagementGroup;

/**
 * Software upgrade for a Management Group.
 */
public class ManagementGroupUpgrade extends NsmCollectionUpgrade {
	/**
	 * Unit unstated; 10000 would be ten seconds if it is read as milliseconds.
	 */
	public static final int WAIT_FOR_DB_TIMEOUT = 10000;

	/**
	 * Volatile so a thread reading the management group sees the value assigned in the
	 * constructor.
	 */
	private volatile ManagementGroup mg;

	
	/**
	 * Creates the Management Group upgrade from the  ManagementGroup to be upgraded.
	 * @param mg is the ManagementGroup to be upgraded.
	 */
	public ManagementGroupUpgrade(final ManagementGroup mg) {
		if (mg == null) {
			throw new IllegalArgumentException("Cannot run an upgrade with a null management group");
		}
		this.mg = mg;
	}
	
	public void doUpgrade() throws Exception {
		installSets(new UpgradeSetComposer(mg).compose(UpgradeBundle.createBundles(process, mg.getNsms())));
	}
	
	public ManagementGroup getManagementGroup() {
		return mg;
	}
}
