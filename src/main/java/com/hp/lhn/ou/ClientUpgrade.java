package com.hp.lhn.ou;

import com.hp.lhn.ou.model.SaniqUpgrade;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * To use this class:
 * <ol>
 * <li>Construct the upgrade object with the current version of the client running on the system</li>
 * <li>get the PackageMetaData platform name is GUI_ONLY</li>
 * <li>If upgrades are available, set the SaniqUpgrade from the list of SaniqUpgrades.</li>
 * <li>Run the upgrade</li>
 * </ol>
 */
public class ClientUpgrade {
	public static final String PLATFORM_NAME = "GUI_ONLY";
	
	private SaniqUpgrade upgrade;
	
	private String version;
	
	private PackageProvider provider;
	
	private InstallerLauncher launcher;
	
	/**
	 * Creates a client upgrade.
	 */
	public ClientUpgrade(final String version) {
		if (version == null) {
			throw new IllegalArgumentException("Cannot construct a client upgrade with a null version");
		}
		this.version = version;
		provider = new PackageProvider();
		launcher = new InstallerLauncherImpl();
	}


	/**
	 * @return true if there are upgrades available for this version, otherwise false.
	 */
	public boolean canBeUpgraded() {
		// Asks the provider for fresh results on every call rather than caching them, so this can
		// change between calls.
		final List<SaniqUpgrade> upgrades = provider.getUpgrades(PLATFORM_NAME, version);
		return !upgrades.isEmpty();
	}
	
	/**
	 * @return the list of SaniqUpgrades
	 */
	public List<SaniqUpgrade> getUpgrades() {
		return provider.getUpgrades(PLATFORM_NAME, version);
	}
	
	/**
	 * Sets the SaniQUpgrade to be used for the software upgrade.
	 * @param upgrade is the SaniQUpgrade to be used for the upgrade.
	 * @throws Exception if the upgrade is null or there is a problem using the PackageProvider to get the payload
	 * file for the upgrade.
	 */
	public void setUpgrade(final SaniqUpgrade upgrade) throws Exception {
		if (upgrade == null) {
			throw new IllegalArgumentException("Cannot set the upgrade to a null SaniqUpgrade");
		}
		this.upgrade = upgrade;
		
		// The payload file is fetched as soon as the upgrade is set, so provider errors appear
		// here before doUpgrade is ever called.
		provider.getPayloadFile(upgrade.getPayload());
	}
	
	public void doUpgrade() throws Exception {
		if (upgrade == null) {
			throw new IllegalStateException("Cannot upgrade the client because the SaniqUpgrade to install was not set");
		}
		// The payload file is requested again here, so the file that gets launched is whatever the
		// provider returns at this moment.
		final File file = provider.getPayloadFile(upgrade.getPayload());
		// The payload is launched directly as a program, so it needs the executable bit; the
		// returned boolean is ignored.
		file.setExecutable(true);
		// Passes the canonical path so the launcher receives an absolute command that does not
		// depend on the working directory.
		launcher.setInstaller(file.getCanonicalPath());
		launcher.start();
	}
	
	public void setPackageProvider(final PackageProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("Cannot set the PackageProvider to a null value");
		}
		this.provider = provider;
	}
	
	public void setInstallerLauncher(InstallerLauncher launcher) {
		if (launcher == null) {
			throw new IllegalArgumentException("Cannot set the InstallerLauncher to a null value");
		}
		this.launcher = launcher;
	}
	
	public static interface InstallerLauncher {
		
		/**
		 * Sets the command to launch the installer that is a fully qualified, i.e. canonical, command.
		 * @param command is the command to launch the installer.
		 */
		void setInstaller(final String command);
		
		/**
		 * Starts the installation of the new client.
		 * @throws IOException if the installer cannot initiate the installation.
		 */
		void start() throws IOException;
		
	}
	
	private class InstallerLauncherImpl implements InstallerLauncher {
		private String command;
		
		public void setInstaller(final String command) {
			this.command = command;
		}
		
		public void start() throws IOException {
			// The path is a single command with no arguments. start() returns as soon as the
			// process is created, without waiting for the installer to finish.
			final ProcessBuilder builder = new ProcessBuilder(command);
			builder.start();
		}
	}
}
