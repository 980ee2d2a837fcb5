/*
 * Splits UpgradeBundles into UpgradeSets of Nsms that can be upgraded side by side, one layer at a
 * time, where layer i is each bundle's i-th package as getPackage numbers it. For each layer it
 * keeps asking the inner SetAssembler for another set until every bundle with a package in that
 * layer is placed. Within one set, no two Nsms share a cluster and at most maxManagersToAdd of
 * them run a manager. The assembler's nsmsInLayer list lasts across the sets of a layer and is
 * cleared for each new layer, while its cluster list and manager count are cleared for each set.
 * Sets come out ordered by layer, so every set of layer 0 comes before those of layer 1.
 */
package com.hp.lhn.ou;

import com.hp.lhn.core.model.Cluster;
import com.hp.lhn.core.model.ManagementGroup;
import com.hp.lhn.core.model.Manager;
import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that takes the UpgradeBundles and creates UpgradeSets that have
 * NSMs to be upgraded.
 */
public class UpgradeSetComposer 
{
    private SetAssembler         assembler;
    private List<UpgradeSet>     sets;
    private List<Cluster>        clusters;
    private List<Manager>        managers;
    private int                  maxManagersToAdd;
	
	
	/**
	 * Constructor.
	 */
    public UpgradeSetComposer(List<Nsm> nsms) throws Exception 
    {
        this.assembler = new SetAssembler();
        this.sets = new ArrayList<UpgradeSet>();
        
        if (nsms == null)
            throw new IllegalArgumentException("The nsm list cannot be null");

        // With a plain list of Nsms there are no clusters and no managers, so every bundle with a
        // package passes canAddToSet and each layer becomes a single set; the nsms list itself is
        // only checked for null.
        clusters = new ArrayList<Cluster>();
        managers = new ArrayList<Manager>();
    }

    public UpgradeSetComposer(ManagementGroup mg) throws Exception 
    {
        this.assembler = new SetAssembler();
        this.sets = new ArrayList<UpgradeSet>();
        
        if (mg == null)
            throw new IllegalArgumentException("The management group cannot be null");
        
        clusters = mg.getClusters();
        // With 5 managers the limit becomes 5 - 3 = 2; with 3 or 4 it is 1; with 1 or 2 the
        // formula gives 0, which is raised to 1.
        managers = mg.getManagers();        
        // A majority of the managers keeps running while a set is upgraded; a set may always take one.
        maxManagersToAdd = Math.max(1, managers.size() - (managers.size() / 2 + 1));
    }


	/**
	 * Composes a list of UpgradeSets for each NSM in the UpgradeBundles list.
	 * 
	 * @return A list of UpgradeSet objects.
	 */
	public List<UpgradeSet> compose(List<UpgradeBundle> bundles) throws Exception
	{
        if (bundles == null)
            throw new IllegalArgumentException("The bundles list cannot be null");

		// Compose the sets for each layer.
        int numLayers = calcMaxLayers(bundles);
        // A bundle with 2 packages and one with 3 give three layers, and only the second bundle
        // takes part in layer 2.
        for (int i = 0; i < numLayers; ++i)
        {
            processLayer(bundles, sets, i);
        }

		// sets is a field, so a second compose call appends to the sets of the first.
		return sets;
	}
	
    private int calcMaxLayers(List<UpgradeBundle> bundles)
    {
        int max = 0;
        
        for (UpgradeBundle bundle: bundles)
        {
            int numPackages  = bundle.getUpgrades().size() + bundle.getPatches().size();
            max = Math.max(max, numPackages);
        }
        
        return max;
    }
    
    private void processLayer(List<UpgradeBundle> bundles, List<UpgradeSet> sets, int layer) throws Exception
    {
        // Cleared for each layer, so an Nsm appears in at most one set per layer but can appear in
        // every layer where it has a package.
        assembler.nsmsInLayer.clear();
        int numBundlesToAssign = countBundlesInLayer(bundles, layer);
        int assigned = 0;
        // The loop ends once the set sizes add up to the bundles counted for this layer. createSet
        // throws rather than return an empty set, and that is what stops the loop when a counted
        // bundle can never be placed, as with two bundles for the same Nsm.
        while (assigned < numBundlesToAssign)
        {
            // Only the per-set limits are reset; nsmsInLayer keeps the Nsms already placed in this
            // layer.
            assembler.reset();
            UpgradeSet set = assembler.createSet(bundles, layer);
            assigned += set.size();     // Number of NSMs in this set.
            sets.add(set);
        }
    }
    
    private int countBundlesInLayer(List<UpgradeBundle> bundles, int layer)
    {
        int numBundlesInLayer = 0;
    
        for (UpgradeBundle bundle: bundles)
        {
            if (bundle.getPackage(layer) != null)
                ++numBundlesInLayer;
        }
        
        return numBundlesInLayer;
    }
	
