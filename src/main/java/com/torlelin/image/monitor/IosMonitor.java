/*
 * Base for the iOS counter monitors that fixes every subclass's group to ios.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public abstract class IosMonitor extends CommandMonitor {
	public IosMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	@Override
	public final String group() {
		return "ios";
	}
}
