package com.hp.lhn.ou;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;
import com.hp.lhn.hydra.request.BackplanesRequest;
import com.hp.lhn.hydra.request.BatteriesRequest;
import com.hp.lhn.hydra.request.DisksRequest;
import com.hp.lhn.hydra.request.FansRequest;
import com.hp.lhn.hydra.request.InstallPackageRequest;
import com.hp.lhn.hydra.request.MgContainedNsmLogin;
import com.hp.lhn.hydra.request.TemperaturesRequest;
import com.hp.lhn.hydra.request.VoltagesRequest;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Payload;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.Version;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulates the work required to upgrade a single NSM
 */
public class NsmUpgrade {
    private final Nsm nsm;

    private List<NsmPatch> patches = new ArrayList<NsmPatch>();

    private List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>();

    private PackageProvider packageProvider;

    /**
     * Creates an NsmUpgrade object holding the specified Nsm instance.
     *
     * @param nsm the holder of all information for an Nsm that will be upgraded int the front end.
     *
     * @throws IllegalArgumentException Thrown if nsm is null.
     * @throws IOException Thrown if the Nsm cannot be contacted
     */
    public NsmUpgrade(Nsm nsm) throws IOException {
        if (nsm == null) {
            throw new IllegalArgumentException("The nsm cannot be null");
        }

        this.nsm = nsm;

        // The default provider is in place before init runs; setPackageProvider can replace it
        // only after the NSM has already been contacted.
        this.packageProvider =  new PackageProvider();

        // Construction contacts the NSM, so creating an NsmUpgrade blocks on the network and fails
        // with IOException if the NSM cannot be reached.
        init();
    }

    /**
     * Sets the package provider that will be used to get downloadable patches and SAN iQ upgrades.
     *
     * @param packageProvider The PackageProvider that will be used to get downloadable patches and SAN iQ upgrades.
     */
    public void setPackageProvider(PackageProvider packageProvider) {
        this.packageProvider = packageProvider;
    }

    /**
     * Gets whether this NsmUpgrade has any applicable upgrades or patches.
     *
     * @return true if the NSM can be upgraded, false otherwise.
     */
    public boolean canBeUpgraded() {
        // Each call looks the packages up again and appends them; addPatches skips patches already
        // held, addUpgrades does not.
        findAllPackages();
        return !upgrades.isEmpty() || !patches.isEmpty();
    }

    /**
     * Gets the Nsm held by this NsmUpgrade instance.
     *
     * @return the Nsm held by this instance.
     */
    public Nsm getNsm() {
        return nsm;
    }

    /**
     * Initializes this instance.
     *
     * @throws IOException Thrown if the Nsm cannot be contacted
     */
    private void init() throws IOException {
        setNsmPropsFromHydra();
    }

