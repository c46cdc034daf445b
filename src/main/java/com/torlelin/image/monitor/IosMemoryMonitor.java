/*
 * Memory monitor for iOS that reads and formats the memory counter through CommandMonitor and uses
 * memory as its name and title; the group comes from IosMonitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class IosMemoryMonitor extends IosMonitor {
	public IosMemoryMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	@Override
	public final String getName() {
		return "memory";
	}

	@Override
	public final String getCommandName() {
		return "memory";
	}

	@Override
	public final String getTitle() {
		return "memory";
	}
}
