package com.hp.lhn.download;

import com.hp.lhn.ou.ManifestParser;
import com.hp.lhn.ou.model.ClientComponent;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.Payload;
import com.hp.lhn.ou.model.Platform;
import com.hp.lhn.ou.model.SaniqUpgrade;
import com.hp.lhn.ou.model.UpgradesManifest;
import com.hp.lhn.ou.model.Version;
import com.hp.lhn.preferences.Keys;
import com.hp.lhn.util.CmcCommFile;
import com.hp.lhn.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <P>
 * This is the main class that is used to download the upgrades
 * </P>
 * 
 * <P>
 * <UL>
 * <LI>To download the files necessary to upgrade the platform to the most recent version, call the method downloadAllUpgradesFiles() </LI>
 * <LI>To download the files necessary to upgrade the specific model and version, call the method downloadUpgradesFiles(String, String) </LI>
 * <LI>To download the files necessary to upgrade multiple models and versions, call the method downloadUpgradesFiles(List<HardwareVersionPairs>) </LI>
 * </UL>
 * </P>
 * 
 * <P>
 * Some general notes:
 * 
 * <UL>
 * <LI>The class stores MD5 information locally, so the MD5 value previously stored can be used to verify files that already exist
 * instead of reading the files again.</LI>
 * <LI>A list of all running download processes is kept, so that all of them can be stopped.</LI>
 * <LI>When checking if a file needs to be downloaded, the file might be in the process of being downloaded by another download process;
 * in that case the result of that other process is used.</LI>
 * <LI>The following preferences must be provided for a successful download:
 * 
 * <UL>
 * <LI>DOWNLOAD_DIRECTORY_KEY : Where the files are to be downloaded locally to.</LI>
 * <LI>UPGRADE_URL_KEY : The FTP url where upgrades.xml is found. It is also used if the download urls are missing from upgrades.xml.</LI>
 * <LI>NUMBER_DOWNLOAD_THREADS_KEY : The number of threads to use when downloading multiple files</LI>
 * <LI>PROXY_HOST_KEY : Optional. If not set, no proxy is used.</LI>
 * <LI>PROXY_PORT_KEY : The port number, if the proxy host is specified.</LI>
 * <LI>PROXY_USERNAME_KEY : The proxy username, if the proxy host is specified.</LI>
 * <LI>PROXY_PASSWORD_KEY : The proxy password, if the proxy host is specified.</LI>
 * <LI>PROXY_TYPE_KEY : The proxy type, SOCKS or HTTP.</LI>
 * </UL>
 * 
 * <P>
 * A simple use case is given below:
 * 
 * <P>
 * <PRE>
 * 
 *    				// Add a listener to know when events occur (download status, stopped, etc.). 
 *    				DownloadUpdates.addListener(listener); 
 *    				
 *    				// Get an instance to the DownloadUpdates class. 
 * 					DownloadUpdates du = DownloadUpdates.get(); 
 *    				
 *    				// Example of how to download all missing upgrade files. 
 *    				du.downloadAllUpgradesFiles(); 
 *    				
 *    				// Example of how to download all missing files necessary for a specific upgrade.
 *    				du.downloadUpgradesFiles("NS-5000", "8.1.1");
 * 
 * </PRE>
 * 
 */
public class DownloadUpdates implements Keys
{

	public static String UPGRADE_PROPERTIES_PROVIDER = "upgradePropertiesProvider";
	private static String GET_UPGRADE_PROPERTIES_PROVIDER_METHOD_NAME = "getPropertiesForPreferences";
	
	private final Object lockObj=new Object();
	
	private static final int UPGRADE_BUFFER_SIZE = 1024 * 1024; // 1M

	List<DownloadProcess> processes = Collections.synchronizedList(new ArrayList<DownloadProcess>());

	private static Set<DownloadStatusListener> listeners = Collections.synchronizedSet(new HashSet<DownloadStatusListener>());

	private UpgradesManifest manifest;

	private volatile Properties properties;
	
	private static final String MD5_Store_FILE_NAME = "MD5Store";
	
	private static HashMap<String,String> md5Info ;
	
	private static final long RESERVED_DISK_SIZE = 1024 * 1024 * 1024; // 1G
	
	CmcCommFile cmcCommFile = CmcCommFile.get();

	private static volatile boolean useLocalMedia = false;
	
	private static DownloadUpdates instance;
	
	private static Exception initException=null;
	
	private File upgradesXMLFile = null;	
	
	private static volatile Timer timer = null;
	
	
	private DownloadUpdates () throws PropertiesValidationException, Exception{
		this(false);
	}
	
	/**
	 * Properties are set before init(), because readPersistedMD5Info reads the download directory
	 * from them. In local-media mode the manifest is not fetched and no timer is started;
	 * setLocalMedia does that setup itself.
	 */
	private DownloadUpdates (boolean isSetLocalMedia) throws PropertiesValidationException, Exception {
		setDownloadProperties(getFtpServerProperties());
		if (isSetLocalMedia) {//special init for local media.
			useLocalMedia = isSetLocalMedia;
		} else {
				init();
		 		prepareForDownload(); 
		 		startTimer();
		}
	}

	private void init() {
		// md5Info is static, so a cache already loaded is kept when a new instance replaces the
		// singleton.
		if (md5Info == null) {
			md5Info = readPersistedMD5Info();
		}
		if(md5Info == null) {
			md5Info = new HashMap<String, String>();
		}		
	}
	
	
	/**
	 * Abstracting out creating the task in timer.
	 */
	private void startTimer() {
		if (timer != null) {
			//timer is already started.
			return;
		}
		// A daemon timer, so it does not keep the JVM alive. It is static and created at most
		// once, and its task keeps calling the instance that started it, even after setLocalMedia
		// replaces the singleton.
		timer = new Timer("HP DownloadUpdates", true);
		//Create scheduled task to check for the new upgrades.xml on server.
		TimerTask getUpgradesXmlIn24 = new TimerTask (){
			@Override
			public void run(){
				try {
					if (useLocalMedia) {
						//nothing to refresh when using local media.
					} else {							
						downloadUpgradesXMLFile();
					}
				} catch (Exception x) {
					assert !useLocalMedia;
					setLocalMedia();
					broadcastNewException(new ConnectException());
				}
			}
		};
		// The refresh runs every 24 hours. If upgrades.xml is younger than that, the first run
		// waits only for the rest of its day. For example, a file written 10 hours ago gives an
		// initial delay of 14 hours.
		long twentyFourHours = 24 * 60 * 60 *1000L;
		long initialDelay = twentyFourHours;
		String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
		
		upgradesXMLFile = new File(dir + System.getProperty("file.separator") + "upgrades.xml");
		if(upgradesXMLFile.exists() && System.currentTimeMillis() - upgradesXMLFile.lastModified() < twentyFourHours) {//file downloaded less than 24 hour ago
			initialDelay = upgradesXMLFile.lastModified() + twentyFourHours - System.currentTimeMillis();
		}
		timer.schedule(getUpgradesXmlIn24,initialDelay,twentyFourHours);
	}

	
	/**
	 * Replaces the singleton with one that reads upgrades.xml already present in the download
	 * directory. Any earlier init failure is cleared first, so get() can succeed again.
	 */
	public static synchronized void setLocalMedia(){
		try {
			initException = null;	
			instance = new DownloadUpdates(true);						
			String upgradeFileLoc = instance.properties.getProperty(DOWNLOAD_DIRECTORY_KEY) + System.getProperty("file.separator") + "upgrades.xml";
			ManifestParser mp = new ManifestParser(upgradeFileLoc);
			instance.manifest = mp.parse();
			instance.init();
			instance.upgradesXMLFile = new File(upgradeFileLoc);
			assert(instance.upgradesXMLFile.exists());
		} catch (Exception x) {
			if (instance != null){
				instance.broadcastNewException(x);	
			} else {
				//couldn't create instance at all, so there is no one to notify.
			}
			// On failure the new instance (if it was created) stays the singleton with no
			// manifest, and initException is also set.
			initException = x;	
		}	
	}
	
	public static synchronized void turnOffLocalMedia() {
		useLocalMedia = false;
	}
	