    /**
     * Updates the Nsm associated with this instance with information from hydra.
     *
     * @throws IOException Thrown if the Nsm cannot be contacted
     */
    private void setNsmPropsFromHydra() throws IOException {
        HydraAdapter ha = null;
        try {
            String ipAddress = nsm.getIpAddress();
            InetSocketAddress tAddress = new InetSocketAddress(ipAddress, 27491);
            ha = new HydraAdapter(tAddress, 5000, true);
            HydraAdapter.HydraByteResultInvocation invoc = ha.Discover;
            invoc.invocationRequest();

            // The bytes are decoded with the platform default charset.
            String result = new String((byte[])invoc.getResult());
            System.out.println("RESULT from discover -->" + result);

            result = OuServerAdapter.stripMinusOneChars(result);

            // The discovery connection is closed before the second one is opened; the finally
            // block closes only the adapter ha refers to last.
            ha.close();

            // Reset to proper ip and port
            InetSocketAddress address = new InetSocketAddress(ipAddress, 13838);
            ha = new HydraAdapter(address);

            // The model, version, RAID and hardware queries below all go over this logged-in
            // connection.
            MgContainedNsmLogin login = new MgContainedNsmLogin(ha, getLoginProperties());
            login.invocationRequest();

            System.out.println("LOGIN successful:: " + login.getResult());

            String model = nsm.getModel();
            // A model or version the caller already set is kept; hydra is asked only when it is
            // null or empty.
            if ((model == null) || (model.length() == 0)) {
                HydraAdapter.HydraStringResultInvocation hsri = ha.Modelname;
                hsri.invocationRequest();
                System.out.println("MODEL Name -->" + hsri.getResult());
                nsm.setModel((String)hsri.getResult());
            }

            String version = nsm.getVersion();
            if ((version == null) || (version.length() == 0)) {
                HydraAdapter.HydraStringResultInvocation hsri = ha.SoftwareVersion;
                hsri.invocationRequest();
                System.out.println("NSM Version -->" + hsri.getResult());
                nsm.setVersion((String)hsri.getResult());
            }

            // get the raid status
            ha.RaidStatus.invocationRequest();

            Nsm.RaidStatus rStatus = Nsm.RaidStatus.getRaidStatusForHydraResponse((String)(ha.RaidStatus.getResult()));
            nsm.setRaidStatus(rStatus);

            // now set all the properties
            // first the disks
            DisksRequest dr = new DisksRequest(ha);
            dr.invocationRequest();
            List<Nsm.Disk> disks = dr.getResult();
            // The hardware lists are appended to the Nsm, not replaced; this runs once per
            // NsmUpgrade, from the constructor.
            for (Nsm.Disk d : disks) {
                nsm.addDisk(d);
            }

            // now set the Backplanes
            BackplanesRequest bpRequest = new BackplanesRequest(ha);
            bpRequest.invocationRequest();
            List<Nsm.Backplane> bPlanes = bpRequest.getResult();
            for (Nsm.Backplane bp : bPlanes) {
                nsm.addBackplane(bp);
            }

            // now set the Fans
            FansRequest fanRequest = new FansRequest(ha);
            fanRequest.invocationRequest();
            List<Nsm.Fan> fans = fanRequest.getResult();
            for (Nsm.Fan fan : fans) {
                nsm.addFan(fan);
            }


            // now set the Temperatures
            TemperaturesRequest temperatureRequest = new TemperaturesRequest(ha);
            temperatureRequest.invocationRequest();
            List<Nsm.Temperature> temperatures = temperatureRequest.getResult();
            for (Nsm.Temperature temperature : temperatures) {
                nsm.addTemperature(temperature);
            }

            // now set the Voltages
            VoltagesRequest voltageRequest = new VoltagesRequest(ha);
            voltageRequest.invocationRequest();
            List<Nsm.Voltage> voltages = voltageRequest.getResult();
            for (Nsm.Voltage voltage : voltages) {
                nsm.addVoltage(voltage);
            }

            // now set the Batteries
            BatteriesRequest batteriesRequest = new BatteriesRequest(ha);
            batteriesRequest.invocationRequest();
            List<Nsm.Battery> batteries = batteriesRequest.getResult();
            for (Nsm.Battery battery : batteries) {
                nsm.addBattery(battery);
            }
        } finally {
            // Close the hydra connection
            if (ha != null) {
                ha.close();
            }
        }
    }

    /**
     * Gets the credentials to log in to the NSM: its own, or the default ones if it has none.
     *
     * @return the userName and password properties.
     */
    private Properties getLoginProperties() {
        Properties p = new Properties();

        String uName = nsm.getUserName();
        String pWord = nsm.getPassword();

        // The NSM's own credentials are used only when both are set; if either is null, both
        // defaults are sent.
        if (uName != null && pWord != null) {
            p.put("userName", uName);
            p.put("password", pWord);
        } else {
            p.put("userName", "admin");
            p.put("password", "admin");
        }
        return p;
    }

    /**
     * Installs a package on the NSM through hydra; the payload file is downloaded first if needed.
     *
     * @param pkg the SaniqUpgrade or NsmPatch to install.
     * @throws Exception Thrown if gathering the payload file fails, or if the NSM cannot be contacted or refuses
     *                   the package.
     */
    public void install(Object pkg) throws Exception {
        // pkg must be a SaniqUpgrade or an NsmPatch; any other object, null included, goes down
        // the NsmPatch branch and fails there.
        boolean isUpgrade = pkg instanceof SaniqUpgrade;
        Payload payload = isUpgrade ? ((SaniqUpgrade) pkg).getPayload() : ((NsmPatch) pkg).getPayload();
        String version = isUpgrade ? ((SaniqUpgrade) pkg).getVersion().toString() : ((NsmPatch) pkg).getVersion();
        // The payload file is obtained before any connection is opened, so a download failure
        // never reaches the NSM.
        File file = packageProvider.getPayloadFile(payload);

        // Every install opens its own connection and logs in again; the connection is closed even
        // if the install request fails.
        HydraAdapter ha = new HydraAdapter(new InetSocketAddress(nsm.getIpAddress(), 13838));
        try {
            new MgContainedNsmLogin(ha, getLoginProperties()).invocationRequest();
            InstallPackageRequest request = new InstallPackageRequest(ha,
                    isUpgrade ? InstallPackageRequest.UPGRADE : InstallPackageRequest.PATCH, version, file);
            request.invocationRequest();
            System.out.println("INSTALLED on " + nsm.getHostName() + " -->" + request.getResult());
        } finally {
            ha.close();
        }
    }