    private class SetAssembler 
    {
        private List<Cluster>   clustersInSet = new ArrayList<Cluster>();
        /**
         * Nsms already placed in the current layer, shared by all sets of that layer.
         */
        private List<Nsm>       nsmsInLayer = new ArrayList<Nsm>();
        /**
         * Number of manager-running Nsms in the current set, capped by maxManagersToAdd.
         */
        private int             numManagersAdded;
        

        SetAssembler()
        {
        }
        
        void reset()
        {
            clustersInSet.clear();
            numManagersAdded = 0;
        }
        
        /**
         * Creates a set of the bundles that can be upgraded together for the given layer.
         *  
         * @param bundles The bundles to choose from.
         * @param layer The layer of the set.
         */
        UpgradeSet createSet(List<UpgradeBundle> bundles, int layer) throws Exception
        {
            assert(bundles != null);
            assert(layer >= 0);
            
            UpgradeSet set = new UpgradeSet(layer);
            
            // Bundles are tried in list order, so earlier bundles take the places in the earlier
            // sets.
            for (UpgradeBundle bundle: bundles)
            {
                if (canAddToSet(bundle, layer))
                    set.add(bundle);
            }
            
            if (set.size() == 0)
                throw new Exception("UpgradeSet cannot be empty.");

            dumpSet(set);
            
            return set;
        }

        /**
         * Accepting a bundle also records its Nsm and cluster, so a true result must be followed
         * by adding the bundle, as createSet does.
         */
        private boolean canAddToSet(UpgradeBundle bundle, int layer)
        {
            assert(bundle.getNsm() != null);
            
            if (nsmsInLayer.contains(bundle.getNsm()))
                return false;
            
            if (bundle.getPackage(layer) == null)
                return false;
            
            Nsm nsm = bundle.getNsm();
            Cluster cluster = getNsmCluster(nsm);
            // A null cluster is never recorded, so Nsms that belong to no cluster are never kept
            // out by this check.
            if (clustersInSet.contains(cluster))
                return false;
            
            // No Manager, no problem.
            if (!hasManager(nsm))
            {
                updateAccumulatorLists(nsm, cluster);
                return true;
            }
            
            // With a limit of 2, the third manager-running Nsm in a set is left for a later set of
            // the same layer.
            if (numManagersAdded < maxManagersToAdd)
            {
                ++numManagersAdded;
                updateAccumulatorLists(nsm, cluster);
                return true;
            }
            
            return false;
        }

        private Cluster getNsmCluster(Nsm nsm)
        {
            for (Cluster cluster: clusters)
            {
                for (String serialNumber: cluster.getiSerialNumbers())
                {
                    if (nsm.getSerialNumber().equals(serialNumber))
                        return cluster;
                }
            }
            
            // Null for an Nsm whose serial number is in no cluster.
            return null;
        }
        
        private boolean hasManager(Nsm nsm)
        {
            for (Manager manager: managers)
            {
                // Matched by serial number, not by the Nsm object.
                if (nsm.getSerialNumber().equals(manager.getSerialId()))
                    return true;
            }
            
            return false;
        }
        
        private void updateAccumulatorLists(Nsm nsm, Cluster cluster)
        {
            nsmsInLayer.add(nsm);
            if (cluster != null)
                clustersInSet.add(cluster);
        }
        
        void dumpSet(UpgradeSet set)
        {
            int layer = set.getLayer();
            
            System.out.println("-- Set:  layer = " + layer + " ------------------------------------------------------------------");
            
            // HashSet order, so the printed lines may not follow the order of the bundles list.
            for (UpgradeBundle bundle: set)
            {
                Cluster cluster = getNsmCluster(bundle.getNsm());
                Object  object = bundle.getPackage(layer);
                
                if (object instanceof SaniqUpgrade)
                {
                    SaniqUpgrade upgrade = (SaniqUpgrade)object;
                
                    System.out.println("nsm = " + bundle.getNsm().getHostName() +
                                       " cluster = " + (cluster == null ? "null" : cluster.getName()) +
                                       " manager = " + bundle.getNsm().getManagerState() +
                                       " version = " + upgrade.getVersion() + 
                                       "  max version = " + upgrade.getMaximumVersion() +
                                       " min version = " + upgrade.getMinimumVersion() +
                                       " payload = " + upgrade.getPayload().getFileName());
                }
                else if (object instanceof NsmPatch)
                {
                    NsmPatch patch = (NsmPatch)object;
                    
                    System.out.println("nsm = " + bundle.getNsm().getHostName() +
                                       " cluster = " + (cluster == null ? "null" : cluster.getName()) +
                                       " manager = " + bundle.getNsm().getManagerState() +
                                       " version = " + patch.getVersion() + 
                                       "  saniq version = " + patch.getSaniqVesion() +
                                       " saniq expire version = " + patch.getSaniqExpirationVersion() +
                                       " payload = " + patch.getPayload().getFileName());
                }
            }
        }
    }
}
