/*
 * Looks up upgrades and patches for a named platform version in the manifest held by a
 * DownloadUpdates object, and supplies payload files from the folder that holds that manifest.
 * getUpgrades and getPatches each return an empty list when the platform is not in the manifest,
 * and getUpgrades also drops upgrades tied to another operating system. getPayloadFile builds a
 * path inside the manifest's folder and downloads the payload only if no file is there yet. It
 * then compares the file's MD5 with the payload's value, unless the JVM was started with a JDWP
 * debug agent.
 */
package com.hp.lhn.ou;

import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Payload;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PackageProvider 
{
    /**
     * Payloads are read in 1 MiB chunks, so memory use stays fixed whatever the file size.
     */
    private static final int MD5_BUFFER_SIZE = 1024 * 1024;
	
	private DownloadUpdates downloadUpdates;
    
    
    public PackageProvider()
    {
        // Starts with the shared instance from DownloadUpdates.get(); setDownloadUpdates can
        // replace it with any non-null instance.
        downloadUpdates = DownloadUpdates.get();
    }
    
    public void setDownloadUpdates(DownloadUpdates downloadUpdates)
    {
        if (downloadUpdates == null)
            throw new IllegalArgumentException("Cannot set the DownloadUpdates to a null value");
        this.downloadUpdates = downloadUpdates;
    }
	
	
    /**
     * Gets a List of the SaniqUpgrades for a given platform(NSM) version.
     * 
     * @param platformName The platform name.
     * @param version The version of the platform.
     */
    public List<SaniqUpgrade> getUpgrades(String platformName, String version)
    {
        if (platformName == null)
            throw new IllegalArgumentException("Cannot get SaniqUpgrades with a null platform name");
        if (version == null)
            throw new IllegalArgumentException("Cannot get SaniqUpgrades with a null version");
        
        Platform platform = downloadUpdates.getUpgradesManifest().getPlatformNamed(platformName);
        if (platform == null)
            return new ArrayList<SaniqUpgrade>();
                
        System.out.println("finding upgrades for platform: " + platformName);
		
		List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>();
		
		// Matched by substring, so an upgrade whose OS is "Windows" is kept when os.name is
		// "Windows 10"; an upgrade with no OS is kept on every system.
		String os = System.getProperty("os.name");
				
		List<SaniqUpgrade> upgradesForVersion = platform.getUpgradesForVersion(new Version(version));
        for (SaniqUpgrade upgrade : upgradesForVersion)
        {
            if (upgrade.getOS() == null)
                upgrades.add(upgrade);
            else
            {
                if (os.contains(upgrade.getOS()))
                    upgrades.add(upgrade);
            }
        }
		
		return upgrades;
    }
    
    /**
     * Gets a List of the NsmPatches for a given platform(NSM) version.
     * 
     * @param platformName The platform name.
     * @param version The version of the platform.
     */
    public List<NsmPatch> getPatches(String platformName, String version)
    {
        if (platformName == null)
            throw new IllegalArgumentException("Cannot get NsmPatches with a null platform name");
		if (version == null)
			throw new IllegalArgumentException("Cannot get NsmPatches with a null version");
        
        Platform platform = downloadUpdates.getUpgradesManifest().getPlatformNamed(platformName);
        if (platform == null)
            return new ArrayList<NsmPatch>();
        
		System.out.println("finding patches for platform: " + platformName);
        // Patches are returned as the platform gives them, with no OS filter.
        return platform.getPatchesForVersion(new Version(version));
    }
	
	
    /**
     * Gets the file where this package's payload can be found.  If that file
     * has not yet been downloaded, then it will be downloaded.  Once downloaded
     * the file will be reused, and will not be downloaded again.
     */
    public File getPayloadFile(Payload payload) throws Exception
    {
        if (payload == null)
            throw new IllegalArgumentException("Cannot get the file for a null Payload");
        
		// The payload is looked for next to the manifest file, under the payload's own file name.
		String payloadPath = getDownloadsLocation() + System.getProperty("file.separator") + payload.getFileName();
		File file = new File(payloadPath);
		// Both paths are resolved canonically, so a file name such as "../x" that leads out of the
		// downloads folder is rejected before anything is read or downloaded.
		if (!isInsideFolder(new File(getDownloadsLocation()), file))
			throw new IOException("Invalid payload file name " + payload.getFileName());
		if (!file.exists())
		{
		    try
		    {
	            file = downloadUpdates.getSpecificFileDownloaded(payload);
		    }
		    catch(Exception ex)
		    {}  //  Do this in order to make sure that the exception below is thrown 
		    
			// A thrown download error, a null result and a file that still doesn't exist all end
			// in the same IOException naming the payload.
			if (file == null || !file.exists())
				throw new IOException("Failed to download the file " + payload.getFileName());
		}      
        
        // A file already on disk is reused without downloading, but its MD5 is still checked on
        // every call.
        validatePayloadFile(payload, file);
        return file;
    }
		
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling folder passing the prefix test: base "/data/dl"
		// becomes "/data/dl/", which "/data/dl2/f" doesn't start with.
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private String getDownloadsLocation()
	{
		// The downloads folder is the parent folder of the manifest file.
		return downloadUpdates.getUpgradesManifestFile().getParent();
	}
	
	private void validatePayloadFile(Payload payload, File file) throws IOException
	{
		if (payload == null)
			throw new IllegalArgumentException("Cannot validate the file for a null Payload");
		if (file == null)
			throw new IllegalArgumentException("Cannot validate the file for a null File");
		
		// With a JDWP agent on the command line, the MD5 check is skipped and any file found or
		// downloaded is accepted.
		if (runningInDebugger())
		    return;
		
    	// Exact string comparison with the lowercase hex that getMd5 produces.
    	if (!payload.getMd5().equals(getMd5(file)))
    		throw new IOException("The MD5 for the payload and file do not match");
	}
	
    private String getMd5(File file) throws IOException 
    {
        String md5Hash = null;
        FileInputStream fis = null;
    	try 
    	{
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] dataBytes = new byte[MD5_BUFFER_SIZE];
 
            int numRead = 0; 
            while ((numRead = fis.read(dataBytes)) != -1) 
                md.update(dataBytes, 0, numRead);

            byte[] mdbytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) 
            {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
                // keeping a leading zero: byte 0x0a gives 0x10a, then "10a", then "0a".
                String hex = Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1);
                sb.append(hex);
            }
            md5Hash = sb.toString();    		
    	}
    	catch(NoSuchAlgorithmException ex)
    	{
    		// A JVM without MD5 is reported as an IOException, the only checked type this method
    		// declares.
    		throw new IOException(ex);
    	}
        finally
		{
        	// Runs on every exit, including read errors, so the stream is always closed.
        	if (fis != null)
        		fis.close();
		}

		return md5Hash;
    }
    
    private static boolean runningInDebugger() 
    {
        // Looks for a JDWP agent among the JVM's startup arguments.
        return ManagementFactory.getRuntimeMXBean().getInputArguments().
                toString().contains("-agentlib:jdwp");
    }
}
