package com.torlelin.device;

/**
 * Provides the currently selected device.
 */
public interface SelectedDeviceProvider {
	/**
	 * @return the selected device
	 */
	Device getSelectedDevice();
}
