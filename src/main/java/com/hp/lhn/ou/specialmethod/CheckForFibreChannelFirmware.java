/*
 * Returns true when the patch firmware is newer than the fibre channel firmware reported by the
 * Nsm. Versions made of a digit, a dot, two digits, a capital letter and a digit go through the
 * inner comparator, and any other form falls back to plain string comparison after the exception
 * is logged.
 */
package com.hp.lhn.ou.specialmethod;

import com.hp.lhn.core.model.Nsm;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckForFibreChannelFirmware extends SpecialMethod {

	@Override
	public boolean invokeTest(Nsm nsm) {
		String patchFirm = getFirmware();
		if (null == patchFirm) {
			return false;
		}
		
		String firmOnBox = nsm.getFibreChannelFirmware();
		// Empty or "N/A" firmware leaves nothing to compare, so no update is reported.
		if (firmOnBox == null || firmOnBox.isEmpty() || firmOnBox.equals("N/A")){
			return false;
		}
		
		try {
			int result = new FCFirmwareVersionComparator().compare(patchFirm, firmOnBox);
			if (result <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cmcCommFile.writeThrowable(e);
			if (patchFirm.compareTo(firmOnBox) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Orders strings such as "3.10B5" by the numeric prefix first, then the letter, then the
	 * trailing digit.
	 */
	private class FCFirmwareVersionComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			String regexPattern = "\\d{1}\\.\\d{2}[A-Z]\\d{1}";
			// Both inputs must match the whole pattern, and the exception thrown otherwise sends
			// invokeTest to its string fallback.
			if (!(o1.matches(regexPattern) && o2.matches(regexPattern))) {
				throw new IllegalArgumentException("Invalid arguments.");
			}
			
			int result = 0;
			// Splitting on the one capital letter gives two parts, so "3.10B5" becomes "3.10" and
			// "5".
			String[] o1Arr = o1.split("[A-Z]");
			String[] o2Arr = o2.split("[A-Z]");
			
			VersionComparator versionComparator = new VersionComparator();
			// For "3.10" against "3.09", 10 is compared with 9 and a positive result returns
			// before the letter is read.
			result = versionComparator.compare(o1Arr[0], o2Arr[0]);
			if (result != 0) {
				return result;
			}
			
			Pattern pattern = Pattern.compile("([A-Z])");
			Matcher o1Matcher = pattern.matcher(o1);
			Matcher o2Matcher = pattern.matcher(o2);
			if (o1Matcher.find() && o2Matcher.find()) {
				// Equal prefixes are settled by the letter, so "3.10C1" ranks above "3.10B9".
				result = o1Matcher.group(0).compareTo(o2Matcher.group(0));
				if (result != 0) {
					return result;
				}
			}

			result = versionComparator.compare(o1Arr[1], o2Arr[1]);
			return result;
		}
	}
}
