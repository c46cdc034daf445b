package com.torlelin.uiautomator.test.monitor;

/**
 * A battery monitor of one device, run beside the UiAutomator server.
 */
public interface IBatteryMonitor {

	/**
	 * Adds the current battery measurements to data.
	 */
	void probe(MonitorData data);

	/**
	 * Starts counting the drain from now.
	 */
	void startBatteryMonitor();

	/**
	 * Stops monitoring and gives the device its own battery state back.
	 */
	void stopBatteryMonitor();

	/**
	 * The battery's full capacity in mAh, as the device reports it.
	 */
	double getFullBatteryCapacity();

	/**
	 * The battery status (an Android BatteryManager status code) the device is set to while it is
	 * monitored.
	 */
	void setBatteryStatusWhileMonitoring(String status);

	void setDesiredDrainUnit(DrainUnit unit);
}
