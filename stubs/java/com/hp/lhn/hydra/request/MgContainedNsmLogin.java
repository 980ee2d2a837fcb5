package com.hp.lhn.hydra.request;

import com.hp.lhn.hydra.HydraAdapter;

import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the hydra library (see HydraAdapter): logs in to the node with the userName and password
 * properties; the node refuses wrong credentials.
 */
public class MgContainedNsmLogin {
	private final HydraAdapter ha;
	private final Properties credentials;
	private String result;

	public MgContainedNsmLogin(HydraAdapter ha, Properties credentials) {
		this.ha = ha;
		this.credentials = credentials;
	}

	public void invocationRequest() throws IOException {
		result = ha.invoke("LOGIN", credentials.getProperty("userName"), credentials.getProperty("password"));
	}

	public Object getResult() {
		return result;
	}
}
