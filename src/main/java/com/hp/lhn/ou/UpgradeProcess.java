/*
 * Runs the upgrade of a group of Nsms, taken from a management group or from a list of addresses,
 * on its own non-daemon thread, and also drives the client upgrade. A static factory builds the
 * object, and its constructor analyzes the Nsms at once and fails if that analysis throws. Callers
 * must call canNsmsBeUpgraded() to set the flag that setUpgradeForNsms, setPatchForNsms and run
 * all require, then pick a package and call start(). run applies the package through the
 * NsmCollectionUpgrade and reports any failure to the listeners instead of throwing it. The flags
 * and timings are volatile because the run thread and the caller's thread both use them.
 */
package com.hp.lhn.ou;

import com.hp.lhn.core.model.ManagementGroup;
import com.hp.lhn.core.model.ManagementGroups;
import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class representing the upgrade process for the selected list of Nsms or the 
 * management group.  It analyzes the current nsm state, lets the selected
 * upgrade or patch be set, and applies it to the nsms.  It can also upgrade
 * the client.
 */
public class UpgradeProcess extends Thread 
{
    /**
     * Wrapped with Collections.synchronizedList, so adds and removes from different threads don't
     * interfere with each other.
     */
    private final List<UpgradeProcessListener>  listeners;
    /**
     * Null when the process was built from a list of Nsms.
     */
    private final ManagementGroup               mg;
	private NsmCollectionUpgrade                nsmCollUpgrade;
	private ClientUpgrade                       clientUpgrade;
    private volatile Exception                  initException = null;
    private volatile boolean                    canNsmsBeUpgraded = false;
    private volatile boolean                    canClientBeUpgraded = false;
    /**
     * Set by setCancel and read through isCancelled; volatile, so a change made on one thread is
     * seen by the others.
     */
    private volatile boolean                    cancel = false;
    /**
     * Milliseconds spent analyzing the Nsms in the constructor.
     */
    private volatile long                       initializationTime;
    /**
     * Wall-clock milliseconds at the start and end of run; both stay 0 until run is called.
     */
    private volatile long                       startTime;
    private volatile long                       endTime;

    
	private UpgradeProcess(ManagementGroup mg) throws Exception 
	{
	    this.listeners = Collections.synchronizedList(new ArrayList<UpgradeProcessListener>());
	    if (mg == null)
	        throw new IllegalArgumentException("Unable to upgrade a null management group");
	    
        this.mg = mg;
		// The collection is created for the group, and initUpgrade then links it back to this
		// process before the analysis.
		nsmCollUpgrade = NsmCollectionUpgrade.newInstance(mg);
		clientUpgrade = new ClientUpgrade("10.0.00.0000");
		initUpgrade(mg.getNsms());
        // Non-daemon, so the JVM keeps running until run has finished. This has to be set before
        // start(), which is why it is done in the constructor.
        setDaemon(false);
    }

	private UpgradeProcess(List<Nsm> nsms) throws Exception 
	{
        this.listeners = Collections.synchronizedList(new ArrayList<UpgradeProcessListener>());
        if (nsms == null)
            throw new IllegalArgumentException("The nsm list cannot be null");
	    this.mg = null;
        // There is no management group here, so the collection is created without one.
        nsmCollUpgrade = NsmCollectionUpgrade.newInstance();
        clientUpgrade = new ClientUpgrade("10.0.00.0000");
		initUpgrade(nsms);
        setDaemon(false);
    }

    public static UpgradeProcess getUpgradeProcessForManagementGroup(String ipAddress, String userName, String password) throws Exception
	{
		// A login that yields no group ends in a plain Exception naming the address.
		ManagementGroup mg = ManagementGroups.get().loginAndGetManagementGroup(ipAddress, userName, password);
		if (mg == null)
			throw new Exception("Unable to obtain MG for ip: " + ipAddress);
		
		return new UpgradeProcess(mg);
	}

	public static UpgradeProcess getUpgradeProcessForAvailableSystems(List<String> ipAddresses) throws Exception
	{
		// Only a null result is rejected; an empty list goes on to the constructor.
		List<Nsm> nsms = AvailableSystemsUpgrade.getNsms(ipAddresses);
		if (nsms == null)
            throw new Exception("Unable to obtain Nsm objects for available systems IPs");
        
        return new UpgradeProcess(nsms);
    }

	
	public void addUpgradeProcessListener(UpgradeProcessListener listener)
	{
        if (listener == null)
            throw new IllegalArgumentException("Cannot set a null UpgradeProcessListener");
		listeners.add(listener);
    }
	
