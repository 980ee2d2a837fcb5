package com.hp.lhn.ou;

import com.hp.lhn.core.model.ManagementGroup;
import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates all of the work needed to upgrade one or more NSMS.
 */
public abstract class NsmCollectionUpgrade {
    /**
     * The list of NsmUpgrade instances related to this upgrade.
     */
    protected List<NsmUpgrade> nsmUpgrades = new ArrayList<NsmUpgrade>();

    /**
     * Whether this upgrade can be applied to any of the NSMs in the collection. Call canBeUpgraded() to set this value.
     */
    protected boolean canBeUpgraded;

    /**
     * The UpgradeProcess that owns this upgrade.
     */
    protected UpgradeProcess process;

    /**
     * Creates a new instance of a subclass that upgrades all of the NSMs contained within the specified
     * ManagementGroup.
     *
     * @param mg The ManagementGroup whose NSMs will be upgraded.
     *
     * @return an NsmCollectionUpgrade to use in upgrading NSMs contained by the specified ManagementGroup.
     *
     * @throws IllegalArgumentException Thrown if the specified ManagementGroup is null.
     */
    public static NsmCollectionUpgrade newInstance(ManagementGroup mg) {
        // A null group is rejected before any subclass is built around it.
        if (mg == null) {
            throw new IllegalArgumentException("Cannot create an ManagementGroupUpgrade with a null ManagementGroup");
        }
        return new ManagementGroupUpgrade(mg);
    }

    /**
     * Creates a new instance of a subclass that upgrades a collection of NSMs.
     *
     * @return an NsmCollectionUpgrade to use in upgrading a collection of NSMs.
     */
    public static NsmCollectionUpgrade newInstance() {
        return new AvailableSystemsUpgrade();
    }

    public void setUpgradeProcess(UpgradeProcess process) {
        this.process = process;
    }

    /**
     * Sets the nsms that this upgrade instance deals with.
     *
     * @param nsmUpgrades The nsms.
     */
    public void setNsmUpgrades(List<NsmUpgrade> nsmUpgrades) {
        // The caller's list itself is kept, not copied, so later analyzeNsmState calls add to that
        // same list.
        this.nsmUpgrades = nsmUpgrades;
    }

    /**
     * Assigns the specified NSMS to the list of NSMS have upgraded.
     *
     * @param nsms A list of Nsm instances encapsulating the state of a grouping of NSMS.
     *
     * @throws IllegalArgumentException Thrown if nsms is null.
     */
    public void analyzeNsmState(List<Nsm> nsms) throws Exception {
        if (nsms == null) {
            throw new IllegalArgumentException("The nsm list cannot be null");
        }

        // Each new NsmUpgrade contacts its NSM in its constructor; if one fails, the exception
        // stops the loop and the NsmUpgrades already added stay in the list. A null element fails
        // on getHostName before any contact.
        for (Nsm nsm : nsms) {
            System.out.println("Got an nsm -->" + nsm.getHostName() +
                " model = " + nsm.getModel() +
                " version = " +
                nsm.getVersion() +
                " ip address = " +
                nsm.getIpAddress() +
                " port = " +
                nsm.getPort());

            nsmUpgrades.add(new NsmUpgrade(nsm));
        }
    }

    /**
     * Gets whether any of this collection of NSMs can be upgraded.
     *
     * @return Whether the collection of NSMs can be upgraded.
     */
    public boolean canBeUpgraded() {
        // Only a true result is kept; while it is false, every call asks all NSMs again. An empty
        // collection gives false.
        if (!canBeUpgraded) {
            for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
                // The |= still calls canBeUpgraded on every remaining NSM after one returns true,
                // so each NsmUpgrade has its package lists filled.
                canBeUpgraded |= nsmUpgrade.canBeUpgraded();
            }
        }

