package com.torlelin.uiautomator.test.monitor;

/**
 * How an Android device's battery is monitored: by the UiAutomator server on the device, or by a
 * standalone (STA_) monitor that the agent runs, reading the battery at check-in or at check-out.
 * The name is the value of the "battery.monitor" device setting.
 */
public enum BatteryMonitorMethod {

	UIAUTOMATOR(true),
	STA_CHECKIN(false),
	STA_CHECKOUT(false);

	private final boolean uiAutomator;

	private BatteryMonitorMethod(boolean uiAutomator) {
		this.uiAutomator = uiAutomator;
	}

	/** Whether the UiAutomator server on the device does the monitoring. */
	public boolean useUiAutomator() {
		return uiAutomator;
	}

	/** The method of the given name, case ignored; null when the name is empty or unknown. */
	public static BatteryMonitorMethod resolveByName(String name) {
		if (name == null) {
			return null;
		}
		for (BatteryMonitorMethod method : values()) {
			if (method.name().equalsIgnoreCase(name.trim())) {
				return method;
			}
		}
		return null;
	}
}