	public void removeUpgradeProcessListener(UpgradeProcessListener listener)
	{
        if (listener == null)
            throw new IllegalArgumentException("Cannot remove a null UpgradeProcessListener");
		listeners.remove(listener);
    }

    public void setNsmCollectionUpgrade(NsmCollectionUpgrade nsmCollUpgrade)
    {
        if (nsmCollUpgrade == null)
            throw new IllegalArgumentException("Cannot set a null NsmCollectionUpgrade");
        this.nsmCollUpgrade = nsmCollUpgrade;
        // Links the new collection back to this process. It is not analyzed here, and the flag is
        // recomputed from it only on the next canNsmsBeUpgraded call.
        nsmCollUpgrade.setUpgradeProcess(this);
    }

    public NsmCollectionUpgrade getNsmCollectionUpgrade()
    {
        return nsmCollUpgrade;
    }

    public void setClientUpgrade(ClientUpgrade clientUpgrade)
    {
        if (clientUpgrade == null)
            throw new IllegalArgumentException("Cannot set a null ClientUpgrade");
        this.clientUpgrade = clientUpgrade;
    }
	
	/**
     * Tests whether or not the Nsms can actually be upgraded.
     */
    public boolean canNsmsBeUpgraded()
	{
        // This is the only place the flag becomes true, so it must be called before the set
        // methods or run are used.
        canNsmsBeUpgraded = nsmCollUpgrade.canBeUpgraded();
		return canNsmsBeUpgraded;
	}
	
	public boolean canClientBeUpgraded()
	{
        // Likewise for the client: setUpgradeForClient and doClientUpdate fail until this has
        // returned true.
        canClientBeUpgraded = clientUpgrade.canBeUpgraded();
		return canClientBeUpgraded;
	}
    
    private void initUpgrade(List<Nsm> nsms) throws Exception
    {
        assert(nsms != null);
        // Linked first, so the link already exists while analyzeNsmState runs.
        nsmCollUpgrade.setUpgradeProcess(this);
        
        try
        {
            // These locals shadow the startTime and endTime fields, so this timing goes only into
            // initializationTime and leaves the installation times untouched.
            long startTime = System.currentTimeMillis();
            nsmCollUpgrade.analyzeNsmState(nsms);
            long endTime = System.currentTimeMillis();
            System.out.println("Analyzing Nsms took:: " + (endTime-startTime));
            initializationTime = endTime - startTime;
        }
        catch(Exception x)
        {
            x.printStackTrace();
            // Stored and then rethrown, so the constructor and the factory methods fail with the
            // same exception.
            initException = x;
            throw x;
        }
    }

	public void doClientUpdate() throws Exception
	{
	    if (!canClientBeUpgraded)
	        throw new IllegalStateException("The client upgrade process is not able to run because there are no upgrades to apply");
	    clientUpgrade.doUpgrade();
	    
	    // Cleared before the listeners are told, so a second call fails with
	    // IllegalStateException.
	    canClientBeUpgraded = false;
	    fireClientExitTriggered();  // This might be the last thing before the client closes...
	    // Reached only if no listener ended the application; the method never returns normally.
	    throw new RuntimeException("The application failed to close itself during the client upgrade");
    }
	
	@Override
	public void run()
	{
		// Thrown on the run thread, so the caller of start() doesn't see it, and startTime and
		// endTime keep their previous values.
		if (!canNsmsBeUpgraded)
			throw new RuntimeException("The upgrade process is not able to run, the 'canBeUpgraded' flag is false");
        startTime = System.currentTimeMillis();
        try 
        {
            nsmCollUpgrade.doUpgrade();
            // Cleared only on success; after a failure the flag stays true and the exception goes
            // to the listeners.
            canNsmsBeUpgraded = false;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            fireExceptionEvent(e);
        }
        // Set whether or not doUpgrade failed.
        endTime = System.currentTimeMillis();
    }

    
    /**
     * To get the available upgrades for Clients
     */
    public List<SaniqUpgrade> getUpgradesForClient()
    {
        if (clientUpgrade == null)
            throw new IllegalStateException("Cannot get the upgrades from a null ClientUpgrade");
        return clientUpgrade.getUpgrades();
    }
    
    /**
     * To set the upgrade on the ClientUpgrade.
     */
    public void setUpgradeForClient(SaniqUpgrade upgrade) throws Exception
    {
        if (upgrade == null)
            throw new IllegalArgumentException("The upgrade cannot be set to a null SaniqUpgrade");
        if (clientUpgrade == null)
            throw new IllegalStateException("Cannot set the upgrade on a null ClientUpgrade");
        if (!canClientBeUpgraded)
            throw new IllegalStateException("The upgrade cannot be set because the 'canClientBeUpgraded' flag is false");

        try
        {
            clientUpgrade.setUpgrade(upgrade);
        }
        catch(Exception x)
        {
            fireExceptionEvent(x);
            // The listeners are told first, then the caller gets the same exception; the other set
            // methods do the same.
            throw x;
        }
    }
    
