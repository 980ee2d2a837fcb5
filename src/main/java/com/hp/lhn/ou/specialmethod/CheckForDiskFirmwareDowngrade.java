/*
 * Returns true when any disk with a listed model number carries firmware that sorts above the
 * patch firmware in plain string order, meaning the patch would be older; empty or missing inputs
 * give false.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.List;

public class CheckForDiskFirmwareDowngrade extends SpecialMethod {

	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchFirm = getFirmware();
		List<String> modelNames = getModelNames();
		if(null == patchFirm || null == modelNames || modelNames.size() <= 0) {
			return false;
		}
		
		List<Nsm.Disk> diskFirmwares = nsm.getDisks();
		if(diskFirmwares == null || diskFirmwares.size() <= 0) {
			return false;
		}
		
		for(Nsm.Disk firm : diskFirmwares) {
			// A negative result means the patch string comes first, as with patch "A9" and disk
			// "B2".
			if(patchFirm.compareTo(firm.getFirmwareVersion()) < 0 &&
				modelNames.contains(firm.getModelNumber())) {
				return true;
			}
		}
		
		return false;
	}

}
