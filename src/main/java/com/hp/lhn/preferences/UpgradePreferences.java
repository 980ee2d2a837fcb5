package com.hp.lhn.preferences;

import java.io.InputStream;
import java.util.Properties;

/**
 * Provides the download preferences from upgrade.properties, which ships beside this class. DownloadUpdates calls
 * getPropertiesForPreferences() on the class named by the 'upgradePropertiesProvider' system property.
 */
public class UpgradePreferences implements Keys {

	public static Properties getPropertiesForPreferences() throws Exception {
		Properties props = new Properties();
		// The name resolves against this class's package; if the file is not there
		// getResourceAsStream gives null and load throws NullPointerException.
		try (InputStream in = UpgradePreferences.class.getResourceAsStream("upgrade.properties")) {
			props.load(in);
		}
		return props;
	}
}