	public static synchronized void setInitFalureUseLocalMedia() {
		try {
			instance = new DownloadUpdates(true);									
		} catch (Exception x) {
			initException = x;
		}
	}
	
	
	/**
	 * Provides access to the singleton DownloadUpdates instance, creating it on first use.
	 * @return the DownloadUpdates instance.
	 * @throws IllegalStateException if it can't be initiated. The instance can be initiated from ftpServer upgrades.xml or {@link #setLocalMedia()}
	 */
	public static synchronized DownloadUpdates get () {
		// An existing instance wins over a recorded failure. Once construction has failed, every
		// later call throws until setLocalMedia or setInitFalureUseLocalMedia installs an
		// instance.
		if (instance != null) {
			return instance;
		} else if (initException != null) {
			throw new IllegalStateException("Initialization of DownloadUpdates failed ",initException);
		} else {
			try {
				instance = new DownloadUpdates ();
				return instance;
			} catch (Exception x) {
				initException = x;
				throw new IllegalStateException("Initialization of DownloadUpdates failed ",initException);
			}
		}
	}

	/**
	 * Returns the most up-to-date manifest read from upgrades.xml
	 * @return
	 */
	public UpgradesManifest getUpgradesManifest()
	{
		return manifest;
	}

	/**
	 * Sets and validates the downloading preferences. If the configured download directory can't be used,
	 * a fallback directory is used instead and the listeners are notified of the change.
	 * 
	 * @param props the downloading preferences
	 */
	public void setDownloadProperties(Properties props) throws PropertiesValidationException, Exception
	{

		if (props == null) throw new IllegalArgumentException("The properties cannot be null");

		// The properties object is kept and modified in place: a fallback directory is written
		// back into it.
		this.properties = props;

		validateProperties(this.properties);

		String dir = createTargetDir();
		
		// Listeners are told of the change only when the usable directory differs from the
		// configured one.
		if(!dir.equals(properties.getProperty(DOWNLOAD_DIRECTORY_KEY))){
			String oldDownloadDirectory = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
			properties.put(DOWNLOAD_DIRECTORY_KEY, dir);
			broadcastDownloadDirectoryChanged(oldDownloadDirectory, dir);	
		}	
	}

	private void prepareForDownload() throws Exception { 
		
		try
		{						
			String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
			upgradesXMLFile = new File(dir + System.getProperty("file.separator") + "upgrades.xml");
			if(upgradesXMLFile.exists()){
				// The server copy is fetched only when the local file is missing or older than 24
				// hours. Either way, the manifest is parsed from the local file afterwards.
				if(System.currentTimeMillis() - upgradesXMLFile.lastModified() > 24 * 60 * 60 * 1000L){	//file downloaded more than 24 hour ago							
					downloadUpgradesXMLFile();	
				}
			} else {
				downloadUpgradesXMLFile();
			}
			
			ManifestParser mp = new ManifestParser(properties.getProperty(DOWNLOAD_DIRECTORY_KEY) + System.getProperty("file.separator") + "upgrades.xml");			
			manifest = mp.parse();					
		}
		catch(Exception e)
		{
			broadcastNewException(e);
			throw e;
		}

		// Runs only after a successful parse, because it needs the manifest's list of obsolete
		// packages.
		deleteObsoletePackages(); 
	}
    


	/** 
	 * Adds a DownloadStatusListener listener. The "newStatus" methods will called on all of the registered
	 * listeners when the status changes. 
	 *
	 * @param listener the listener instance
	 */
	public static void addListener(DownloadStatusListener listener)
	{
		if (listener != null) listeners.add(listener);
	}

	/** 
	 * Remove a DownloadStatusListener from listening for when the status has changed so you can process the events. 
	 * @param listener the listener instance
	 */
	public static void removeListener(DownloadStatusListener listener)
	{
		if (listener != null) listeners.remove(listener);
	}

	private void validateProperties(Properties props) throws PropertiesValidationException
	{
		PropertiesValidationException pve = null;

		// Keys only have to be present, and empty values pass. Only the first missing key is
		// reported.
		if (props.containsKey(DOWNLOAD_DIRECTORY_KEY) == false) pve = new PropertiesValidationException("Property DOWNLOAD_DIRECTORY_KEY is missing");
		else if (props.containsKey(UPGRADE_URL_KEY) == false) pve = new PropertiesValidationException("Property UPGRADE_URL_KEY is missing");
		else if (props.containsKey(PROXY_HOST_KEY) == false) pve = new PropertiesValidationException("Property PROXY_HOST_KEY is missing");
		else if (props.containsKey(PROXY_PORT_KEY) == false) pve = new PropertiesValidationException("Property PROXY_PORT_KEY is missing");
		else if (props.containsKey(PROXY_USERNAME_KEY) == false) pve = new PropertiesValidationException("Property PROXY_USERNAME_KEY is missing");
		else if (props.containsKey(PROXY_PASSWORD_KEY) == false) pve = new PropertiesValidationException("Property PROXY_PASSWORD_KEY is missing");
		else if (props.containsKey(PROXY_TYPE_KEY) == false) pve = new PropertiesValidationException("Property PROXY_TYPE_KEY is missing");
		else if (props.containsKey(NUMBER_DOWNLOAD_THREADS_KEY) == false) pve = new PropertiesValidationException("Property NUMBER_DOWNLOAD_THREADS_KEY is missing");

		if (pve != null) 
		{
			broadcastNewException(pve);
			throw pve;
		}
	}

	/**
	 * Checks if any download process is currently running. If you want to stop downloading, call
	 * stopDownloading(), which aborts all of the download processes.  
	 * 
	 * @return <code>true</code> if and only if any download process is running; <code>false</code> otherwise.
	 */
	public boolean isDownloadInProgress()
	{
		return processes.size() > 0;
	}

	/**
	 * Stops downloading all files.
	 */
	public void stopDownloading()
	{		
		// Works on a snapshot, because processes remove themselves from the list when their run
		// ends.
		List<DownloadProcess> tmpList = new ArrayList<DownloadProcess>(processes);	
		List<Thread> threads = new ArrayList<Thread>();
		for (final DownloadProcess dp : tmpList)
		{
			//abort download process in its own thread, so can speed up killing all download processes.
			Thread t = new Thread(new Runnable(){

				public void run() {				
					dp.abort();
				}			
			});
			t.start();
			threads.add(t);
		}
		
		//wait for the abort() threads to complete, before notifying all stopped.
		for (Thread thread: threads){
			try {
				thread.join();
			} catch (Exception e){
				cmcCommFile.writeThrowable(e);
			}			
		}
							
		broadcastDownloadStopped();
	}
	
	/**
	 * Checks if a specific payload is currently being downloaded in any process. 
	 * 
	 * @param payload the payload to check if being downloaded
	 * 
	 * @return the Future of the download if the payload is being downloaded in any process; <code>null</code> otherwise.
	 */
	private Future<File> isPayloadBeingDownloadedByAnyProcess(Payload payload)
	{	

		// Matching is a map lookup, so it follows Payload's equals and hashCode.
		List<DownloadProcess> tmpList = new ArrayList<DownloadProcess>(processes);	
		for (final DownloadProcess dp : tmpList)
		{
			if (dp.futureOfPayloadsBeingDownloaded.containsKey(payload))
			{
				return dp.futureOfPayloadsBeingDownloaded.get(payload);
			}
		}

		return null;
	}

	/**
	 * Downloads the specific file requested. Files are downloaded as follows:
	 * <UL>
	 * <LI>If the file exists locally, and its MD5 is valid, no download is needed.</LI>
	 * <LI>If the file exists locally, and its MD5 is invalid, it gets deleted, and then gets downloaded again.</LI>
	 * <LI>If the file does not exist locally, it gets downloaded.</LI>
	 * </UL>
	 * 
	 * <p>
	 * 
	 * Use this method when you want to download a file without knowing the other information of it in the manifest.
	 *  
	 * @param name the name of the file
	 * 
	 * @return the downloaded File, null if nothing was downloaded   
	 * @throws Exception of stop downloading was called or any other download problems
	 */
	public File getSpecificFileDownloaded(String name) throws Exception
	{
		return getSpecificFileDownloaded(name, false);
	}
	
	public File getSpecificFileDownloaded(String name, boolean forceDownload) throws Exception
	{
		if (name == null) return null;
		
		Payload pl = new Payload();
		pl.setFileName(name);		
		
		return getSpecificFileDownloaded(pl, forceDownload);
	}

