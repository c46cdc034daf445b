package com.torlelin.cloudagent.api;

/**
 * The screen service of a device host agent for Android devices.
 */
public interface AndroidMinicapService {

	/**
	 * The agent port that serves the screen frames of the device.
	 */
	int getDeviceServingPort(String serialNumber);

	void startScreenConnection(String serialNumber, int quality, int refreshRate, int scale);

	void stopScreenConnection(String serialNumber);

	void setScreenQuality(String serialNumber, int quality);

	void setScreenRefreshRate(String serialNumber, int refreshRate);
}