    /**
     * To get the available upgrades for Nsms
     */
    public List<SaniqUpgrade> getUpgradesForNsms()
    {
        if (nsmCollUpgrade == null)
            throw new IllegalStateException("Cannot get the upgrades from a null NsmCollectionUpgrade");
        return nsmCollUpgrade.getUpgrades();
    }
    
    /**
     * To set the upgrade for the Nsms
     */
    public void setUpgradeForNsms(SaniqUpgrade upgrade) throws Exception
    {
        if (upgrade == null)
            throw new IllegalArgumentException("The upgrade cannot be set to a null SaniqUpgrade");
        if (nsmCollUpgrade == null)
            throw new IllegalStateException("Cannot set the upgrade on a null NsmCollectionUpgrade");
        if (!canNsmsBeUpgraded)
            throw new IllegalStateException("The upgrade cannot be set because the 'canBeUpgraded' flag is false");
        // Logs the chosen upgrade and its prerequisite patches before it is applied.
        dumpPackageList(upgrade);
        try
        {
            nsmCollUpgrade.setUpgrade(upgrade);
        }
        catch(Exception x)
        {
            fireExceptionEvent(x);
            throw x;
        }
    }

    /**
     * To get the available patches for the Nsms
     */
    public List<NsmPatch> getPatchesForNsms()
    {
        if (nsmCollUpgrade == null)
            throw new IllegalStateException("Cannot get the patches from a null NsmCollectionUpgrade");
        return nsmCollUpgrade.getPatches();
    }
    
    /**
     * To set the patch for the Nsms
     */
    public void setPatchForNsms(NsmPatch patch) throws Exception
    {
        if (patch == null)
            throw new IllegalArgumentException("The patch cannot be set to a null NsmPatch");
        if (nsmCollUpgrade == null)
            throw new IllegalStateException("Cannot set the patch on a null NsmCollectionUpgrade");
        if (!canNsmsBeUpgraded)
            throw new IllegalStateException("The patch cannot be set because the 'canBeUpgraded' flag is false");
        dumpPackageList(patch);
        try
        {
            nsmCollUpgrade.setPatch(patch);
        }
        catch(Exception x)
        {
            fireExceptionEvent(x);
            throw x;
        }
    }
    
    public Exception getInitializationException()
    {
        return initException;
    }

    public void setInitializationException(Exception x)
    {
        // Also clears the upgrade flag, so the set methods and run refuse to work until
        // canNsmsBeUpgraded() is called again.
        canNsmsBeUpgraded = false;
        initException = x;
    }

    /**
     * A cancel stops the run before its next set.
     */
    public void setCancel(boolean cancel)
	{
		this.cancel = cancel;
	}

    public boolean isCancelled()
    {
        return cancel;
    }

	public long getStartTime()
	{
        return startTime;
	}
	
	public long getEndTime()
	{
        return endTime;
	}
	
	public long getInitializationTime()
	{
        return initializationTime;
	}
	
	public long getInstallationTime()
	{
        // Meaningful only once run has finished; before run both fields are 0, so the result is 0.
        return endTime - startTime;
	}
	
	public void fireClientExitTriggered()
	{
		// Listeners are called on the calling thread, in the order they were added.
		for (UpgradeProcessListener listener: listeners)
			listener.clientExitTriggered();
	}

	public void fireExceptionEvent(Exception e)
	{
		for (UpgradeProcessListener listener: listeners)
			listener.exceptionOccurred(e);
	}
	
    /**
     * Prints only the header for objects that are neither a SaniqUpgrade nor an NsmPatch.
     */
    private void dumpPackageList(Object object) 
    {
        System.out.println("** Dump Package List **");
        
        if(object instanceof SaniqUpgrade) 
        {
            SaniqUpgrade upgrade = (SaniqUpgrade)object;
            
            System.out.println("<< Setting Upgrade >>");

            System.out.println("- upgrade: v" + upgrade.getVersion());
            List<NsmPatch> patches = upgrade.getPrerequisutePatches();
            for (NsmPatch nsmPatch: patches)
                System.out.println("- prerequisite patch: v" + nsmPatch.getVersion());
        } 
        else if (object instanceof NsmPatch) 
        {
            NsmPatch patch = (NsmPatch)object;
            System.out.println("<< Setting patch >>");
            System.out.println("- patch: v" + patch.getVersion());
        }
    }
}