	/**
	 * Downloads the specific files requested.
	 *  
	 * @param names a list file names of files that needs to be downloaded
	 * @param listener listener reporting status
	 * 
	 * @return a list of File associated to the list of file names that got downloaded
	 * @throws Exception of stop downloading was called or any other download problems
	 */
	public List<File> getFilesDownloaded(List<String> names, DownloadStatusListener listener) throws Exception
	{
		if (names == null) return null;
		
		Set<Payload> tmpPayloads = new LinkedHashSet<Payload>();
		
		for(String name:names){
			Payload pl = new Payload();
			pl.setFileName(name);	
			tmpPayloads.add(pl);
		}
		
		// The payloads go to the process as given; no existing-file or MD5 check is made here.
		return getFilesDownloadedForPayloads(tmpPayloads,listener);
		
	}
	
	public List<File> getFilesDownloadedForPayloads(Set<Payload> payloads, DownloadStatusListener listener) throws Exception
	{
		if (payloads == null) {
			cmcCommFile.writeStringWithNewLine("DownloadUpdates.getFilesDownloadedForPayloads(): payloads == null", null);
			return null;
		}
		
		DownloadProcess dp = null;
		List<File> files = null;

		try {			
			dp = new DownloadProcess(getNumberDownloadThreads());
			dp.setListener(listener);
			this.processes.add(dp);			
			files = dp.doDownload(payloads);		
		} finally {
			this.processes.remove(dp);	
			dp.removeListener();
		}
						
		return files;		
	}

	/**
	 * Downloads the specific file requested. Files are downloaded as follows:
	 * <UL>
	 * <LI>If the file exists locally, and its MD5 is valid, no download is needed.</LI>
	 * <LI>If the file exists locally, and its MD5 is invalid, it gets deleted, and then gets downloaded again.</LI>
	 * <LI>If the file does not exist locally, it gets downloaded.</LI>
	 * </UL>
	 * 
	 * @param uf the payload
	 * 
	 * @return the downloaded File, null if nothing was downloaded   
	 * @throws Exception of stop downloading was called or any other download problems
	 */
	public File getSpecificFileDownloaded(Payload uf) throws Exception
	{
		return getSpecificFileDownloaded(uf, false);
	}
	
	/**
	 * Downloads the specific file requested, using a download process with a single thread. Files are downloaded as follows:
	 * <UL>
	 * <LI>If the file exists locally, and its MD5 is valid, no download is needed.</LI>
	 * <LI>If the file exists locally, and its MD5 is invalid, it gets deleted, and then gets downloaded again.</LI>
	 * <LI>If the file does not exist locally, it gets downloaded.</LI>
	 * </UL>
	 * 
	 * @param uf the payload
	 * @param forceDownload skips the existing file check, so the payload is downloaded even if a valid file already exists.
	 * 
	 * @return the downloaded File, null if nothing was downloaded   
	 * @throws Exception of stop downloading was called or any other download problems
	 */
	public File getSpecificFileDownloaded(Payload uf, boolean forceDownload) throws Exception
	{
		if (uf == null){
			throw new IllegalArgumentException("The payload cannot be null");
		}
		
		DownloadProcess dp = null;
		List<File> files = null;

		try{			
			dp = new DownloadProcess(1);
			this.processes.add(dp);
			Set<Payload> payloads = new LinkedHashSet<Payload>();
			payloads.add(uf);
			// Without forceDownload, a file already present with a matching MD5 yields an empty
			// list and therefore null.
			files = dp.doDownload(forceDownload? payloads : payloadsNeedToBeDownloaded(payloads));		
		} finally {
			this.processes.remove(dp);	
		}
					
		return files.size() > 0 ? files.get(0) : null;		
	}

	/**
	 * Checks if upgrade files for this model and version need to be downloaded. 
	 * @param model
	 * @param version
	 * @return
	 */
	public boolean doWeNeedToDownloadPayloads (String model, String version) {	
		Set<Payload> payloads = getPayloads(model, version);
		return payloads.size() > 0 ;
	}
	
	/**
	 * Checks if patch files for this model and version need to be downloaded. 
	 * @param model
	 * @param version
	 * @return
	 */
	public boolean doWeNeedToDownloadPatches (String model, String version) {		
		Set<Payload> payloads = getPatchesPayloads(model, version, NsmPatch.Category.All);		
		return payloads.size() > 0 ;
	}
	
	/**
	 * Checks if patch files for this model, version and category need to be downloaded. 
	 * @param model
	 * @param version
	 * @param category
	 * @return
	 */
	public boolean doWeNeedToDownloadPatches (String model, String version, NsmPatch.Category category) {		
		Set<Payload> payloads = getPatchesPayloads(model, version, category);		
		return payloads.size() > 0 ;
	}

	/**
	 * Checks if any upgrade files of the manifest need to be downloaded. 
	 */
	public boolean doWeNeedToDownloadPayloads () {				
		Set<Payload> payloads = getAllPayloads();
		return payloads.size() > 0;
	}
	
	/**
	 * 
	 * @param model
	 * @param version
	 * @return
	 */
	private Set<Payload> getPatchesPayloads(String model, String version, NsmPatch.Category category){
		
		assert(category != null);
		
		Set<Payload> payloads = new LinkedHashSet<Payload>();
		
		if (model == null || model.trim().isEmpty()) {
			IllegalArgumentException iae = new IllegalArgumentException("The model cannot be null or empty");
			broadcastNewException(iae);
			throw iae;
		}		
		
		if (version == null || version.trim().isEmpty()) {
			IllegalArgumentException iae = new IllegalArgumentException("The version cannot be null or empty");
			broadcastNewException(iae);
			throw iae;
		}			
		
		Platform platform = manifest.getPlatformNamed(model);
		
		if (platform == null) {
			IllegalStateException ise = new IllegalStateException("Cannot find model");
			broadcastNewException(ise);
			throw ise;
		}			
		
		Version nsmVersion = new Version(version);		
		for (NsmPatch patch : platform.getPatchesForVersion(nsmVersion)) {
			if (category == NsmPatch.Category.All ||  category == patch.getCategory()){ 					
				payloads.add(patch.getPayload());
			}
		}
		
		return payloadsNeedToBeDownloaded(payloads);		
	}
	
	/**
	 * Returns the upgrade files necessary for the specific system and version that still need to be downloaded:
	 * the upgrades and patches for the version, the patches and upgrades of those upgrades, and the client
	 * components of all of these versions. 
	 * 
	 * @param model
	 * @param version
	 * @return
	 */
	public Set<Payload> getPayloads(String model, String version)
	{
		Set<Payload> payloads = new LinkedHashSet<Payload>();

		// model and version must be valid
		if (model == null || model.trim().isEmpty())
		{
			IllegalArgumentException iae = new IllegalArgumentException("The model cannot be null or empty");
			broadcastNewException(iae);
			throw iae;
		}

		if (version == null || version.trim().isEmpty())
		{
			IllegalArgumentException iae = new IllegalArgumentException("The version cannot be null or empty");
			broadcastNewException(iae);
			throw iae;
		}
		
		Platform platform = manifest.getPlatformNamed(model);

		if (platform == null)
		{
			PlatformNotFoundException ise = new PlatformNotFoundException("Cannot find model", model);
			broadcastNewException(ise);
			throw ise;
		}		

		Version nsmVersion = new Version(version);

		// Collection goes two steps from the given version. It takes the upgrades and patches of
		// that version, then the patches and further upgrades of each upgrade target. Client
		// components are added for every version reached.
		Set<Version> upgradeVersions = new LinkedHashSet<Version>();
		for (SaniqUpgrade upgrade : platform.getUpgradesForVersion(nsmVersion))
		{						
			payloads.add(upgrade.getPayload());			
			upgradeVersions.add(upgrade.getVersion());
		}

		for (NsmPatch patch : platform.getPatchesForVersion(nsmVersion))
		{
			payloads.add(patch.getPayload());					
		}
			
		Set<Version> versionsAdded = new LinkedHashSet<Version>();
		for (Version upgradeVersion : upgradeVersions)
		{
			for (NsmPatch patch : platform.getPatchesForVersion(upgradeVersion))
			{				
				payloads.add(patch.getPayload());					
			}

			for (SaniqUpgrade upgrade : platform.getUpgradesForVersion(upgradeVersion))
			{			
				payloads.add(upgrade.getPayload());					
				versionsAdded.add(upgrade.getVersion());
			}
		}

		upgradeVersions.addAll(versionsAdded);
		upgradeVersions.add(nsmVersion); // client components are included for the upgrade versions and this version
		
		for (Version compVersion : upgradeVersions)
		{
			for (ClientComponent comp : getClientComponentsForVersion(compVersion))
			{
				payloads.add(comp.getPayload());					
			}
		}
		
		return payloadsNeedToBeDownloaded(payloads);

	}
	
