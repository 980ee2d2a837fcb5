package com.hp.lhn.ou;

import com.hp.lhn.core.model.IpAddressPortPair;
import com.hp.lhn.core.model.Nsm;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Upgrade for a set of available systems given by their IP addresses.
 */
public class AvailableSystemsUpgrade extends NsmCollectionUpgrade {
	

	/**
	 * Builds a List of Nsms from the list of Strings that are IP addresses. 
	 * @param ipAddresses are the list of available Nsms.
	 * @return a List<Nsm> built by converting the ip addresses to a 32-bit integers.
	 * @throws IllegalArgumentException if the ip addresses are null;
	 */
	public static List<Nsm> getNsms(final List<String> ipAddresses) {
		if (ipAddresses == null) {
			throw new IllegalArgumentException("Cannot build the nsms from a null ip address list");
		}
		final List<Nsm> nsms = new ArrayList<Nsm>();
		for (final String ipAddress : ipAddresses) {
			final Nsm nsm = new Nsm();
			// The port is always 0 because only the address is known from the input string.
			nsm.setIpAddressPortPair(new IpAddressPortPair(convertIpAddressToInt(ipAddress), (short) 0));
			System.out.println("Got an nsm --> ip address = " + nsm.getIpAddress()+ " port = " + nsm.getPort());
			nsms.add(nsm);
		}
		return nsms;
	}

	
	@Override
	public void doUpgrade() throws Exception {
		final List<Nsm> nsms = new ArrayList<Nsm>();
		for (final NsmUpgrade nsmUpgrade : nsmUpgrades) {
			nsms.add(nsmUpgrade.getNsm());
		}
		installSets(new UpgradeSetComposer(nsms).compose(UpgradeBundle.createBundles(process, nsms)));
	}

	/**
	 * Converts an IP address in the form of "xxx.xxx.xxx.xxx" to an integer.
	 * @param ipAddress is the dotted IP address.
	 * @return the address as an integer.
	 */
	private static int convertIpAddressToInt(final String ipAddress) {
		assert ipAddress != null;
		
		int addressAsInt = 0;
		StringTokenizer st = new StringTokenizer(ipAddress, ".");
		int numTokens = st.countTokens();
		for(int token = 0; token < numTokens; token++){
			String asStr = st.nextToken();
			int value = Integer.parseInt(asStr);
			addressAsInt = (addressAsInt << 8) + value;
		}
		return addressAsInt;
	}
}
