/*
 * Listener for device start, stop and state-change events; onUpdated is optional and does nothing
 * by default.
 */
package com.torlelin.device.android;

public interface DeviceEventCallback {

	void onStarted(AndroidDevice device);

	void onStopped(AndroidDevice device);

	default void onUpdated(AndroidDevice device) {

	}

	void onStateChanged(AndroidDevice device, String message);

}
