package com.hp.lhn.ou.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of upgrades.xml, as ManifestParser reads it.
 */
public class UpgradesManifest {
	private String fileVersion;
	private final List<String> downloadUrls = new ArrayList<String>();
	/**
	 * Keyed by platform name in manifest order; getPlatformNamedOrCreate keeps one Platform per
	 * name, so every upgrade and patch naming it links to the same object.
	 */
	private final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();
	private final List<SaniqUpgrade> upgrades = new ArrayList<SaniqUpgrade>();
	private final List<NsmPatch> patches = new ArrayList<NsmPatch>();
	private final List<ClientComponent> clientComponents = new ArrayList<ClientComponent>();
	private final List<String> obsoletePackages = new ArrayList<String>();

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public List<String> getDownloadUrls() {
		return downloadUrls;
	}

	public void addDownloadUrl(String url) {
		downloadUrls.add(url);
	}

	/**
	 * @return the platform of that name, null when the manifest has none.
	 */
	public Platform getPlatformNamed(String name) {
		return platforms.get(name);
	}

	public Platform getPlatformNamedOrCreate(String name) {
		return platforms.computeIfAbsent(name, key -> new Platform());
	}

	public List<SaniqUpgrade> getUpgrades() {
		return upgrades;
	}

	public void addSaniqUpgrade(SaniqUpgrade upgrade) {
		upgrades.add(upgrade);
	}

	public List<NsmPatch> getPatches() {
		return patches;
	}

	public void addNsmPatch(NsmPatch patch) {
		patches.add(patch);
	}

	/**
	 * @return the patch whose version is the name, null when there is none.
	 */
	public NsmPatch getPatchNamed(String name) {
		// The first patch of that version wins; the name must not be null, and the match is
		// case-sensitive, so "nsm95-02" does not find "NSM95-02".
		for (NsmPatch patch : patches) {
			if (name.equals(patch.getVersion())) {
				return patch;
			}
		}
		return null;
	}

	public List<ClientComponent> getClientComponents() {
		return clientComponents;
	}

	public void addClientComponent(ClientComponent clientComponent) {
		clientComponents.add(clientComponent);
	}

	/**
	 * @return the components whose Global_DB_Version has the major and minor release of the version.
	 */
	public List<ClientComponent> getClientComponentsForVersion(Version version) {
		List<ClientComponent> result = new ArrayList<ClientComponent>();
		for (ClientComponent component : clientComponents) {
			Version dbVersion = component.getDbVersion();
			// Build numbers are ignored: a component with Global_DB_Version 10.5 matches version
			// 10.5.00.0100.
			if (dbVersion.getMajorRelease() == version.getMajorRelease()
					&& dbVersion.getMinorRelease() == version.getMinorRelease()) {
				result.add(component);
			}
		}
		return result;
	}

	/**
	 * @return the first component of the type for the version, null when there is none.
	 */
	public ClientComponent getClientComponent(ClientComponent.ClientComponentType type, Version version) {
		// Components keep manifest order, so the earliest listed one of the type wins.
		for (ClientComponent component : getClientComponentsForVersion(version)) {
			if (component.getClientComponentType() == type) {
				return component;
			}
		}
		return null;
	}

	public List<String> getObsoletePackages() {
		return obsoletePackages;
	}

	public void addObsoletePackage(String fileName) {
		obsoletePackages.add(fileName);
	}
}
