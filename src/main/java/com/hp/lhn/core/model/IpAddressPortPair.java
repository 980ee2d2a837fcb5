package com.hp.lhn.core.model;

/**
 * A node's IPv4 address, packed in an int with the first byte highest, and a port.
 */
public class IpAddressPortPair {
	private final int address;
	private final short port;

	public IpAddressPortPair(int address, short port) {
		this.address = address;
		this.port = port;
	}

	/**
	 * @return the address as dotted text, such as 127.0.0.2.
	 */
	public String getIpAddress() {
		return (address >>> 24) + "." + ((address >>> 16) & 0xff) + "." + ((address >>> 8) & 0xff) + "." + (address & 0xff);
	}

	public short getPort() {
		return port;
	}
}
