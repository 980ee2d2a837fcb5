/*
 * Returns true if any NIC picked by getEmulexNics reports a firmware version at or above the patch
 * value. Versions are compared as dotted numbers, and each NIC falls back to string order when
 * either value is not dotted numeric.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.List;

public class CheckForEmulexDriver extends SpecialMethod {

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
					// The box version is the first argument, so box "4.2" against patch "4.2"
					// gives 0 and returns true.
					int result = new VersionComparator().compare(nic.getFirmwareVersion(), patchFirm);
					if (result < 0) {
						continue;
					} else {
						return true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					cmcCommFile.writeThrowable(e);
					// In this string fallback only a strictly greater box version returns true,
					// and an equal one moves to the next NIC.
					if (nic.getFirmwareVersion().compareTo(patchFirm) > 0) {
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
