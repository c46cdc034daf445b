/*
 * CPU monitor for iOS that reads and formats the cpu counter through CommandMonitor and uses cpu
 * as its name and title; the group comes from IosMonitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class IosCpuMonitor extends IosMonitor {
	public IosCpuMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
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
	public final String getTitle() {
		return "cpu";
	}
}
