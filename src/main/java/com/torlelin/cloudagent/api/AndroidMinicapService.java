package com.torlelin.cloudagent.api;

import java.io.InputStream;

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

	/**
	 * The screen frames of the device as a stream, for clients that can't reach the serving port.
	 */
	InputStream createScreenStream(String serialNumber, int quality, int refreshRate, int scale);

	void setScreenQuality(String serialNumber, int quality);

	void setScreenRefreshRate(String serialNumber, int refreshRate);
}