	private Set<Payload> getAllPayloads(){
		Set<Payload> payloads = new LinkedHashSet<Payload>();

		for (SaniqUpgrade upgrade : manifest.getUpgrades()){			
			payloads.add(upgrade.getPayload());
		}			
		
		for (NsmPatch patch : manifest.getPatches()){			
			payloads.add(patch.getPayload());
		}			
		
		for (ClientComponent clientComponent: manifest.getClientComponents()){			
			payloads.add(clientComponent.getPayload());
		}
		
		return payloadsNeedToBeDownloaded(payloads);		
	}

	private List<ClientComponent> getClientComponentsForVersion(Version version) 
	{
		List<ClientComponent> compsForVersion = new ArrayList<ClientComponent>();
		for (ClientComponent comp : manifest.getClientComponents())
		{
			// Only major and minor release are compared, so a component for 8.1.1 also matches
			// version 8.1.3.
			if (compareMajorVersions(comp.getDbVersion(), version) == 0)	compsForVersion.add(comp);
		}

		return compsForVersion;
	}

	private int compareMajorVersions(Version version1, Version version2) 
	{
		if (version1.getMajorRelease() > version2.getMajorRelease())
			return 1;
		else if (version1.getMajorRelease() < version2.getMajorRelease())
			return -1;
		else  
		{
			if (version1.getMinorRelease() > version2.getMinorRelease())
				return 1;
			else if (version1.getMinorRelease() < version2.getMinorRelease())
				return -1;
			else return 0;
		}
	}
	
	/**
	 * Checks if the file needs to be downloaded.
	 * 
	 * @param fileName the name of the file
	 * 
	 * @return true if file needs to be downloaded, false otherwise
	 */
	public boolean doesFileNeedtoBeDownloaded(String fileName){
		if(fileName == null)
			return false;
		
		File file = new File(properties.getProperty(DOWNLOAD_DIRECTORY_KEY) + System.getProperty("file.separator") + fileName);
		
		// This checks existence only; the MD5 is not checked here.
		return !file.exists();	
	}
	
	/**
	 * Checks if the set of payload's files need to be downloaded.
	 * 
	 * @param payloads set of all payload that may need to be downloaded
	 * 
	 * @return the payloads that need to be downloaded
	 */
	public Set<Payload> payloadsNeedToBeDownloaded (Set<Payload> payloads){		
		
		Set<Payload> payloadsToBeDownloaded = new LinkedHashSet<Payload>();	
		
		String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
		String filename ;
		for (Payload payload : payloads)
		{			
			broadcastNewStatus("Checking file " + payload.getFileName() + " in download directory.");

			filename = dir + System.getProperty("file.separator") + payload.getFileName();

			File file = new File(filename);
			// A name that resolves outside the download directory is always queued, and doFTP
			// later rejects it with an IOException.
			if (isInDirectory(file, dir) && file.exists())
			{
				// if cache contains MD5 of the file, we use that. 
				// otherwise read MD5 from the file.
				String storedMD5 = "";
				if(md5Info.containsKey(payload.getFileName()) && md5Info.get(payload.getFileName()) != null)
				{
					storedMD5 = md5Info.get(payload.getFileName());
				}
				else{
					// no expected MD5 to verify against, so the existing file is kept.
					if ((payload.getMd5() == null || payload.getMd5().length() == 0)) 
						continue;
					else{
						try
						{
							storedMD5 = getMD5Value(filename);
						}
						catch(Exception e)
						{
							broadcastNewStatus("Could not get MD5 of download  file " + filename + ".");
							storedMD5 = "";
						}
					}
				}
				// compare MD5 of cache/file with MD5 of payload
				
				if(payload.getMd5() != null && payload.getMd5().length() > 0 && !payload.getMd5().equals(storedMD5))
				{	
					Future<File> future = isPayloadBeingDownloadedByAnyProcess(payload);
					if(future == null )
					{
						try
						{
							broadcastNewStatus("Found corrupt file " + filename + ".");

							file.delete();

							broadcastNewStatus("Deleted corrupt file " + filename + ".");
						}
						catch(Exception e)
						{
							broadcastNewStatus("Could not deleted corrupt file " + filename + ".");
						}
						
						payloadsToBeDownloaded.add(payload);						
					}						
					
				}
				else
				{
					broadcastNewStatus(filename + " exists in download directory.");

					//add file checksum to cache
					synchronized (md5Info) {
						md5Info.put(payload.getFileName(), storedMD5);
					}
				}
			}
			else{
				payloadsToBeDownloaded.add(payload);
			}
		}
		
		return payloadsToBeDownloaded;
	}
	
