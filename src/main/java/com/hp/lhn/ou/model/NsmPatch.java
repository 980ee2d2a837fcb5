package com.hp.lhn.ou.model;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.ou.specialmethod.SpecialMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * A Patch of the manifest, named by its version, for the nodes of its platforms whose version is SANIQ_Version
 * (or within SANIQ_Version to SANIQ_Version_Expire) and, when it has special methods, for which they all hold.
 */
public class NsmPatch {
	public enum Category { Urgent, Recommended, Optional, All }

	private String version;
	private String description;
	private Category category;
	/**
	 * When true, Platform matches only the SANIQ_Version itself and ignores the expire version.
	 */
	private boolean exactSaniqVersion;
	private Version saniqVersion;
	private Version saniqExpirationVersion;
	private final List<Platform> platforms = new ArrayList<Platform>();
	private final Payload payload = new Payload();
	private String releaseDate;
	private boolean canApply;
	private boolean supportOnly;
	private SpecialMethod specialMethod;
	private final List<SpecialMethod> specialMethods = new ArrayList<SpecialMethod>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public boolean isExactSaniqVersion() {
		return exactSaniqVersion;
	}

	public void setExactSaniqVersion(boolean exactSaniqVersion) {
		this.exactSaniqVersion = exactSaniqVersion;
	}

	public Version getSaniqVesion() {
		return saniqVersion;
	}

	public void setSaniqVesion(Version saniqVersion) {
		this.saniqVersion = saniqVersion;
	}

	public Version getSaniqExpirationVersion() {
		return saniqExpirationVersion;
	}

	public void setSaniqExpirationVersion(Version saniqExpirationVersion) {
		this.saniqExpirationVersion = saniqExpirationVersion;
	}

	/**
	 * Links both ways, so Platform.getPatchesForVersion can find this patch; adding the same
	 * platform twice records it twice on both sides.
	 */
	public void addPlatform(Platform platform) {
		platforms.add(platform);
		platform.addPatch(this);
	}

	public Payload getPayload() {
		return payload;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public void setCanApply(boolean canApply) {
		this.canApply = canApply;
	}

	public void setSupportOnly(boolean supportOnly) {
		this.supportOnly = supportOnly;
	}

	/**
	 * @return the method of the patch's SpecialMethodCall element, null when it has none.
	 */
	public SpecialMethod getSpecialMethod() {
		return specialMethod;
	}

	/**
	 * The method also joins the list that evaluteSpecialMethodCalls checks, so setting a second
	 * method adds it rather than replacing the first.
	 */
	public void setSpecialMethod(SpecialMethod specialMethod) {
		this.specialMethod = specialMethod;
		addSpecialMethod(specialMethod);
	}

	public void addSpecialMethod(SpecialMethod specialMethod) {
		specialMethods.add(specialMethod);
	}

	/**
	 * True once any special method has been set or added.
	 */
	public boolean hasSpecialMethodCalls() {
		return !specialMethods.isEmpty();
	}

	/**
	 * @return true only when every special method of the patch holds for the node.
	 */
	public boolean evaluteSpecialMethodCalls(Nsm nsm) {
		// Stops at the first method that fails, so later methods are not invoked; a patch with no
		// methods gives true.
		for (SpecialMethod method : specialMethods) {
			if (!method.invokeTest(nsm)) {
				return false;
			}
		}
		return true;
	}
}
