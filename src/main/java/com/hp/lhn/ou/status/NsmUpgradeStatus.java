package com.hp.lhn.ou.status;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;
import com.hp.lhn.util.CmcCommFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSMUpgradeStatus object determines all of the patch and upgrade status for a single NSM
 * 
 *
 */
public class NsmUpgradeStatus {
	
	private Nsm nsm;
	CmcCommFile cmcCommFile = CmcCommFile.get();
	
	public NsmUpgradeStatus(Nsm nsm) {
		if ( nsm == null) {
			throw new IllegalArgumentException("The nsm cannot be null");
		}
		this.nsm = nsm;
	}
	
	/**
	 * Returns the version field of the underlying NSM that is stored in this
	 * NsmUpgradeStatus object
	 * 
	 * @return the version of the NSM
	 */
	public String getVersion() { return nsm.getVersion(); }
	
	/**
	 * Assumes that the given NSM model and version is a valid NSM
	 * then gets the list of patches that match the model version and
	 * are needed by the system but have NOT yet been applied.
	 * 
	 * @return List of NsmPatch objects that are applicable
	 * An empty list is returned when no patches match the search criteria
	 */
	
	public List<NsmPatch> getPatches() {
		List<NsmPatch> aValidNsmPatches = new ArrayList<NsmPatch>();
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		// The NSM model names its platform in the manifest; an unknown model yields no patches.
		Platform platform = manifest.getPlatformNamed(nsm.getModel());
		if ( platform != null) {
			Version nsmVersion = new Version(getVersion());
			List<String> aAppliedPatches = nsm.getAppiledPatches () ;
			for(NsmPatch nsmPatch : platform.getPatchesForVersion(nsmVersion)) {
				// The patch is already applied, just skip it
				if (aAppliedPatches != null && aAppliedPatches.contains(nsmPatch.getVersion())) continue;

				// only if all the methods specified by the manifest evaluate to true should the patch be applied
				if (!nsmPatch.hasSpecialMethodCalls() || nsmPatch.evaluteSpecialMethodCalls(nsm) ) {  
					aValidNsmPatches.add(nsmPatch);
				}
			}
		}
		// Never null, so callers can add it directly to a set.
		return aValidNsmPatches;
	}

	/**
	 * Assumes that the given NSM model and version is a valid NSM
	 * then returns the list of nsm upgrades available for that model and version
	 * 
	 * @return List of SaniqUpgrade objects that are applicable
	 * or an empty list if no upgrades match the search criteria
	 */
	public List<SaniqUpgrade> getUpgrades() {
		List<SaniqUpgrade> aValidSaniqUpgrades = new ArrayList<SaniqUpgrade>();
		DownloadUpdates du = DownloadUpdates.get();
		UpgradesManifest manifest = du.getUpgradesManifest();
		Platform platform = manifest.getPlatformNamed(nsm.getModel());
		if ( platform != null) {
			Version nsmVersion = new Version(getVersion());
			// Not filtered by OS or applied state, unlike patches.
			aValidSaniqUpgrades.addAll(platform.getUpgradesForVersion(nsmVersion));
		}
		return aValidSaniqUpgrades;
	}
	
	@Override
	public int hashCode() {
		// Fails if the NSM has no serial number; kept consistent with equals.
		return nsm.getSerialNumber().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj != null && obj instanceof NsmUpgradeStatus) {
			NsmUpgradeStatus nsmUpdgradeStatus = (NsmUpgradeStatus)obj;
			return this.nsm.getSerialNumber().equals(nsmUpdgradeStatus.nsm.getSerialNumber());
	
		}		
		return false;
	}
}
