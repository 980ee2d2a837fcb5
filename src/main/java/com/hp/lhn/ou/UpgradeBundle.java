/*
 * Holds, for one Nsm, the patches and upgrades it is to receive, and builds one such bundle per
 * Nsm from an UpgradeProcess. createBundles hands the work to a private composer. The composer
 * reads each Nsm's NsmUpgrade from the process's NsmCollectionUpgrade, copies its patches in the
 * given order and adds its upgrades sorted by version. getPackage then treats the bundle as one
 * numbered sequence with the patches first, which UpgradeSetComposer reads one layer index at a
 * time.
 */
package com.hp.lhn.ou;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UpgradeBundle
{
    private Nsm                 nsm;
    private List<SaniqUpgrade>  upgrades;	
    private List<NsmPatch>      patches;
    
    
    /**
     * Private, so bundles are made only through createBundles and its composer.
     */
    private UpgradeBundle(Nsm nsm) throws Exception
    {
        this.upgrades = new ArrayList<SaniqUpgrade>();
        this.patches = new ArrayList<NsmPatch>();
     
        if (nsm == null)
            throw new IllegalArgumentException("The nsm cannot be null");
        this.nsm = nsm;
    }
    
    public static List<UpgradeBundle> createBundles(UpgradeProcess process, List<Nsm> nsms) throws Exception
    {
        if (process == null)
            throw new IllegalArgumentException("The process cannot be null");
        if (nsms == null)               
            throw new IllegalArgumentException("The nsms list cannot be null");
        
        UpgradeBundleComposer composer = new UpgradeBundleComposer(process, nsms);
        // One bundle per Nsm, in the order of the nsms list; an empty list gives an empty result.
        return composer.compose();
    }
	
    public Nsm getNsm()
    {
        return nsm;
    }
	
	public List<SaniqUpgrade> getUpgrades()
	{
		// The returned list is the bundle's own, so changes made through it change the bundle.
		return upgrades;
	}

    public void addUpgrade(SaniqUpgrade upgrade) throws Exception
    {
        if (upgrade == null)
            throw new IllegalArgumentException("The upgrade cannot be null");
		upgrades.add(upgrade);
    }
	
	public List<NsmPatch> getPatches()
	{
		return patches;
	}

    public void addPatch(NsmPatch patch) throws Exception
    {
        if (patch == null)
            throw new IllegalArgumentException("The patch cannot be null");
			
		patches.add(patch);		
    }
    
    /**
     * Indices 0 to patches.size()-1 give patches, the following indices give upgrades, and
     * anything past both gives null. With 2 patches and 3 upgrades, index 1 is patches[1], index 3
     * is upgrades[1] and index 5 is null.
     */
    public Object getPackage(int index) 
    {
        assert(index >= 0);
        
        if (index < patches.size())
            return patches.get(index);
        
        index -= patches.size();
        if (index < upgrades.size())
            return upgrades.get(index);
        
        return null;
    }
	
	
	private static class UpgradeBundleComposer
	{
        private List<UpgradeBundle>     bundles = new ArrayList<UpgradeBundle>();
        private UpgradeProcess          process;
        private List<Nsm>               nsms;

        
        UpgradeBundleComposer(UpgradeProcess process, List<Nsm> nsms)
        {
            this.process = process;
            this.nsms = nsms;
        }
        
		
		/**
		 * Composes a list of UpgradeBundles for the selected nsms.
		 * 
		 * @return A list of UpgradeBundle objects.
		 */
		public List<UpgradeBundle> compose() throws Exception
		{
            for (Nsm nsm: nsms)
            {
                UpgradeBundle bundle = createBundle(nsm);
                bundles.add(bundle);
            }    

			return bundles;
		}


		/**
		 * Create a single UpgradeBundle for the specified nsm.
		 * 
		 * @param nsm The nsm to upgrade.
		 * @return An UpgradeBundle.
		 */
		private UpgradeBundle createBundle(Nsm nsm) throws Exception
		{
			UpgradeBundle bundle = new UpgradeBundle(nsm);
			NsmUpgrade nsmUpgrade = process.getNsmCollectionUpgrade().getNsmUpgrade(nsm);
			// Patches keep the order the NsmUpgrade gives them.
			for (NsmPatch patch : nsmUpgrade.getPatches())
				bundle.addPatch(patch);

			// A bridge upgrade must be installed before the upgrade it leads to.
			List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>(nsmUpgrade.getUpgrades());
			// Sorts a copy, so the NsmUpgrade's own list keeps its order.
			upgrades.sort(Comparator.comparing(SaniqUpgrade::getVersion));
			for (SaniqUpgrade upgrade : upgrades)
				bundle.addUpgrade(upgrade);
				
			return bundle;
		}
	}
}
