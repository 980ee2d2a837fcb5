package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.util.CmcCommFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This class is extended by CheckFor... classes to compare the firmware or 
 * other versions that may be tracked by the nsm data to the version/firmware 
 * set on the test.
 */
public class SpecialMethod {
	/**
	 * Null until set; every check returns false while it is null.
	 */
	private String firmware = null;
	
	private List<String> modelNames=null;
	
	/**
	 * Shared log sink that subclasses write caught comparison errors to before using their string
	 * fallback.
	 */
	CmcCommFile cmcCommFile = CmcCommFile.get();
	
	public SpecialMethod() {
		this.firmware = null;
		this.modelNames = null;
	}
	
	public String getFirmware() {
		return firmware;
	}
	
	public void setFirmware(String firmware) {
		// Blank values are rejected here, so a non-null firmware always has visible characters.
		if (firmware == null || firmware.trim().length() == 0) {
			throw new IllegalArgumentException("The firmware cannot be null or empty");
		}
		
		this.firmware = firmware;
	}
	
	public List<String> getModelNames() {
		return modelNames;
	}
	
	public void addModelName(String name) {
		if(name  == null || name.trim().length() == 0 ) {
			throw new IllegalArgumentException("The model name cannot be null or empty");
		}
		
		// The list is created lazily, so getModelNames stays null until a name is added or a list
		// is set.
		if(modelNames == null) {
			modelNames = new ArrayList<String>();
		}
		
		modelNames.add(name);
	}
	
	public void setModelNames(List<String> modelNames) {
		if(modelNames == null) {
			throw new IllegalArgumentException("The modelNames cannot be null");
		}
		
		// The given list is kept, not copied, so later changes by the caller show up here.
		this.modelNames = modelNames;
	}
	
	/**
	 * Base behaviour never matches; subclasses override it with their own check.
	 */
	public boolean invokeTest(Nsm nsm) {
		return false;
	}
	
	/**
	 * Compare two version strings. Examples of valid version strings are 1.20.2.3 
	 * or 2.10.3.2.1. Version strings must be at least two numbers of length 1 or 
	 * greater, separated by dots.
	 */
	protected class VersionComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			// At least one dot is required, so a bare "5" throws; leading zeros are allowed, as
			// "01.2" equals "1.2".
			String regexPattern = "\\d+(\\.\\d+)+";
			if (!(o1.matches(regexPattern) && o2.matches(regexPattern))) {
				throw new IllegalArgumentException("Invalid arguments.");
			}
			
			String[] str1 = o1.split("\\.");
			String[] str2 = o2.split("\\.");
			
			for (int i = 0; i < str1.length && i < str2.length; i++) {
				// Each part must fit an int; a longer digit run makes parseInt throw.
				int result = Integer.compare(Integer.parseInt(str1[i]), Integer.parseInt(str2[i]));
				if (result != 0) {
					return result;
				}
			}
			
			// With an equal common prefix the longer version is newer, so 1.2.0 sorts after 1.2.
			if (str1.length == str2.length)	{
				return 0;
			} else if (str1.length > str2.length) {
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * This method matches eth, nicslot and bladeboard instances with be2net drivers
	 * and returns the list of those nics
	 * @param nsmNics list of NICs from the nsm data
	 * @return the matching NICs, empty if none match
	 */
	protected List<Nsm.Nic> getEmulexNics(List<Nsm.Nic> nsmNics){

		List<Nsm.Nic> emulexNics = new ArrayList<Nsm.Nic>();

		if(nsmNics != null && nsmNics.size() > 0){
			for(Nsm.Nic nic : nsmNics){
				String interfaceName = nic.getInterfaceName();
				// The interface name and driver name must both be non-null, as they are read
				// without a check.
				if((interfaceName.contains("eth") ||  interfaceName.contains("nicslot") || 
						interfaceName.contains("bladeboard")) && 
						nic.getDriverName().contains("be2net")){
					
					emulexNics.add(nic);	

				}				
			}
		}
		return emulexNics;
	}

}
