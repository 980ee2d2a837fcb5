package com.hp.lhn.hydra.request;

import com.hp.lhn.hydra.HydraAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the hydra library (see HydraAdapter): sends a package's payload to the node logged in to, which
 * installs it: an upgrade's version becomes the node's version, a patch joins its applied patches.
 */
public class InstallPackageRequest {
	public static final String UPGRADE = "upgrade";
	public static final String PATCH = "patch";

	private final HydraAdapter ha;
	private final String type;
	private final String version;
	private final File payload;
	private String result;

	public InstallPackageRequest(HydraAdapter ha, String type, String version, File payload) {
		this.ha = ha;
		this.type = type;
		this.version = version;
		this.payload = payload;
	}

	public void invocationRequest() throws IOException {
		String content = Base64.getEncoder().encodeToString(Files.readAllBytes(payload.toPath()));
		result = ha.invoke("INSTALL", type, version, payload.getName(), content);
	}

	public Object getResult() {
		return result;
	}
}
