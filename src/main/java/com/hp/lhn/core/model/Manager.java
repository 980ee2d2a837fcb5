package com.hp.lhn.core.model;

/**
 * A manager of a management group, known by the serial number of the node it runs on.
 */
public class Manager {
	private final String serialId;

	/**
	 * Holds only the serial number, which matches the serialNumber of the node the manager runs
	 * on.
	 */
	public Manager(String serialId) {
		this.serialId = serialId;
	}

	public String getSerialId() {
		return serialId;
	}
}
