/*
 * Counter monitor base that fixes the group to top for every subclass.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public abstract class TopMonitor extends CommandMonitor {
	public TopMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
	}

	@Override
	public final String group() {
		return "top";
	}
}
