/*
 * CPU monitor for Android that reads and formats the cpu counter through CommandMonitor and takes
 * its group, top, from TopMonitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class AndroidCpuMonitor extends TopMonitor {
	public AndroidCpuMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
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
