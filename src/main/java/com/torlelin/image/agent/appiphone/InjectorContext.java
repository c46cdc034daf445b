package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceInfoImpl;

/**
 * The iOS device that an injector drives: what the injector asks of it (its details, OS version,
 * screen scale, force touch and reboot state), and the text and keys it sends through it.
 */
public interface InjectorContext {

	DeviceInfoImpl getDeviceInfo();

	boolean isVersionAtLeast(double version);

	double getScaleFactor();

	boolean isForceTouchEnabled();

	boolean usesScreenshotSupplier();

	boolean isRebootInProgress();

	/**
	 * Reboots the device and waits up to timeoutMillis for it to come back.
	 */
	void rebootAndWait(long timeoutMillis);

	void sendText(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay);

	/**
	 * Keys such as "{unlock}" are sent as text.
	 */
	default void sendKeys(String value, String objectId, int delay, boolean instr, int cachingInterval,
			int typingDelay) {
		sendText(value, objectId, delay, instr, cachingInterval, typingDelay);
	}
}
