/*
 * Returns true as soon as any firmware version listed in the Nsm is older than the patch firmware.
 * Dotted numeric comparison is used, and a version that is not dotted numeric is compared in plain
 * string order after the exception is logged.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.List;

public class CheckForFirmware extends SpecialMethod {

	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchFirm = getFirmware();
		if (null == patchFirm) {
			return false;
		}
		
		List<String> firmwareList = nsm.getFirmwareVersions();
		if(null == firmwareList || firmwareList.size() <= 0) {
			return false;
		} 
		
		for(String firm : firmwareList) {
			try {
				// Patch "2.50" against box "2.6" compares 50 with 6 and returns true, although
				// plain string order would put "2.50" first.
				int result = new VersionComparator().compare(patchFirm, firm);
				if (result <= 0) {
					continue;
				} else {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				cmcCommFile.writeThrowable(ex);
				if (patchFirm.compareTo(firm) > 0) {
					return true;
				} else {
					continue;
				}
			}
		}
		
		return false;
	}
}
