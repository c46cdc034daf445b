/*
 * Battery monitor for iOS that reads and formats the battery counter through CommandMonitor and
 * uses battery as its name and title; the group comes from IosMonitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class IosBatteryMonitor extends IosMonitor {
	public IosBatteryMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	@Override
	public final String getName() {
		return "battery";
	}

	@Override
	public final String getCommandName() {
		return "battery";
	}

	@Override
	public final String getTitle() {
		return "battery";
	}
}
