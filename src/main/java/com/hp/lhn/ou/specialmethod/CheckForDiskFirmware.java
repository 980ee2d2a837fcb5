/*
 * Returns true as soon as any disk whose model number is in the configured model name list has
 * firmware that sorts below the patch firmware in plain string order; missing firmware, model
 * names or disks give false.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.List;

public class CheckForDiskFirmware extends SpecialMethod {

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
			// The comparison is lexical, so with patch "B2" and disk "A9" the result is positive.
			if(patchFirm.compareTo(firm.getFirmwareVersion()) > 0 &&
				modelNames.contains(firm.getModelNumber())) {
				return true;
			}
		}
		
		return false;
	}

}
