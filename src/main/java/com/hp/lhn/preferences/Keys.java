/*
 * Names the keys in upgrade.properties for the download directory, upgrade server address, thread
 * count and proxy settings; UpgradePreferences loads that file.
 */
package com.hp.lhn.preferences;

/**
 * The names of the download preferences.
 */
public interface Keys {
	String DOWNLOAD_DIRECTORY_KEY = "downloadDirectory";
	String UPGRADE_URL_KEY = "upgradeUrl";
	String NUMBER_DOWNLOAD_THREADS_KEY = "numberDownloadThreads";
	String PROXY_HOST_KEY = "proxyHost";
	String PROXY_PORT_KEY = "proxyPort";
	String PROXY_USERNAME_KEY = "proxyUsername";
	String PROXY_PASSWORD_KEY = "proxyPassword";
	String PROXY_TYPE_KEY = "proxyType";
}
