/*
 * CPU monitor for WP8 devices that reads and formats the device's cpu counter through
 * CommandMonitor and reports cpu as its name, title and group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class WP8CpuMonitor extends CommandMonitor {
	public WP8CpuMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	@Override
	public final String getName() {
		return "cpu";
	}

	@Override
	public final String getCommandName() {
		return "cpu";
	}

	@Override
	public final String group() {
		return "cpu";
	}

	@Override
	public final String getTitle() {
		return "cpu";
	}
}
