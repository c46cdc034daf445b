package com.torlelin.uiautomator.test.monitor;

/**
 * Battery monitor for a device that stays on USB: while it is monitored the device is told it is
 * unplugged, with the configured battery status (3, discharging, when none is set), so that it
 * counts the drain; stopping gives the device its real battery state back.
 */
public class BatteryMonitorCheckOut extends BatteryMonitor {

	public BatteryMonitorCheckOut(Object device) {
		super(device);
	}

	@Override
	public void startBatteryMonitor() {
		shell("dumpsys", "battery", "unplug");
		shell("dumpsys", "battery", "set", "status", batteryStatus != null ? batteryStatus : "3");
		super.startBatteryMonitor();
	}

	@Override
	public void stopBatteryMonitor() {
		super.stopBatteryMonitor();
		shell("dumpsys", "battery", "reset");
	}
}
