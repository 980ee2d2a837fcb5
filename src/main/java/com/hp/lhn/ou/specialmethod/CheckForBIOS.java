/*
 * Reports whether the patch date set through setFirmware is strictly later than the BIOS date from
 * the Nsm, with both read as MM/dd/yyyy strings; a missing value or a parse failure yields false.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckForBIOS extends SpecialMethod{
	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchBios = getFirmware();
		if(null == patchBios) {
			return false;
		}
		
		String bios = nsm.getBIOS();
		if(null == bios) {
			return false;
		}
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Date biosDate = formatter.parse(bios);
			Date patchBiosDate = formatter.parse(patchBios);
			// Equal dates give false because after is strict.
			return patchBiosDate.after(biosDate);
		} catch (Exception ex) {
			ex.printStackTrace();
			cmcCommFile.writeThrowable(ex);
			return false;
		}
		
	}

}
