package com.torlelin.device;

public interface DeviceListener {
	/**
	 * newState is the status the device has just moved to.
	 */
	void deviceStatusChange(Device device, DeviceStatus newState);

	/**
	 * Called when a device is added.
	 */
	void deviceAdded(Device device);

	/**
	 * Called when a device is removed.
	 */
	void deviceRemoved(Device device);

	void stopRecording(Device device);

	void deviceEdited(Device device);
}
