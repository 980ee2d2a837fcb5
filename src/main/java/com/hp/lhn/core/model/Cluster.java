package com.hp.lhn.core.model;

import java.util.List;

/**
 * A cluster of a management group, holding the serial numbers of its nodes.
 */
public class Cluster {
	private final String name;
	private final List<String> serialNumbers;

	/**
	 * The list is held as given, not copied, so later changes by the caller show through
	 * getiSerialNumbers.
	 */
	public Cluster(String name, List<String> serialNumbers) {
		this.name = name;
		this.serialNumbers = serialNumbers;
	}

	public String getName() {
		return name;
	}

	public List<String> getiSerialNumbers() {
		return serialNumbers;
	}
}