    /**
     * Gets a list of the matching nsm upgrades.
     * @return a list of matching nsm upgrades
     */
    public List<SaniqUpgrade> getUpgrades() {
        // The live list is returned; NsmCollectionUpgrade reads it directly.
        return upgrades;
    }

    /**
     * Gets a list of the matching nsm patches.
     * @return a list of matching nsm patches.
     */
    public List<NsmPatch> getPatches() {
        return patches;
    }

    /**
     * Sets the SAN iQ upgrade to apply.
     *
     * @param upgrade the SaniqUpgrade to upgrade this NSM
     * @throws Exception Thrown if gathering the SaniqUpgrade payload file fails.
     */
    public void setUpgrade(SaniqUpgrade upgrade) throws Exception {
        // Both lists are cleared first, so an upgrade not offered for this model and version
        // leaves nothing to install rather than keeping an earlier selection.
        upgrades.clear();
        patches.clear();

        List<SaniqUpgrade> saniqUpgrades = packageProvider.getUpgrades(nsm.getModel(), nsm.getVersion());
        // Membership is decided by equals against the provider's current offer for the installed
        // model and version.
        if (!saniqUpgrades.contains(upgrade)) {
            return;
        }

        findPackagesForUpgrade(upgrade);

        // Fetching every payload now makes a missing or failed download fail the selection instead
        // of the later install.
        for (SaniqUpgrade saniqUpgrade : upgrades) {
            packageProvider.getPayloadFile(saniqUpgrade.getPayload());
        }

        for (NsmPatch patch : patches) {
            packageProvider.getPayloadFile(patch.getPayload());
        }
    }

    /**
     * Sets the NSM patch to apply.
     *
     * @param patch the NsmPatch to patch this NSM
     * @throws Exception Thrown if gathering the NsmPatch payload file fails.
     */
    public void setPatch(NsmPatch patch) throws Exception {
        upgrades.clear();
        patches.clear();

        // Patches are matched against the installed version only, not against versions an upgrade
        // would reach.
        List<NsmPatch> nsmPatches = packageProvider.getPatches(nsm.getModel(), nsm.getVersion());
        if (!nsmPatches.contains(patch)) {
            return;
        }
        // Only the chosen patch is set; no prerequisites are looked up for it.
        patches.add(patch);
        packageProvider.getPayloadFile(patch.getPayload());
    }

    /**
     * Finds all of the valid SaniqUpgrades and NsmPatches that can be applied to the NSM represented by this instance.
     */
    private void findAllPackages() {
        addUpgrades(packageProvider.getUpgrades(nsm.getModel(), nsm.getVersion()));
        addPatches(packageProvider.getPatches(nsm.getModel(), nsm.getVersion()));

        for (SaniqUpgrade upgrade : upgrades) {
            // Also collects the patches that apply once each upgrade is installed, looked up by
            // the upgrade's own version.
            addPatches(packageProvider.getPatches(nsm.getModel(), upgrade.getVersion().toString()));
        }
    }

    /**
     * Finds a collection of SaniqUpgrades and NsmPatches that an NSM can traverse to reach the Upgrade specified by
     * the specified SaniqUpgrade.
     *
     * @param upgrade The SaniqUpgrade to find the upgrade path to.
     *
     * @throws Exception Thrown if a 'bridge' SaniqUpgrade cannot be found when the NSM's version is below the
     *                   specified upgrade's minimum version
     */
    private void findPackagesForUpgrade(SaniqUpgrade upgrade) throws Exception {
        // The target upgrade goes first in the upgrades list and any bridge upgrade after it; the
        // prerequisite patches of both share the patches list without duplicates.
        upgrades.add(upgrade);

        addPatches(upgrade.getPrerequisutePatches());

        // adds a bridge upgrade if the upgrade cannot be applied directly
        findBridgeUpgrade(upgrade);
    }

