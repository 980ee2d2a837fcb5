/*
 * Holds one client package of the manifest, which UpgradesManifest picks by the major and minor
 * release of its database version and then by type.
 */
package com.hp.lhn.ou.model;

/**
 * A NonNSM package of the manifest: client software made for the groups of its Global_DB_Version.
 */
public class ClientComponent {
	public enum ClientComponentType { VSS, CLIQ, DSM }

	private Version version;
	private String description;
	private ClientComponentType clientComponentType;
	private final Payload payload = new Payload();
	/**
	 * Must be set before the manifest is looked up by version, because that lookup reads its major
	 * and minor release directly; a value of 10.5.00.0100 matches any query version 10.5.x.
	 */
	private Version dbVersion;
	private boolean afterUpgrade;

	public void setVersion(Version version) {
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ClientComponentType getClientComponentType() {
		return clientComponentType;
	}

	public void setClientComponentType(ClientComponentType clientComponentType) {
		this.clientComponentType = clientComponentType;
	}

	public Payload getPayload() {
		return payload;
	}

	public Version getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(Version dbVersion) {
		this.dbVersion = dbVersion;
	}

	public void setAfterUpgrade(boolean afterUpgrade) {
		this.afterUpgrade = afterUpgrade;
	}
}
