/*
 * Holds one management group as ManagementGroups builds it from a manager node's member list: its
 * nodes, its clusters naming their members by serial number, and a manager for each node in
 * Manager state.
 */
package com.hp.lhn.core.model;

import java.util.List;

/**
 * A management group: its nodes, its clusters and its managers.
 */
public class ManagementGroup {
	private final List<Nsm> nsms;
	private final List<Cluster> clusters;
	private final List<Manager> managers;

	public ManagementGroup(List<Nsm> nsms, List<Cluster> clusters, List<Manager> managers) {
		this.nsms = nsms;
		this.clusters = clusters;
		this.managers = managers;
	}

	public List<Nsm> getNsms() {
		return nsms;
	}

	public List<Cluster> getClusters() {
		return clusters;
	}

	public List<Manager> getManagers() {
		return managers;
	}
}