        return canBeUpgraded;
    }

    /**
     * Applies any SaniqUpgrade or patch instances that have been configured for this collection of NSMs.
     */
    public abstract void doUpgrade() throws Exception;

    /**
     * Installs, set after set, each bundle's package of the set's layer on its NSM. A cancel of the process stops
     * this before the next set.
     *
     * @param sets The UpgradeSets, in the order to install them.
     *
     * @throws Exception Thrown if a package cannot be installed.
     */
    protected void installSets(List<UpgradeSet> sets) throws Exception {
        // Cancellation is checked only between sets, so a set already started runs to its last
        // bundle.
        for (UpgradeSet set : sets) {
            if (process.isCancelled()) {
                return;
            }
            for (UpgradeBundle bundle : set) {
                // The bundle's Nsm must be the same object held here, since getNsmUpgrade compares
                // by identity.
                getNsmUpgrade(bundle.getNsm()).install(bundle.getPackage(set.getLayer()));
            }
        }
    }

    /**
     * Gets the list of NsmUpgrade instances related to this upgrade.
     *
     * @return the list of NsmUpgrade instances related to this upgrade.
     */
    public List<NsmUpgrade> getNsmUpgrades() {
        return nsmUpgrades;
    }

    /**
     * Gets the NsmUpgrade instance of the specified NSM.
     *
     * @param nsm The NSM.
     *
     * @return the NsmUpgrade of the NSM, or null if the NSM is not in this collection.
     */
    public NsmUpgrade getNsmUpgrade(Nsm nsm) {
        for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
            // Identity, not equals: a distinct Nsm object describing the same node is not found.
            if (nsmUpgrade.getNsm() == nsm) {
                return nsmUpgrade;
            }
        }
        return null;
    }

    /**
     * Gets a list of available SaniqUpgrade instances that will upgrade any NSMs whose version and model matches the
     * collection that this instance represents.
     *
     * @return a list of SaniqUpgrade instances.
     */
    public List<SaniqUpgrade> getUpgrades() {
        List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>();
        for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
            for (SaniqUpgrade upgrade : nsmUpgrade.getUpgrades()) {
                // Duplicates across NSMs are dropped by equals, keeping first-seen order; for
                // example NSMs offering [A, B] and [B, C] give [A, B, C].
                if (!upgrades.contains(upgrade)) {
                    upgrades.add(upgrade);
                }
            }
        }

        return upgrades;
    }

    /**
     * Sets the SaniqUpgrade instance that will be applied to the collection of NSMs represented by this instance.
     *
     * @param upgrade The SaniqUpgrade instance that will be applied to all NSMS in the collection.
     *
     * @throws Exception Thrown if gathering the SaniqUpgrade payload file fails.
     * @throws IllegalArgumentException Thrown if the specified upgrade is null.
     */
    public void setUpgrade(SaniqUpgrade upgrade) throws Exception {
        if (upgrade == null) {
            throw new IllegalArgumentException("Cannot set the upgrade to a null SaniqUpgrade");
        }

        // Every NSM is given the same upgrade; an NSM whose model and version are not offered it
        // ends up with no upgrades or patches at all.
        for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
            nsmUpgrade.setUpgrade(upgrade);
        }
    }

    /**
     * Gets a list of available NsmPatch instances that will upgrade any NSMs whose model and version matches the
     * collection that this instance represents.
     *
     * @return a list of NsmPatch instances.
     */
    public List<NsmPatch> getPatches() {
        List<NsmPatch> patches = new ArrayList<NsmPatch>();
        for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
            for (NsmPatch patch : nsmUpgrade.getPatches()) {
                if (!patches.contains(patch)) {
                    patches.add(patch);
                }
            }
        }

        return patches;
    }

    /**
     * Sets the NsmPatch instance that will be applied to the collection of NSMs represented by this instance.
     *
     * @param patch The NsmPatch instance that will be applied to all NSMS in the collection.
     *
     * @throws Exception Thrown if gathering the NsmPatch payload file fails.
     * @throws IllegalArgumentException Thrown if the specified patch is null.
     */
    public void setPatch(NsmPatch patch) throws Exception {
        if (patch == null) {
            throw new IllegalArgumentException("Cannot set the patch to a null NsmPatch");
        }

        // As with setUpgrade, an NSM not offered this patch is left with nothing to install.
        for (NsmUpgrade nsmUpgrade : nsmUpgrades) {
            nsmUpgrade.setPatch(patch);
        }
    }
}
