package com.torlelin.licenseutil;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LoggerFactory2;

import imagestudio.LicenseFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What the loaded licence allows while the program runs: the machine types and features it
 * covers, and how many clients may work with devices at once (the licence's capacity, or the
 * developments that a cloud licence grants).
 */
public final class LicenseManager2 {
	private static final Logger log = LoggerFactory2.getLogger(LicenseManager2.class);
	private static final LicenseManager2 instance = new LicenseManager2();

	private final HashSet<MachineType> machineTypes = new HashSet<MachineType>();
	private final HashSet<LicenseFeature> features = new HashSet<LicenseFeature>();
	private final Map<String, DeviceType> clients = new HashMap<String, DeviceType>();
	private boolean cloudLicensed = false;
	private boolean trialMode = false;
	private int developmentNumber = 0;

	private LicenseManager2() {
	}

	public static LicenseManager2 getInstance() {
		return instance;
	}

	public static LicenseManager2 getManager() {
		return instance;
	}

	/**
	 * Reads the machine types and the licence kind from the licence that is loaded now.
	 */
	public synchronized void init() {
		LicenseManager3 manager = LicenseManager3.getInstance();
		machineTypes.clear();
		features.clear();
		for (String feature : manager.getFeatures()) {
			for (MachineType type : MachineType.values()) {
				if (type.name().equals(feature.trim())) {
					machineTypes.add(type);
				}
			}
			for (LicenseFeature licenseFeature : LicenseFeature.values()) {
				if (licenseFeature.name().equals(feature.trim())) {
					features.add(licenseFeature);
				}
			}
		}
		cloudLicensed = manager.isCloudLicense();
		trialMode = manager.isTrialLicense();
	}

	public synchronized HashSet<MachineType> getMachineTypes() {
		return new HashSet<MachineType>(machineTypes);
	}

	/**
	 * The features that the loaded licence enables.
	 */
	public synchronized HashSet<LicenseFeature> getFeatures() {
		return new HashSet<LicenseFeature>(features);
	}

	public synchronized void setCloudLicensed(boolean cloudLicensed) {
		this.cloudLicensed = cloudLicensed;
	}

	public synchronized void setTrialMode(boolean trialMode) {
		this.trialMode = trialMode;
	}

	public synchronized void setDevelopmentNumber(int developmentNumber) {
		this.developmentNumber = developmentNumber;
	}

	/**
	 * Lets the client use a device of the given type: the licence must be valid, and a client
	 * that holds no device yet needs a free place.
	 */
	public synchronized void validateLicense(DeviceType deviceType, String clientId) {
		LicenseManager3 manager = LicenseManager3.getInstance();
		if (!manager.isLicensed()) {
			throw new InternalException(null, "No valid license to use the " + deviceType + " device", "LICENSE");
		}
		if (clientId == null) {
			return;
		}
		if (!clients.containsKey(clientId)) {
			int limit = cloudLicensed ? developmentNumber : manager.getCapacity();
			if (clients.size() >= limit) {
				throw new InternalException(null, "The license allows " + limit + " client(s) at once" + (trialMode ? " in evaluation" : ""), "LICENSE");
			}
		}
		clients.put(clientId, deviceType);
		log.info("Client " + clientId + " licensed for " + deviceType);
	}

	/**
	 * Frees the place of a client that ended.
	 */
	public synchronized void releaseClient(String clientId) {
		if (clientId != null && clients.remove(clientId) != null) {
			log.info("Client " + clientId + " released");
		}
	}
}
