/*
 * Battery monitor for Android that reads and formats the device's battery counter through
 * CommandMonitor and reports battery as its name, title and group.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class AndroidBatteryMonitor extends CommandMonitor {
	public AndroidBatteryMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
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
	public final String group() {
		return "battery";
	}

	@Override
	public final String getTitle() {
		return "battery";
	}
}
