/*
 * Lazily created, process-wide singleton that hands display connections to a MinicapClientManager.
 * Explicit connects also pass the application-wide display configuration from AppSettings.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import imagestudio.model.AppSettings;
import com.torlelin.device.StepReporter;
import com.torlelin.utils.LazyValue;

public class DeviceDisplayRegistry {
	
	private final static LazyValue<DeviceDisplayRegistry> instance = LazyValue.of(DeviceDisplayRegistry::new);
	public static DeviceDisplayRegistry getInstance() {
		return instance.get();
	}
	
	private final DisplayProvider delegate = new MinicapClientManager();
	private DeviceDisplayRegistry() {}
	
	public OrientationSource connect(String deviceId, StepReporter config,  IDevice iDevice) {
		return delegate.connect(deviceId, config, AppSettings.getInstance().getDisplayConfig(), iDevice);
	}
	
	public OrientationSource connectDefault(String deviceId) {
		return delegate.connectDefault(deviceId);
	}
	
	/**
	 * getDontInitialize keeps a reset before any use from creating the registry and its manager
	 * only to reset them.
	 */
	public static void resetAll() {
		DeviceDisplayRegistry reg = instance.getDontInitialize();
		if (reg != null) {
			reg.delegate.resetAll();
		}
	}
}
