package com.torlelin.image.agent.appium;

import com.torlelin.device.SelectedDeviceProvider;
import com.torlelin.imagestudio.apps.AppDescriptor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the test manager chose for a session when the studio runs under it (TM-only mode): the
 * device, through the provider that it registers, the application, and the settings (capabilities)
 * of each application.
 */
public enum AppiumManager {
	MANAGER;

	private volatile SelectedDeviceProvider deviceSelectionProvider;
	private volatile AppDescriptor selectedApp;
	private final Map<AppDescriptor, Map<BrowserSettings, Object>> appCapabilities = new ConcurrentHashMap<>();

	public SelectedDeviceProvider getDeviceSelectionProvider() {
		return deviceSelectionProvider;
	}

	public void setDeviceSelectionProvider(SelectedDeviceProvider provider) {
		this.deviceSelectionProvider = provider;
	}

	public AppDescriptor getSelectedApp() {
		return selectedApp;
	}

	public void setSelectedApp(AppDescriptor app) {
		this.selectedApp = app;
	}

	/**
	 * The settings of the application; an empty map for one without settings.
	 */
	public Map<BrowserSettings, Object> getAppCapabilities(AppDescriptor app) {
		Map<BrowserSettings, Object> capabilities = app == null ? null : appCapabilities.get(app);
		return capabilities == null ? Collections.<BrowserSettings, Object>emptyMap() : capabilities;
	}

	public void setAppCapabilities(AppDescriptor app, Map<BrowserSettings, Object> capabilities) {
		Map<BrowserSettings, Object> copy = new EnumMap<>(BrowserSettings.class);
		copy.putAll(capabilities);
		appCapabilities.put(app, Collections.synchronizedMap(copy));
	}

	/**
	 * Sets one setting of the selected application, as the capability form edits it; a null value
	 * removes the setting. Without a selected application nothing is kept.
	 */
	public void updateCapability(BrowserSettings key, Object value) {
		AppDescriptor app = selectedApp;
		if (app == null) {
			return;
		}
		Map<BrowserSettings, Object> capabilities = appCapabilities.computeIfAbsent(app,
				a -> Collections.synchronizedMap(new EnumMap<>(BrowserSettings.class)));
		if (value == null) {
			capabilities.remove(key);
		} else {
			capabilities.put(key, value);
		}
	}

	/** The value of one setting of the application, or null when it is not set. */
	public Object getAppCapabilityValue(AppDescriptor app, BrowserSettings key) {
		return getAppCapabilities(app).get(key);
	}

	/** Whether the setting of the application is Boolean true. */
	public boolean getAppCapabilityBoolean(AppDescriptor app, BrowserSettings key) {
		return Boolean.TRUE.equals(getAppCapabilityValue(app, key));
	}
}
