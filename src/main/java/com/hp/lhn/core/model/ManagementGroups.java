package com.hp.lhn.core.model;

import com.hp.lhn.hydra.HydraAdapter;
import com.hp.lhn.hydra.request.MgContainedNsmLogin;
import com.hp.lhn.hydra.request.MgMembersRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Finds the management groups through their manager nodes.
 */
public class ManagementGroups {
	/**
	 * A single shared instance; the class keeps no state between calls.
	 */
	private static final ManagementGroups instance = new ManagementGroups();

	public static ManagementGroups get() {
		return instance;
	}

	/**
	 * Logs in to the manager node at the address over hydra and builds its management group from the members the
	 * node reports. Each node of the group keeps the credentials for its own login.
	 *
	 * @throws IOException when the node doesn't answer or refuses the login.
	 */
	public ManagementGroup loginAndGetManagementGroup(String ipAddress, String userName, String password) throws IOException {
		// Each call opens its own connection, which the finally block closes even when the login
		// or the members request throws.
		HydraAdapter ha = new HydraAdapter(new InetSocketAddress(ipAddress, 13838));
		try {
			Properties credentials = new Properties();
			credentials.put("userName", userName);
			credentials.put("password", password);
			// The members request runs on the connection this login opened, so the login goes
			// first.
			new MgContainedNsmLogin(ha, credentials).invocationRequest();

			MgMembersRequest membersRequest = new MgMembersRequest(ha);
			membersRequest.invocationRequest();

			List<Nsm> nsms = new ArrayList<Nsm>();
			Map<String, List<String>> clusterMembers = new LinkedHashMap<String, List<String>>();
			List<Manager> managers = new ArrayList<Manager>();
			for (Properties member : membersRequest.getResult()) {
				Nsm nsm = new Nsm();
				// getByName also resolves host names; a missing ipAddress property passes null,
				// which gives the loopback address.
				byte[] address = InetAddress.getByName(member.getProperty("ipAddress")).getAddress();
				// The address bytes are read big-endian, first byte highest, as IpAddressPortPair
				// expects; the port is left 0.
				nsm.setIpAddressPortPair(new IpAddressPortPair(ByteBuffer.wrap(address).getInt(), (short) 0));
				nsm.setSerialNumber(member.getProperty("serialNumber"));
				nsm.setHostName(member.getProperty("hostName"));
				nsm.setManagerState(member.getProperty("managerState"));
				nsm.setUserName(userName);
				nsm.setPassword(password);
				nsms.add(nsm);
				// Nodes are grouped by their cluster property in the order the clusters first
				// appear; a node with no cluster property falls under a null cluster name.
				clusterMembers.computeIfAbsent(member.getProperty("cluster"), name -> new ArrayList<String>()).add(nsm.getSerialNumber());
				// Only a managerState of exactly "Manager", with that case, makes the node a
				// manager.
				if ("Manager".equals(nsm.getManagerState())) {
					managers.add(new Manager(nsm.getSerialNumber()));
				}
			}

			List<Cluster> clusters = new ArrayList<Cluster>();
			for (Map.Entry<String, List<String>> entry : clusterMembers.entrySet()) {
				clusters.add(new Cluster(entry.getKey(), entry.getValue()));
			}
			return new ManagementGroup(nsms, clusters, managers);
		} finally {
			ha.close();
		}
	}
}
