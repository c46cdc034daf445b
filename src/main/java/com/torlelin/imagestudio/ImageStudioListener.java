package com.torlelin.imagestudio;

/**
 * Told by a device of the changes that the studio follows. A device keeps the listeners added to
 * it and calls each when it closes.
 */
public interface ImageStudioListener {

	/**
	 * The device with this serial number was closed.
	 */
	void onDeviceClosed(String serialNumber);
}