	/**
	 * We download all models with the specified version. We do not download files previously downloaded, whose MD5 matches. 
	 * @param model the model of the system (NS-5000, NS-15000, etc.)
	 * @param version the version of the model (6.0.2, 7.0.1, etc.)
	 * 
	 * @return the list of downloaded files, empty list if no files are downloaded.
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadUpgradesFiles(String model, String version) throws InterruptedException, ExecutionException
	{
		return downloadUpgradesFiles(model, version, null);
	}

	/**
	 * We download all models with the specified version. We do not download files previously downloaded, whose MD5 matches. 
	 * @param model the model of the system (NS-5000, NS-15000, etc.)
	 * @param version the version of the model (6.0.2, 7.0.1, etc.)
	 * @param listener listener reporting status of this download, may be null.
	 * @return the list of downloaded files, empty list if no files are downloaded.
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadUpgradesFiles(String model, String version, DownloadStatusListener listener) throws InterruptedException, ExecutionException
	{
		DownloadProcess dp = new DownloadProcess(getNumberDownloadThreads());
		if(listener != null)
			dp.setListener(listener);
		processes.add(dp);
		List<File> files;
		try
		{
			files = dp.downloadUpgradesFiles(model, version);	
		
			// The cache is written only after a download run returns normally. On an exception,
			// entries added during the run stay only in memory.
			persistMD5Info();
		}
		finally
		{
			processes.remove(dp);
			if(listener != null)
				dp.removeListener();
		}

		return files;
	}

	/**
	 * The hardwareVersionPairs is a list of model => version. The list of upgrade files necessary for the specific system hardware pairs are downloaded. 
	 * 
	 * @param hardwareVersionPairs
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadUpgradesFiles(List<HardwareVersionPair> hardwareVersionPairs) throws InterruptedException, ExecutionException
	{
		return downloadUpgradesFiles(hardwareVersionPairs, null);
	}

	/**
	 * The NS type can be NS-5000, NS-25000, etc. A list of upgrades necessary for the specific system version pairs are downloaded. 
	 * 
	 * @param hardwareVersionPairs the list of model => version pairs
	 * @param listener listener reporting status of this download, may be null.
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadUpgradesFiles(List<HardwareVersionPair> hardwareVersionPairs, DownloadStatusListener listener) throws InterruptedException, ExecutionException
	{
		if (hardwareVersionPairs == null) throw new IllegalArgumentException("The hardwareVersionPairs cannot be null");
		
		DownloadProcess dp = null;
		List<File> files  = null;

		try
		{			
			dp = new DownloadProcess(getNumberDownloadThreads());
			dp.setListener(listener);
			processes.add(dp);			
			files = dp.downloadUpgradesFiles(hardwareVersionPairs);			
			persistMD5Info();
		}
		finally
		{			
			processes.remove(dp);
			dp.removeListener();

		}
		
		return files;		
	}

	/**
	 * This method downloads all upgrades specified in the manifest files as long as they're valid.
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadAllUpgradesFiles() throws InterruptedException, ExecutionException
	{
		return downloadAllUpgradesFiles(null);
	}

	/**
	 * This method downloads all upgrades specified in the manifest files, except those whose md5 match what is already downloaded
	 * @param listener listener reporting status of this download, may be null.
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<File> downloadAllUpgradesFiles(DownloadStatusListener listener) throws InterruptedException, ExecutionException
	{
		DownloadProcess dp = null;
		List<File> files = null;

		try
		{			
			dp = new DownloadProcess(getNumberDownloadThreads());
			dp.setListener(listener);
			processes.add(dp);
			files = dp.downloadAllUpgradesFiles();
			persistMD5Info();
		}
		finally
		{			
			processes.remove(dp);
			dp.removeListener();
		}
		
		return files;
	}
	
	public File downloadUpgradesXMLFile() throws 
	ConnectException, 
	UnknownHostException, 
	SocketTimeoutException, 
	SocketException,
	Exception
	
	{
		// Only the preference URL is tried for upgrades.xml; the manifest's download URLs are not
		// used.
		String[] urls = {this.properties.getProperty(UPGRADE_URL_KEY)};
		if (urls == null || urls.length == 0)  throw new IllegalStateException("Expected FTP URL in preferences");
				
		for (int i=0; i < urls.length; i++)
		{
			try
			{
				broadcastNewStatus("Downloading file upgrades.xml from " + urls[i]);					
				
				upgradesXMLFile = new DownloadProcess(1).doFTP("upgrades.xml", urls[i]);				
								
				// doFTP returns null when the thread was interrupted. In that case the manifest is
				// left as it was and null is returned.
				if(upgradesXMLFile != null){
					ManifestParser mp = new ManifestParser(properties.getProperty(DOWNLOAD_DIRECTORY_KEY) + System.getProperty("file.separator") + "upgrades.xml");
					manifest = mp.parse();
					broadcastNewManifestDownloaded();
				}
				return upgradesXMLFile;
			}
			catch(ConnectException ce)
			{
				broadcastNewStatus("An error occurred trying to connect to the FTP server." + ce);	
				throw ce;
			}catch(UnknownHostException uhe)
			{
				broadcastNewStatus("An error occurred trying to connect to the FTP server." + uhe);	
				throw uhe;
			}catch(SocketTimeoutException ste)
			{
				broadcastNewStatus("An error occurred trying to connect to the FTP server." + ste);	
				throw ste;
			}catch(SocketException se)
			{
				broadcastNewStatus("An error occurred trying to connect to the FTP server." + se);	
				throw se;
			}
			catch(Exception e)
			{
				broadcastNewException(e);
				broadcastNewStatus("Could not download  file upgrades.xml from " + urls[i]);	
			}
		}
		Exception ex = new Exception("Could not download upgrades.xml from any FTP site.");
		broadcastNewException(ex);
		throw ex;
	}
	
	public File getUpgradesManifestFile(){
		return upgradesXMLFile;
	}
	
	private void deleteObsoletePackages(){
		try{
			String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
			List<String> filesInXML = manifest.getObsoletePackages();
			File obsoletePackage;
			for(String fileName: filesInXML){								
				obsoletePackage = new File(dir + System.getProperty("file.separator") + fileName);								
				// Only names that resolve to a file inside the download directory are deleted.
				if (isInDirectory(obsoletePackage, dir) && obsoletePackage.exists()){												
					obsoletePackage.delete();					
				}				
			}			
		}catch(Exception e){
			cmcCommFile.writeThrowable(e);
		}		
	}
	
	private boolean persistMD5Info(){		
		String fileName = null;
		try {
			fileName = getMD5StoreFileName();
		} catch (Throwable t) {
			cmcCommFile.writeThrowable(t);
		}
		
		if (fileName == null) {
			return false;
		} 
		
		File file = new File(fileName);
		ObjectOutputStream oos = null;				
		
		try {			
			oos = new ObjectOutputStream (new FileOutputStream(file));
			// The map is written under its own lock, so download threads can't change it while it
			// is being serialized.
			synchronized (md5Info) {
				oos.writeObject(md5Info);
			}
			return true;
			
		} catch (IOException iox) {
			cmcCommFile.writeThrowable(iox);
			return false;			
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException iox) {					
				}
			}						
		}
		
	}
	
	@SuppressWarnings({ "unchecked", "resource" })
	public HashMap<String,String> readPersistedMD5Info(){		
		
		HashMap<String,String> MD5Info;
		
		String fileName = null;
		try {
			fileName = getMD5StoreFileName();
		} catch (Throwable t) {
			cmcCommFile.writeThrowable(t);			
		}
		
		if (fileName == null) {
			return null;
		} 
		
		File file = new File(fileName);
		
		if(!file.exists()){
			return null;
		}
		
		ObjectInputStream ois = null;
		
		try {
		    ois = new ObjectInputStream(new FileInputStream(file));
		    MD5Info = (HashMap<String,String>) ois.readObject();
		    try{
		    	
		    	String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
					Iterator<Map.Entry<String,String>> it = MD5Info.entrySet().iterator();
				   // Entries whose file has left the download directory are dropped. If this
				   // pruning fails, the map is returned as read.
				   while (it.hasNext()) {
				       Map.Entry<String,String> pairs = it.next();						       
				       File payloadFileInDownloadDir = new File(dir + System.getProperty("file.separator") + pairs.getKey());													
				       if (!payloadFileInDownloadDir.exists()){	
				           it.remove(); // avoids a ConcurrentModificationException
				       }					       							       			        
				   }
				
		    }catch(Exception e){
		    	
		    }		   
		    return MD5Info;
		} catch (Exception iox) {
			cmcCommFile.writeThrowable(iox);
			return null;
		} finally {
			if (ois != null) {
				try {
			        ois.close();
				} catch (IOException iox) {
				}
			}		
		}		
	}
	
	private static boolean isInDirectory(File file, String dir) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = file.getCanonicalFile();
			// Canonical paths resolve ".." and symbolic links. With dir /d, the name "../x"
			// becomes /x, which is not under /d and so is rejected. An empty name resolves to /d
			// itself, which is also rejected.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	private String getMD5StoreFileName() throws Exception {
			
			// Only the last directory level is created; the user's home directory must already
			// exist.
			String dirName = System.getProperty("user.home") + System.getProperty("file.separator") + ".storage_system";
			File file = new File(dirName);

			if (!file.exists()) {
					if (!file.mkdir()) {
							throw new Exception("Unable to create storage system directory: " + dirName + " when saving MD5 information");
					}
			}

			return dirName + System.getProperty("file.separator") + MD5_Store_FILE_NAME; 
	}
	
	private String getMD5Value(String filename) throws Exception {
		
		byte[] b = createChecksum(filename);
		String result = "";

		// Adding 0x100 before formatting and dropping the first digit keeps leading zeros. For
		// example, byte 0x0a gives 0x10a, which formats as "10a" and becomes "0a". The result is
		// 32 lowercase hex characters, compared case-sensitively with the payload's MD5.
		for (int i = 0; i < b.length; i++) {
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}

		return result;
	}
	
	private byte[] createChecksum(String filename) throws Exception {
		InputStream fis = null;
		byte[] buffer = null;
		int numRead;
		MessageDigest complete = null;
		
		try {
				fis =  new FileInputStream(filename);	
				// The file is read in 1 MiB chunks, so memory use does not grow with file size.
				buffer = new byte[UPGRADE_BUFFER_SIZE];
				complete = MessageDigest.getInstance("MD5");
				do {
						numRead = fis.read(buffer);
						if (numRead > 0) {
								complete.update(buffer, 0, numRead);
						}
				} while (numRead != -1);
		
		} finally {
				if (fis != null) {
						fis.close();
				}				
		}
		
		assert(complete != null);		
		return complete.digest();
	}

	/**
	 * Creates the target directory where to download the files, and returns the path to that directory.
	 * If the configured directory can't be used, a "downloads" directory in the working directory, the user home
	 * or the temporary directory is used instead.
	 * @throws SecurityException if none of the directories can be used
	 * @return the path of the download directory  
	 */
	private String createTargetDir() {			
		String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
		
		// Fallbacks are tried in order: the configured directory, then "downloads" under the
		// working directory, the user home and the temporary directory.
		if(createDir(dir)){
			return dir;
		}
		
		String sep = System.getProperty("file.separator");		
		String pwd = System.getProperty("user.dir");
		
		dir = pwd + sep + "downloads";
		
		if(createDir(dir)){
			return dir;
		}
		
		String home = System.getProperty("user.home");
		dir = home + sep + "downloads"; 
					
		if(createDir(dir)){
			return dir;
		}
		
		String tmp = System.getProperty("java.io.tmpdir");
		dir = tmp + sep +"downloads";
		if (createDir(dir)){
			return dir;
		}
				
		throw new SecurityException();		
	}
	
