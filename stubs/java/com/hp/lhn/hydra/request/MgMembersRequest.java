package com.hp.lhn.hydra.request;

import com.hp.lhn.hydra.HydraAdapter;

import java.util.Properties;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the members of the management group of the node
 * logged in to, each with its ipAddress, serialNumber, hostName, managerState and cluster.
 */
public class MgMembersRequest extends ListRequest<Properties> {
	private static final String[] KEYS = {"ipAddress", "serialNumber", "hostName", "managerState", "cluster"};

	public MgMembersRequest(HydraAdapter ha) {
		super(ha, "members");
	}

	@Override
	protected Properties parse(String item) {
		String[] fields = item.split(",");
		Properties member = new Properties();
		for (int i = 0; i < KEYS.length; i++) {
			member.setProperty(KEYS[i], fields[i]);
		}
		return member;
	}
}
