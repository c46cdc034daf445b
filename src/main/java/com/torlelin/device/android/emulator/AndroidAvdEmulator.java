package com.torlelin.device.android.emulator;

/**
 * An emulator started from an AVD on a console port; adb knows it as "emulator-<port>".
 */
public class AndroidAvdEmulator {

	private final String avdName;
	private final Integer port;
	private int configuredRamSizeInMB;

	public AndroidAvdEmulator(String avdName, Integer port) {
		this.avdName = avdName;
		this.port = port;
	}

	public String getAvdName() {
		return avdName;
	}

	public Integer getPort() {
		return port;
	}

	public String getAdbName() {
		return "emulator-" + port;
	}

	public int getConfiguredRamSizeInMB() {
		return configuredRamSizeInMB;
	}

	public void setConfiguredRamSizeInMB(int configuredRamSizeInMB) {
		this.configuredRamSizeInMB = configuredRamSizeInMB;
	}

	@Override
	public String toString() {
		return getAdbName() + " (" + avdName + ")";
	}
}
