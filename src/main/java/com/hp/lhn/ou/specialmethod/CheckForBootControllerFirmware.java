/*
 * Returns true when the patch firmware is newer than the boot controller firmware on the box. It
 * uses the dotted numeric VersionComparator and falls back to plain string order if either value
 * is not dotted numeric.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

public class CheckForBootControllerFirmware extends SpecialMethod {

	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchFirm = getFirmware();
		if (null == patchFirm) {
			return false;
		}
		
		Nsm.BootController fw = nsm.getBootController();
		if(fw == null) { 
			return false; 
		}
		
		try {
			// With patch "2.10" and box "2.9", 10 is compared with 9, the result is 1 and the
			// method returns true.
			int result = new VersionComparator().compare(patchFirm, fw.getBootControllerFirmware());
			if (result > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			cmcCommFile.writeThrowable(ex);
			if (patchFirm.compareTo(fw.getBootControllerFirmware()) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

}
