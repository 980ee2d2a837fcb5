/*
 * Holds what is known of one storage node, filled in step by step rather than at construction.
 * ManagementGroups sets the address, serial number, host name, manager state and login
 * credentials, and other readers add hardware parts and firmware data later. The list fields start
 * empty and are never replaced, so callers fill them through the add methods or through the lists
 * the getters return. Each nested type holds one reading: a RAID status parsed from a hydra
 * answer, a disk, NIC, ILO or boot controller, or a part known only by its description.
 */
package com.hp.lhn.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a storage node (NSM): what the group login and hydra tell of it. The firmware values that the
 * special methods check, and the patches already applied, are set by the caller that reads them.
 */
public class Nsm {
	/**
	 * Null until setIpAddressPortPair is called; the address and port getters then fall back to
	 * null and 0.
	 */
	private IpAddressPortPair ipAddressPortPair;
	private String hostName;
	private String serialNumber;
	private String model;
	private String version;
	/**
	 * ManagementGroups sets the group login's credentials on every node it builds, so each node
	 * can log in on its own.
	 */
	private String userName;
	private String password;
	/**
	 * ManagementGroups compares this with the exact text Manager to decide which nodes become
	 * managers; other values are kept as the node reports them.
	 */
	private String managerState;
	private RaidStatus raidStatus;
	private final List<Disk> disks = new ArrayList<Disk>();
	private final List<Backplane> backplanes = new ArrayList<Backplane>();
	private final List<Fan> fans = new ArrayList<Fan>();
	private final List<Temperature> temperatures = new ArrayList<Temperature>();
	private final List<Voltage> voltages = new ArrayList<Voltage>();
	private final List<Battery> batteries = new ArrayList<Battery>();
	private String bios;
	private String fibreChannelFirmware;
	private final List<Nic> nics = new ArrayList<Nic>();
	private ILO ilo;
	private BootController bootController;
	/**
	 * getFirmwareVersions returns this list itself, so readers fill it by adding to the returned
	 * list.
	 */
	private final List<String> firmwareVersions = new ArrayList<String>();
	/**
	 * Has no add method; callers add to the list that getAppiledPatches returns.
	 */
	private final List<String> appliedPatches = new ArrayList<String>();

	public void setIpAddressPortPair(IpAddressPortPair ipAddressPortPair) {
		this.ipAddressPortPair = ipAddressPortPair;
	}

	/**
	 * Turns the packed address into dotted text; ManagementGroups packs the address bytes first
	 * byte highest, so bytes 10, 0, 1, 5 come back as 10.0.1.5.
	 */
	public String getIpAddress() {
		return ipAddressPortPair == null ? null : ipAddressPortPair.getIpAddress();
	}

	/**
	 * Zero both when no address is set and for nodes built by ManagementGroups, which passes port
	 * 0.
	 */
	public short getPort() {
		return ipAddressPortPair == null ? 0 : ipAddressPortPair.getPort();
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getManagerState() {
		return managerState;
	}

	public void setManagerState(String managerState) {
		this.managerState = managerState;
	}

	public void setRaidStatus(RaidStatus raidStatus) {
		this.raidStatus = raidStatus;
	}

	public List<Disk> getDisks() {
		return disks;
	}

	public void addDisk(Disk disk) {
		disks.add(disk);
	}

	public void addBackplane(Backplane backplane) {
		backplanes.add(backplane);
	}

	public void addFan(Fan fan) {
		fans.add(fan);
	}

	public void addTemperature(Temperature temperature) {
		temperatures.add(temperature);
	}

	public void addVoltage(Voltage voltage) {
		voltages.add(voltage);
	}

	public void addBattery(Battery battery) {
		batteries.add(battery);
	}

	public String getBIOS() {
		return bios;
	}

	public void setBIOS(String bios) {
		this.bios = bios;
	}

	public String getFibreChannelFirmware() {
		return fibreChannelFirmware;
	}

	public void setFibreChannelFirmware(String fibreChannelFirmware) {
		this.fibreChannelFirmware = fibreChannelFirmware;
	}

	public List<Nic> getNics() {
		return nics;
	}

	public ILO getILO() {
		return ilo;
	}

	public void setILO(ILO ilo) {
		this.ilo = ilo;
	}

	public BootController getBootController() {
		return bootController;
	}

	public void setBootController(BootController bootController) {
		this.bootController = bootController;
	}

	public List<String> getFirmwareVersions() {
		return firmwareVersions;
	}

	/**
	 * @return the names of the patches already applied to the node.
	 */
	public List<String> getAppiledPatches() {
		return appliedPatches;
	}

	/**
	 * Hydra answers are matched against these constant names, so renaming a constant changes which
	 * answers it accepts.
	 */
	public enum RaidStatus {
		Normal, Degraded, Rebuilding, Off, Unknown;

		/**
		 * @return the status named by the node's answer, whatever its case; Unknown for any other answer.
		 */
		public static RaidStatus getRaidStatusForHydraResponse(String response) {
			// Compares each name with the trimmed answer regardless of case, so " degraded " gives
			// Degraded; a null answer becomes the text null, matches no name and ends as Unknown.
			for (RaidStatus status : values()) {
				if (status.name().equalsIgnoreCase(String.valueOf(response).trim())) {
					return status;
				}
			}
			// Reached for any unmatched text, an empty answer included.
			return Unknown;
		}
	}

	/**
	 * Disk, Nic, ILO and BootController cannot change once built, so a new reading needs a new
	 * object.
	 */
	public static class Disk {
		private final String modelNumber;
		private final String firmwareVersion;

		public Disk(String modelNumber, String firmwareVersion) {
			this.modelNumber = modelNumber;
			this.firmwareVersion = firmwareVersion;
		}

		public String getModelNumber() {
			return modelNumber;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}
	}

	public static class Nic {
		private final String interfaceName;
		private final String driverName;
		private final String firmwareVersion;

		public Nic(String interfaceName, String driverName, String firmwareVersion) {
			this.interfaceName = interfaceName;
			this.driverName = driverName;
			this.firmwareVersion = firmwareVersion;
		}

		public String getInterfaceName() {
			return interfaceName;
		}

		public String getDriverName() {
			return driverName;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}
	}

	public static class ILO {
		private final String iloType;
		private final String firmwareVersion;

		public ILO(String iloType, String firmwareVersion) {
			this.iloType = iloType;
			this.firmwareVersion = firmwareVersion;
		}

		public String getILOType() {
			return iloType;
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}
	}

	public static class BootController {
		private final String bootControllerFirmware;

		public BootController(String bootControllerFirmware) {
			this.bootControllerFirmware = bootControllerFirmware;
		}

		public String getBootControllerFirmware() {
			return bootControllerFirmware;
		}
	}

	/**
	 * A hardware part that hydra reports by its description and state, such as "Fan 1 ok".
	 */
	private static class Part {
		private final String description;

		Part(String description) {
			this.description = description;
		}

		/**
		 * Outside Nsm, toString is the only way to read a part's description.
		 */
		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * The subclasses add only a type, which keeps each kind of part in its own list and lets each
	 * add method take only its own kind.
	 */
	public static class Backplane extends Part {
		public Backplane(String description) { super(description); }
	}

	public static class Fan extends Part {
		public Fan(String description) { super(description); }
	}

	public static class Temperature extends Part {
		public Temperature(String description) { super(description); }
	}

	public static class Voltage extends Part {
		public Voltage(String description) { super(description); }
	}

	public static class Battery extends Part {
		public Battery(String description) { super(description); }
	}
}
