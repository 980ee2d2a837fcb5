/*
 * Decides whether a patch applies to the box's iLO by checking the type first and the firmware
 * second. A patch type that sorts above the box type, ignoring case, applies whatever the firmware
 * is. A matching type applies only if the patch firmware is newer, and a lower type never applies.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

public class CheckForILOFirmware extends SpecialMethod {

	/**
	 * Stays null until setILOType is called, and invokeTest returns false while it is null.
	 */
	private String iloType = null;
	
	public void setILOType(String iloType) {
		if (iloType == null) {
			throw new IllegalArgumentException("The iLO type cannot be null");
		}
		
		this.iloType = iloType;
	}
	
	public String getILOType() {
		return this.iloType;
	}
	
	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchILOTtype = getILOType();
		String patchFirm = getFirmware();
		if (null == patchILOTtype || null == patchFirm) {
			return false;
		}
		
		Nsm.ILO ilo = nsm.getILO();
		if (ilo == null || ilo.getILOType() == null || ilo.getFirmwareVersion() == null) {
			return false;
		}
				
		// Patch type "B" against box type "a" gives a positive result and returns true without
		// looking at firmware.
		int compResult = patchILOTtype.compareToIgnoreCase(ilo.getILOType());
		if(compResult > 0) { return true; }
		
		try {
			if(compResult == 0) {
				// Reached only with equal types, and a malformed version drops to the string
				// comparison in the catch.
				int result=new VersionComparator().compare(patchFirm, ilo.getFirmwareVersion());
				if (result <= 0) {
					return false;
				} else {
					return true;
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			cmcCommFile.writeThrowable(ex);
			if (patchFirm.compareTo(ilo.getFirmwareVersion()) > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		// Reached when the patch type sorts below the box type.
		return false;
	}
}
