/*
 * Roll manager that subscribes itself to device registry events when constructed.
 */
package com.torlelin.image.multiplier;

import com.torlelin.device.DeviceRegistry;

final class DefaultRollManager extends RollManager {
	DefaultRollManager() {
		DeviceRegistry.getInstance().addListener(this);
	}
}
