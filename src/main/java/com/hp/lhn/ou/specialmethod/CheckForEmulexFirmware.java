/*
 * Returns true when the patch firmware is newer than the firmware of at least one NIC selected by
 * getEmulexNics, stopping at the first such NIC; NICs at or above the patch are skipped.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.List;

public class CheckForEmulexFirmware extends SpecialMethod {

	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchFirm = getFirmware();
		if(null == patchFirm) {
			return false;
		}
		
		List<Nsm.Nic> nics = nsm.getNics();
		List<Nsm.Nic> emulexNics = getEmulexNics(nics);
		
		if(emulexNics != null && emulexNics.size() > 0){
			for(Nsm.Nic nic : emulexNics){
				try {
					// Patch "11.1.2" against NIC "11.1" has an equal prefix and more parts, so the
					// result is 1 and the method returns true.
					int result = new VersionComparator().compare(patchFirm, nic.getFirmwareVersion());
					if (result <= 0) {
						continue;
					} else {
						return true;
					}
					
				} catch (Exception e) {
					// A malformed version affects only this NIC: it is logged, compared as plain
					// strings, and the loop goes on.
					e.printStackTrace();
					cmcCommFile.writeThrowable(e);
					if (patchFirm.compareTo(nic.getFirmwareVersion()) > 0) {
						return true;
					} else {
						continue;
					}
				}
			}//end of for nic list
		}
		
		return false;
	}

}
