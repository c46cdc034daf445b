package com.torlelin.device.app;

/**
 * Told when the device blocks an application (or one of its activities) from running.
 */
public interface DeviceAppBlockEventListener {

	/**
	 * @param app the bundle id or activity that was blocked
	 * @param event what happened to it, as the device reports it
	 */
	void onAppBlockEvent(String app, String event);
}
