package com.torlelin.cloudagent.api;

/**
 * Told by a client when it starts or stops taking a device's screen from one of the agent's screen
 * providers, so the agent knows which provider is in use.
 */
public interface ScreenConnectionListener {

	/**
	 * The screen providers of a device host agent.
	 */
	enum ScreenProviderServiceType {
		IOS_PALTIELX
	}

	void onScreenshotSupplierConnectionStart(String serialNumber, ScreenProviderServiceType type);

	void onScreenshotSupplierConnectionStop(String serialNumber, ScreenProviderServiceType type);
}
