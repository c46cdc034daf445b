/*
 * Memory monitor for Android that reads and formats the device's memory counter through
 * CommandMonitor and reports memory as its name, title and group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class AndroidMemoryMonitor extends CommandMonitor {
	public AndroidMemoryMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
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
	public final String group() {
		return "memory";
	}

	@Override
	public final String getTitle() {
		return "memory";
	}
}
