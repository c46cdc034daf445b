/*
 * Gives the process one shared minicap service. The lazily created manager builds a
 * MinicapServiceImpl in its constructor and forwards every client lookup and the shutdown call to
 * it.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.config.Settings;
import com.torlelin.device.StepReporter;
import com.torlelin.utils.LazyValue;

/**
 * Singleton wrapping a single MinicapServiceImpl.
 */
public class MinicapManager {

	private static final LazyValue<MinicapManager> instance = LazyValue.of(MinicapManager::new);

	public static MinicapManager getInstance() {
		return instance.get();
	}

	private final MinicapService service;

	public DeviceClient getClient(String deviceId, StepReporter deviceOptions, IDevice iDevice) {
		// Adds the minicap config from the global Settings, so callers only pass the device
		// details.
		return service.getClient(deviceId, deviceOptions, Settings.getInstance().getMinicapConfig(), iDevice);
	}
	public DeviceClient getClient(String deviceId) {
		return service.getClient(deviceId);
	}

	private MinicapManager() {
		service = new MinicapServiceImpl();
	}

	/**
	 * Uses getDontInitialize, so shutting down never creates the manager.
	 */
	public static void perish() {
		MinicapManager manager = instance.getDontInitialize();
		if(manager != null)
			manager.service.perish();
	}
}
