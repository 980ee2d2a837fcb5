package com.hp.lhn.ou.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An Upgrade of the manifest: a software release for the node models (or the client) of its platforms, applicable
 * from MinUpgradeFrom to MaxUpgradeFrom.
 */
public class SaniqUpgrade {
	private Version version;
	private String description;
	private final List<NsmPatch> prerequisitePatches = new ArrayList<NsmPatch>();
	private int numStages;
	private final List<Platform> platforms = new ArrayList<Platform>();
	/**
	 * Starts empty rather than null, so getOS gives null only after setOS(null).
	 */
	private String os = "";
	private final Payload payload = new Payload();
	private Version minimumVersion;
	private Version maximumVersion;
	private String releaseDate;

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<NsmPatch> getPrerequisutePatches() {
		return prerequisitePatches;
	}

	public void addPrerequisitePatch(NsmPatch patch) {
		prerequisitePatches.add(patch);
	}

	public void setNumStages(int numStages) {
		this.numStages = numStages;
	}

	/**
	 * Links both ways, so Platform.getUpgradesForVersion can find this upgrade; adding the same
	 * platform twice records it twice.
	 */
	public void addPlatform(Platform platform) {
		platforms.add(platform);
		platform.addUpgrade(this);
	}

	/**
	 * @return the OS the upgrade runs on, empty when the manifest names none.
	 */
	public String getOS() {
		return os;
	}

	public void setOS(String os) {
		this.os = os;
	}

	public Payload getPayload() {
		return payload;
	}

	public Version getMinimumVersion() {
		return minimumVersion;
	}

	/**
	 * Null is allowed here and is stored as given.
	 */
	public void setMinimumVersion(Version minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	public Version getMaximumVersion() {
		return maximumVersion;
	}

	/**
	 * A null maximum is allowed; Platform.getUpgradesForVersion treats it as no upper limit.
	 */
	public void setMaximumVersion(Version maximumVersion) {
		this.maximumVersion = maximumVersion;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
}
