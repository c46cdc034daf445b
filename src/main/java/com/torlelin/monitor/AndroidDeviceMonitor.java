package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceEventBus;

import org.apache.log4j.Logger;

/**
 * Handler for Android devices. Parsing is delegated to DeviceMonitorSampleParser.
 */
class AndroidDeviceMonitor extends DeviceMonitorBase {

	private static final Logger _log = Logger.getLogger(AndroidDeviceMonitor.class);

	private ConnectionListener deviceListener = null;

	@Override
	public DeviceMonitorSample parseSample(Object obj) {
		return DeviceMonitorSampleParser.toSample(obj);
	}

	public AndroidDeviceMonitor(String deviceId) {
		super(deviceId);
	}

	@Override
	public void startMonitoring() {
		super.startMonitoring();
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceId);
		// With an unknown serial, the stop flag is still cleared by super but no listener is
		// registered.
		if (device == null) {
			_log.error("Unable to find device: " + deviceId);
			return;
		}
		deviceListener = new AndroidDeviceListener(this);
		// The registration key includes the device id, so each device gets its own entry.
		DeviceEventBus.INSTANCE.addListener(device, "AndroidDeviceMonitorHandler:" + deviceId, deviceListener);
	}

	@Override
	public void stopMonitoring() {
		super.stopMonitoring();
		// deviceListener is never reset, so every later stop removes it again.
		if (deviceListener != null) {
			Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceId);
			DeviceEventBus.INSTANCE.removeListener(device, deviceListener);
		}
	}

	@Override
	public void close() {
		stopMonitoring();
	}
}