	private boolean createDir(String dir){
		if (dir == null || dir.isEmpty())
		{
			return false;
		} 
		else
		{
			try
			{				
				File newDir = new File(dir);
				// An existing directory must be both readable and writable. mkdir creates only the
				// last path level, so a missing parent makes this fail.
				if (newDir.exists()) {
					return newDir.canWrite() && newDir.canRead();
				}
				else if (newDir.mkdir() == true) {	
					return newDir.canWrite() && newDir.canRead();
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}			
		}
	}
	
	/*
	 * Determines the number of threads that will be used to download files, between 1 and 3. By default it is 3 threads. 
	 */
	private int getNumberDownloadThreads()
	{
		try
		{
			String value = properties.getProperty(NUMBER_DOWNLOAD_THREADS_KEY);
			// The value is clamped to 1 to 3. For example, "0" gives 1 and "8" gives 3. A missing
			// or non-numeric value makes parseInt throw, which gives 3.
			return Math.max(1, Math.min(3, Integer.parseInt(value)));
		}
		catch (NumberFormatException e)
		{
			return 3;
		}
	}

	private List<DownloadStatusListener> getClonedListeners()
	{
		List<DownloadStatusListener> clonedListeners = new ArrayList<DownloadStatusListener>();
		// Copying the set (its toArray runs under the set's lock) lets listeners add or remove
		// listeners from inside a callback.
		clonedListeners.addAll(listeners);
		return clonedListeners;
	}

	private void broadcastNewStatus(String status)
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.newStatus(status);
		}
	}

	private void broadcastNewManifestDownloaded()
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.newManifestAvailable();
		}
	}
	
	private void broadcastNewException(Exception exception)
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.newException(exception);
		}
	}

	private void broadcastDownloadStarted(long downloadSizeMBytes)
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.downloadStarted(downloadSizeMBytes);
		}
	}

	private void broadcastDownloadStopped()
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.downloadStopped();
		}
	}

	private void broadcastDownloadCompleted()
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.downloadCompleted();
		}
	}

	private void broadcastCorruptFileDownloaded(String fileName)
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.corruptFileDownloaded(fileName);
		}
	}

	private void broadcastMissingFile(String fileName)
	{
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.missingFile(fileName);
		}
	}
	
	private void broadcastDownloadDirectoryChanged(String oldDownloadDirectory, String newDownloadDirectory)
	{
		
		for (DownloadStatusListener listener : getClonedListeners())
		{
			listener.downloadDirectoryChanged(oldDownloadDirectory, newDownloadDirectory);
		}
	}

	public static void main(String[] args)
	{
		try
		{

			DownloadUpdates du = DownloadUpdates.get();

			long startTime = System.currentTimeMillis();
			Payload pl = new Payload();
			pl.setFileName("10111-00.20110928.patch");
			pl.setFileSize(1641568);
			pl.setMd5("e5740d2c66e6abcf9c8c063f078ee380");

			du.getSpecificFileDownloaded(pl);
			long endTime = System.currentTimeMillis();

			DownloadStatus downloadStatusListner = new DownloadStatus();
			addListener(downloadStatusListner);
			downloadStatusListner.getAllStatus();
			downloadStatusListner.getAllExceptions();

			System.out.println("Time taken in sec." + ((endTime - startTime) / 1000));

		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	private static class DownloadStatus extends DownloadAdapter
	{
		private List<String> statuses = new ArrayList<String>();
		private List<Exception> exceptions = new ArrayList<Exception>();

		public void newStatus(String status)
		{
			statuses.add(status);
		}

		public void newException(Exception exception)
		{
			exceptions.add(exception);
		}

		public List<String> getAllStatus()
		{
			return statuses;
		}

		public List<Exception> getAllExceptions()
		{
			return exceptions;
		}

		public void byteDownloaded(long bytesOfAllFiles, long bytesReadSoFar) {}

	}

	public static class PropertiesValidationException extends Exception
	{
		public PropertiesValidationException(String s)
		{
			super(s);
		}
	}

	/**
	 * A single download run with its own thread pool. The futures of the payloads being downloaded are tracked,
	 * so other processes can reuse them and the run can be aborted.
	 *
	 */
	private class DownloadProcess
	{
		ExecutorService executorService;
		/**
		 * A concurrent map, because other processes read it through
		 * isPayloadBeingDownloadedByAnyProcess while this process fills it.
		 */
		private Map<Payload,Future<File>> futureOfPayloadsBeingDownloaded = new ConcurrentHashMap<Payload,Future<File>>();
		private HashMap<Payload, Future<File>> futureOfPayloadsBeingDownloadedByOthers = new HashMap<Payload, Future<File>>();
		DownloadStatusListener dpListener = null;

		private long bytesOfAllFiles;
		private final AtomicLong bytesReadSoFar = new AtomicLong();

		DownloadProcess(int numberDownloadThreads)
		{
			executorService = Executors.newFixedThreadPool(numberDownloadThreads);
		}

		private void setListener(DownloadStatusListener listener)
		{
			dpListener = listener;
		}

		private void removeListener()
		{
			dpListener = null;
		}

		/**
		 * Synchronized and guarded by isTerminated, so a second abort of the same process does
		 * nothing. shutdownNow interrupts the workers, and doFTP sees the interrupt, deletes its
		 * partial file and returns null.
		 */
		private synchronized void abort()
		{
			if (executorService.isTerminated()) return;

			executorService.shutdownNow();
			try {
				// Waits without limit. This must not run on one of this pool's own threads, or it
				// would wait for itself.
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException ie){
				cmcCommFile.writeThrowable(ie);
			}

			for (Map.Entry<Payload,Future<File>> futureEntry : futureOfPayloadsBeingDownloaded.entrySet())
			{
				Future<File> future = futureEntry.getValue();
				future.cancel(true);
			}

			notifyDownloadStopped();
		}

		/**
		 * We download all models with the specified version. We do not download files previously downloaded, whose MD5 matches. 
		 * @param model the model of the system (NS-5000, NS-15000, etc.)
		 * @param version the version of the model (6.0.2, 7.0.1, etc.)
		 * 
		 * @return the list of downloaded files, empty list if no files are downloaded.
		 * @throws ExecutionException 
		 * @throws InterruptedException 
		 */
		public List<File> downloadUpgradesFiles(String model, String version) throws InterruptedException, ExecutionException
		{

			Set<Payload> payloads = DownloadUpdates.this.getPayloads(model, version);
		
			return doDownload(payloads);
		}

		/**
		 * The hardwareVersionPairs is a list of model => version. The list of upgrade files necessary for the specific system hardware pairs are downloaded. 
		 * 
		 * @param hardwareVersionPairs
		 * @throws ExecutionException 
		 * @throws InterruptedException 
		 */
		public List<File> downloadUpgradesFiles(List<HardwareVersionPair> hardwareVersionPairs)  throws InterruptedException, ExecutionException
		{
			ArrayList<String> tempFilenames = new ArrayList<String>();
			Set<Payload> payloads = new LinkedHashSet<Payload>();
			for (HardwareVersionPair pair : hardwareVersionPairs)
			{				
				for (Payload payload : DownloadUpdates.this.getPayloads(pair.getHardware(), pair.getVersion())){
					if(!tempFilenames.contains(payload.getFileName())){
						payloads.add(payload);
						tempFilenames.add(payload.getFileName());
					}
				}				
			}
									
			return doDownload(payloads);
		}

		/**
		 * This method downloads all upgrades specified in the manifest files as long as they're valid.
		 * 
		 * @throws ExecutionException 
		 * @throws InterruptedException 
		 */
		public List<File> downloadAllUpgradesFiles() throws InterruptedException, ExecutionException
		{
			Set<Payload> payloads = DownloadUpdates.this.getAllPayloads();
			
			return doDownload(payloads);
		}
		
		/**
		 * Downloads the given payloads using the executor service. Payloads already being downloaded by
		 * another process are not downloaded again; the result of that process is used instead.
		 * @param payloads
		 * @return list of file
		 * @throws InterruptedException
		 * @throws ExecutionException
		 */
		private List<File> doDownload(Set<Payload> payloads) throws InterruptedException, ExecutionException
		{
			boolean isTerminated = false;
		
			long downloadSize = 0;		
		
			for (Payload payload : payloads)
			{
				downloadSize += payload.getFileSize();							
			}
		
			// Sizes are in decimal megabytes and never below 1. For example, 1,641,568 bytes gives
			// 1, 2,500,000 gives 2, and an empty set (0 bytes) is raised to 1.
			long MBytes = downloadSize / 1000 / 1000;
			if (MBytes <= 0)
			{
				MBytes = 1;
			}
			// write the size to be downloaded for download starter
			bytesOfAllFiles = downloadSize;
			bytesReadSoFar.set(0);
			notifyDownloadStarted(MBytes);
			broadcastDownloadStarted(MBytes);	
		
			List<File> downloadedFiles = new ArrayList<File>();
			try
			{
				for (final Payload payload : payloads)
				{			
					// Check and registration are done under one lock shared by all processes, so
					// two processes can't both find a payload free and each submit it; the loser
					// of the race reuses the winner's future instead.
					synchronized(lockObj) {
						Future<File> future = isPayloadBeingDownloadedByAnyProcess(payload);
										
						if (future != null) {
							futureOfPayloadsBeingDownloadedByOthers.put(payload, future);
						} else {										
							try
							{
								future = executorService.submit(new Callable<File>()
								{
			
									public File call()
									{
										File file = null;
			
										try							
										{
											file = DownloadProcess.this.getSpecificFileDownloaded(payload);									
			
										}
										catch (final Exception ex)
										{												
											
											//abort() waits for the pool to terminate, so it must not run on a pool thread.
											Thread t = new Thread(new Runnable(){
			
												public void run()
												{	
													notifyNewException(ex);
													broadcastNewException(ex);
													cmcCommFile.writeThrowable(ex);
													abort();
												}
												
											});
											t.start();											
										}
			
										return file;
									}			
								});
			
								futureOfPayloadsBeingDownloaded.put(payload, future);
							}catch(Exception x) {
								//submitting fails once the pool has been shut down by abort().
								x.printStackTrace();
							}
							
						}
					}			
				}
			} catch (Exception e){				
				notifyNewException(e);
			}
			
			for (Map.Entry<Payload,Future<File>> futureEntry : futureOfPayloadsBeingDownloaded.entrySet())
			{
				Future<File> future = futureEntry.getValue();
		
				try
				{
					if (future.isCancelled()) {			
						continue; //ignore cancelled futures
					}
					
					if (future.get() != null) {								
						downloadedFiles.add(future.get());	
					} else {
						isTerminated = true;
					}
				} catch (Exception e) {		
					cmcCommFile.writeThrowable(e);
				}
			} //for
			
			Iterator<Map.Entry<Payload, Future<File>>> it = futureOfPayloadsBeingDownloadedByOthers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Payload, Future<File>> pairs = it.next();
				final Payload payload = pairs.getKey();
				Future<File> future = pairs.getValue();
				try { //separate try{} catch block, so we don't lose the rest of the files if the one throws
					if (future.get() != null) {
						// A payload finished by another process counts its full file size towards
						// this process's progress at once, since its bytes were never read here.
						notifyByteDownloaded(bytesOfAllFiles, bytesReadSoFar.addAndGet(payload.getFileSize()));
						notifyNewStatus(payload.getFileName() + " was successfully downloaded by other download process.");
						broadcastNewStatus(payload.getFileName() + " was successfully downloaded by other download process.");
						downloadedFiles.add(future.get());	
					} else {
						DependentProcessDownloadFileException ex = new DependentProcessDownloadFileException(payload.getFileName());	
						isTerminated = true;
						notifyNewException(ex);
						broadcastNewException(ex);
						cmcCommFile.writeThrowable(ex);
					}
				} catch (Exception e) {		
					cmcCommFile.writeThrowable(e);
				}
			}
			
			// This overwrites any value set above. Only a pool already shut down by abort()
			// reports terminated here, so completion is broadcast only for runs that were not
			// aborted.
			isTerminated = executorService.isTerminated();		
			executorService.shutdown();
		
			//send notification to listeners, unless the process was aborted
			if(!isTerminated){
				notifyDownloadCompleted();
				broadcastDownloadCompleted();
			}
					
			return downloadedFiles;
				
		}
		
		public File getSpecificFileDownloaded(Payload uf) throws 
		ConnectException, 
		UnknownHostException, 
		SocketTimeoutException, 
		SocketException,
		Exception
		{
			boolean fileNotFound = false;
			// URLs from the manifest take precedence; the UPGRADE_URL_KEY preference is used only
			// when the manifest lists none.
			List<String> downloadUrls = manifest.getDownloadUrls();	
			String[] urls = downloadUrls.toArray(new String[downloadUrls.size()]);
			if (urls == null || urls.length <= 0)
			{
				urls = new String[]{properties.getProperty(UPGRADE_URL_KEY)};
			}
			
			if(urls == null || urls.length == 0) {
				IllegalStateException ise = new IllegalStateException("Expected at least one FTP URL in preferences or upgrades.xml");
				notifyNewException(ise);
				broadcastNewException(ise);				
				throw ise;
			}
			
			// Connection-level errors end the loop at once and are rethrown. A missing file or
			// another error moves on to the next URL. A corrupt download returns null without
			// trying further URLs.
			for (int i=0; i < urls.length; i++)
			{
				try
				{
					notifyNewStatus("Downloading file " + uf.getFileName() + " from " + urls[i]);					
					broadcastNewStatus("Downloading file " + uf.getFileName() + " from " + urls[i]);
					
					File downloadedFile = doFTP(uf.getFileName(), urls[i]);
					
					//Verify the file download, if the payload contain a md5 
					if(downloadedFile == null) {
						return null;
					}	
					else if(uf.getMd5() == null || uf.getMd5().length() == 0){	
						return downloadedFile;
					}
					else{
						String result = "";
						
						try
						{
							result = getMD5Value(downloadedFile.getPath());
						}
						catch(Exception e)
						{
							notifyCorruptFileDownloaded(uf.getFileName());
							broadcastCorruptFileDownloaded(uf.getFileName());	
							
							try{
								if(downloadedFile.exists())
									downloadedFile.delete();								
								return null;
							}catch(Throwable e1){								
								throw e1;
							}							
						}			
						
						// A verified download is cached so later existence checks can skip reading
						// the file.
						if(uf.getMd5().equals(result)){
							synchronized (md5Info) {
								md5Info.put(uf.getFileName(), result);
							}
							return downloadedFile;
						}

						notifyCorruptFileDownloaded(uf.getFileName());
						broadcastCorruptFileDownloaded(uf.getFileName());								
						try{
							if(downloadedFile.exists())
								downloadedFile.delete();								
						}catch(Throwable e){							
							throw e;
						}
						return null;
					}
				}
				catch(ConnectException ce)
				{
					notifyNewStatus("An error occurred trying to connect to the FTP server." + ce);	
					broadcastNewStatus("An error occurred trying to connect to the FTP server." + ce);					
					throw ce;
				}catch(UnknownHostException uhe)
				{
					notifyNewStatus("An error occurred trying to connect to the FTP server." + uhe);	
					broadcastNewStatus("An error occurred trying to connect to the FTP server." + uhe);					
					throw uhe;
				}catch(SocketTimeoutException ste)
				{
					notifyNewStatus("An error occurred trying to connect to the FTP server." + ste);	
					broadcastNewStatus("An error occurred trying to connect to the FTP server." + ste);					
					throw ste;
				}catch(SocketException se)
				{
					notifyNewStatus("An error occurred trying to connect to the FTP server." + se);	
					broadcastNewStatus("An error occurred trying to connect to the FTP server." + se);					
					throw se;
				}catch (FileNotFoundException fnfe){
					fileNotFound = true;
					notifyNewStatus("Could not find  file " + uf.getFileName() + " on " + urls[i] + ". " + fnfe);
					broadcastNewStatus("Could not find  file " + uf.getFileName() + " on " + urls[i] + ". " + fnfe);									
				}catch (IOException ioe){
					String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
					File downloadDir = new File (dir);
					// An I/O error counts as a full disk only when 1 GiB or less is usable.
					// Otherwise the error is dropped silently and the next URL is tried.
					if (downloadDir.getUsableSpace() <= RESERVED_DISK_SIZE){
						throw new DiskFullException(ioe.getLocalizedMessage());
				    }
				}
				catch(Exception e)
				{
					notifyNewStatus("Could not download  file " + uf.getFileName() + " from " + urls[i] + ". " + e);	
					broadcastNewStatus("Could not download  file " + uf.getFileName() + " from " + urls[i] + ". " + e);
				}
			}
			
			// If any URL reported the file missing and none succeeded, this ends as a missing file
			// with a null result rather than an exception.
			if(fileNotFound){
				notifyMissingFile(uf.getFileName());
				broadcastMissingFile(uf.getFileName());
				return null;
			}
			
			throw new Exception("Could not download " + uf.getFileName() + " from any FTP site.");
		}
		
		private File doFTP(String fileName, String ftpURL) throws 
		FileNotFoundException, 
		MalformedURLException, 
		IOException
		{	
							
			// Thread.interrupted() also clears the flag. An interrupt raised before the transfer
			// starts makes this return null without touching any file.
			boolean isThreadinterrupted = Thread.interrupted();
			if (isThreadinterrupted) {			
				return null;
			}
			BufferedInputStream in = null;
			FileOutputStream outStream = null;
			File newFile = null;		

			try
			{					
				String dir = properties.getProperty(DOWNLOAD_DIRECTORY_KEY);
	
				newFile = new File(dir + System.getProperty("file.separator") + fileName);
				if (!isInDirectory(newFile, dir)) {
					throw new IOException("Invalid file name: " + fileName);
				}
	
				// now attempt to download the file!
				URL url = new URL(ftpURL + fileName);
	
				// proxy settings from the preferences
				String proxyHostStr = DownloadUpdates.this.properties.getProperty(PROXY_HOST_KEY);
				String proxyPortStr = DownloadUpdates.this.properties.getProperty(PROXY_PORT_KEY);
				String proxyUsernameStr = DownloadUpdates.this.properties.getProperty(PROXY_USERNAME_KEY);
				String proxyPasswordStr = DownloadUpdates.this.properties.getProperty(PROXY_PASSWORD_KEY);
	
				// URL will open either a direct connection or one through a proxy
				URLConnection inConn = null;
				// A proxy is used only when both host and port are non-empty. Credentials are
				// installed only when both username and password are non-empty.
				if (proxyHostStr != null && proxyHostStr.isEmpty() == false && proxyPortStr != null && proxyPortStr.isEmpty() == false)
				{
					if (proxyUsernameStr != null && proxyUsernameStr.isEmpty() == false && proxyPasswordStr != null && proxyPasswordStr.isEmpty() == false)
					{
						// Authenticator.setDefault is JVM-wide, so these credentials also apply to
						// any other connection in the process that asks for authentication.
						Authenticator.setDefault(new Authenticator() {
							@Override
							public PasswordAuthentication getPasswordAuthentication () {
								return new PasswordAuthentication(proxyUsernameStr, proxyPasswordStr.toCharArray() );
							}
						});
					}
	
					// Only the exact text "SOCKS" selects a SOCKS proxy; any other value gives an
					// HTTP proxy.
					boolean isSocksType = DownloadUpdates.this.properties.getProperty(PROXY_TYPE_KEY).equals(Proxy.Type.SOCKS.name());
					
					SocketAddress sa = new InetSocketAddress(proxyHostStr, Integer.parseInt(proxyPortStr));
					Proxy prox = new Proxy((isSocksType ? Proxy.Type.SOCKS : Proxy.Type.HTTP) , sa);
					inConn = url.openConnection(prox);  
				}
				else
				{
					inConn = url.openConnection();	
				}
	
				// Connect and read both time out after 30 seconds. A timeout surfaces as
				// SocketTimeoutException and stops the URL loop of the caller.
				inConn.setConnectTimeout(30 * 1000);
				inConn.setReadTimeout(30 * 1000);
				inConn.setDefaultUseCaches(false);
	
				in = new BufferedInputStream(inConn.getInputStream());
				outStream = new FileOutputStream(newFile);
	
				byte[] buffer = new byte[UPGRADE_BUFFER_SIZE];
	
				int readCount;
	
				while ((readCount = in.read(buffer)) != -1)
				{
					// The check comes after a read but before the write, so the chunk just read is
					// dropped. The partial file is deleted below and null is returned.
					isThreadinterrupted = Thread.interrupted();			
					if (isThreadinterrupted){
						break;
					}
					
					outStream.write(buffer, 0, readCount);			
					notifyByteDownloaded(bytesOfAllFiles, bytesReadSoFar.addAndGet(readCount));				
				}			
			}
			finally	
			{
				if (in != null)
				{
					in.close();
				}
				
				if (outStream != null)
				{
					outStream.flush();
					outStream.close();
				}
			}
					
			if(isThreadinterrupted){
				try {
					if (newFile.exists()) {
						newFile.delete();
					}
				} finally{
					newFile = null;
				}
			}
			
			return newFile;
		}//doFTP

		private void notifyNewStatus(String status)
		{
			if (dpListener != null) dpListener.newStatus(status);
		}

		private void notifyNewException(Exception exception)
		{
			if (dpListener != null) dpListener.newException(exception);
		}

		private void notifyByteDownloaded(long bytesOfAllFiles, long bytesReadSoFar)
		{
			if (dpListener != null) dpListener.byteDownloaded(bytesOfAllFiles, bytesReadSoFar);
		}

		private void notifyDownloadStarted(long downloadSizeMBytes)
		{
			if (dpListener != null) dpListener.downloadStarted(downloadSizeMBytes);
		}

		private void notifyDownloadStopped()
		{
			if (dpListener != null) dpListener.downloadStopped();
		}

		private void notifyDownloadCompleted()
		{
			if (dpListener != null) dpListener.downloadCompleted();
		}

		private void notifyCorruptFileDownloaded(String fileName)
		{
			if (dpListener != null) dpListener.corruptFileDownloaded(fileName);
		}

		private void notifyMissingFile(String fileName)
		{
			if (dpListener != null) dpListener.missingFile(fileName);
		}
	}

	public static Properties getFtpServerProperties() throws Exception{
		String propsClazz = System.getProperty(DownloadUpdates.UPGRADE_PROPERTIES_PROVIDER);
		if (propsClazz == null)
		{
			// Configuration problems are thrown as Error, so callers that catch only Exception
			// don't handle them.
			throw new Error("System not configured properly. You must set the '" + DownloadUpdates.UPGRADE_PROPERTIES_PROVIDER + "' system property");
		}

		Class<?> clazz = Class.forName(propsClazz);
		Method method;
		try
		{
			// The provider method must be public, static and take no arguments, because it is
			// invoked with a null target.
			method = clazz.getMethod(GET_UPGRADE_PROPERTIES_PROVIDER_METHOD_NAME);
		}
		catch (NoSuchMethodException nsme)
		{
			throw new Error("System not configured properly. The class providing download preferences must contain the method '" +
					GET_UPGRADE_PROPERTIES_PROVIDER_METHOD_NAME + "'");
		}

		return (Properties)method.invoke(null);
	}
	
	public static class HardwareVersionPair extends Pair<String, String>
	{
		public HardwareVersionPair() { }

		public HardwareVersionPair(String hdwr, String version)
		{
			super(hdwr, version);
		}

		public String getHardware()
		{
			return getFirst();
		}
		
		public String getVersion()
		{
			return getSecond();
		}
	}

	public static class PlatformNotFoundException extends IllegalStateException
	{
		private final String model;

		public PlatformNotFoundException(String msg, String model)
		{
			super(msg);
			// The model is required, so getModel never returns null.
			if (model == null) throw new IllegalArgumentException("The model cannot be null");
			this.model = model;
		}

		public String getModel()
		{
			return model;
		}
	}
	
	public static class DependentProcessDownloadFileException extends Exception{		
		public DependentProcessDownloadFileException(String fileName) {
			super(fileName + " was not successfully downloaded by other download process.");		
		}
	}
	
	public static class DiskFullException extends Exception{		
		public DiskFullException(String msg) {
			super(msg);		
		}
	}
}
