package com.torlelin.licenseutil;

import imagestudio.LicenseFeature;

import java.util.EnumSet;
import java.util.Set;

/**
 * The device types that the loaded licence allows. They are read from the licence on each call,
 * so a licence loaded or dropped later is seen; without a valid licence there are none.
 */
public final class SupportedDevices {
	private static final SupportedDevices instance = new SupportedDevices();

	private SupportedDevices() {
	}

	public static SupportedDevices getInstance() {
		return instance;
	}

	public Set<DeviceType> getDeviceTypes() {
		Set<DeviceType> types = EnumSet.noneOf(DeviceType.class);
		try {
			if (!LicenseManager3.getInstance().isLicensed()) {
				return types;
			}
		} catch (IllegalStateException e) {
			// no licence manager started: no licence
			return types;
		}
		Set<LicenseFeature> features = LicenseManager2.getInstance().getFeatures();
		for (DeviceType type : DeviceType.values()) {
			if (features.contains(type.getFeature())) {
				types.add(type);
			}
		}
		return types;
	}
}