    /**
     * Finds a 'bridge' SaniqUpgrade: the highest-version SaniqUpgrade that the NSM's installed version can apply and
     * whose version reaches the specified upgrade's minimum version. If the NSM's installed version already meets the
     * specified SaniqUpgrade's minimum version, nothing is added.
     *
     * @param upgrade The SaniqUpgrade that must be reached via a 'bridge' SaniqUpgrade from the NSM's current version.
     *
     * @throws Exception Thrown if a 'bridge' SaniqUpgrade cannot be found when the NSM's version is below the
     *                   specified upgrade's minimum version
     */
    private void findBridgeUpgrade(SaniqUpgrade upgrade) throws Exception {
        // nsm.getVersion() must parse as a Version; the constructor fills it from hydra when it
        // was empty.
        Version nsmVersion = new Version(nsm.getVersion());
        // the NSM is below the target upgrade's minimum version, so an intermediate upgrade is needed
        if (upgrade.getMinimumVersion().compareTo(nsmVersion) > 0) {
            SaniqUpgrade bridgeUpgrade = null;

            List<SaniqUpgrade> saniqUpgrades = packageProvider.getUpgrades(nsm.getModel(), nsm.getVersion());
            // Example: NSM at 8.0, target minimum 9.0. Candidate A (minimum 7.5, version 8.5) is
            // skipped as too low; B (minimum 8.0, version 9.0) and C (minimum 8.0, version 9.5)
            // both qualify and C is kept as the highest. Only one hop is searched, so no chain of
            // bridges is built.
            for (SaniqUpgrade tempUpgrade : saniqUpgrades) {
                // the upgrade found has a minimum version supported by current version
                if (nsmVersion.compareTo(tempUpgrade.getMinimumVersion()) < 0) {
                    continue;
                }

                // the upgrade found reaches the target upgrade's minimum version
                if (tempUpgrade.getVersion().compareTo(upgrade.getMinimumVersion()) < 0) {
                    continue;
                }

                // On equal versions the first candidate in the provider's order is kept.
                if (bridgeUpgrade == null || tempUpgrade.getVersion().compareTo(bridgeUpgrade.getVersion()) > 0) {
                    bridgeUpgrade = tempUpgrade;
                }
            }

            // if a bridge upgrade was not found, something is very wrong
            if (bridgeUpgrade == null) {
                throw new Exception("Unable to find an intermediate upgrade to provide a path to the selected SaniqUpgrade");
            }

            upgrades.add(bridgeUpgrade);

            addPatches(bridgeUpgrade.getPrerequisutePatches());
        }
    }

    /**
     * Adds the specified SaniqUpgrade instances to the internal list of SaniqUpgrades.
     *
     * @param upgradesList A list of SaniqUpgrade instances to add.
     */
    private void addUpgrades(List<SaniqUpgrade> upgradesList) {
        for (SaniqUpgrade upgrade : upgradesList) {
            upgrades.add(upgrade);

            System.out.println(">>> got an upgrade:::  version = " + upgrade.getVersion() +
                    "  max version = " + upgrade.getMaximumVersion() + " min version = " + upgrade.getMinimumVersion() +
                    " payload = " + upgrade.getPayload().getFileName());
        }
    }

    /**
     * Adds the specified NsmPatch instances to the internal lists of NsmPatches. If the patch is already in the list
     * of patches, the patch is not re-added.
     *
     * @param patchesList A list of NsmPatch instances to add.
     */
    private void addPatches(List<NsmPatch> patchesList) {
        for (NsmPatch patch : patchesList) {
            if (!patches.contains(patch)) {
                System.out.println(">>> got a patch:::  version = " + patch.getVersion() +
                        "  saniq version = " + patch.getSaniqVesion() + " saniq expire version = " +
                        patch.getSaniqExpirationVersion() + " payload = " + patch.getPayload().getFileName());

                patches.add(patch);
            }
        }
    }
}
