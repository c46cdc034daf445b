/*
 * Defines per-device settings, each with a configuration key, a value type, separate built-in
 * defaults for local and remote devices, and optional minimum, maximum and step strings.
 * readProperty resolves a value from the device-specific override, then the "default." entry, then
 * the built-in default. writeProperty validates integers, notifies the listeners registered for
 * that device, then stores the override in the shared configuration. Listeners are held per
 * constant in a map keyed weakly by DeviceInfoImpl, with weak per-device sets, so registration
 * keeps neither the device nor the listener alive.
 */
package com.torlelin.device;

import com.torlelin.device.android.OldUiAutomatorDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.uiautomator.test.monitor.BatteryMonitorMethod;
import com.torlelin.utils.Funcs;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public enum DeviceSetting {
	/**
	 * Arguments are key, type, local default, remote default, min, max, step. Both QUALITY
	 * constants share image.quality, and both IMAGE_RATE constants share image.rate, so each pair
	 * reads and writes the same stored override and differs only in built-in values.
	 */
	QUALITY_IOS("image.quality", Integer.class, String.valueOf(10), String.valueOf(10), "0", "100", "10"), 
	QUALITY_OTHER("image.quality", Integer.class, String.valueOf(90), String.valueOf(10), "0", "100", "10"), 
	IMAGE_RATE_OTHER("image.rate", Integer.class, "500", "500", "0", "10000", "100"),
	IMAGE_RATE_IOS("image.rate", Integer.class, "200", "500", "0", "5000", "100"),
	WINDOW_SIZE("window.size", Integer.class, "-1", "0", "-1", "10", "1"),
    SCREEN_RATE("screen.rate", Integer.class, "1", "1", "1", "16", "1"),
    /**
     * A null max skips the upper-bound check in writeProperty, and a null min skips the lower one.
     */
    WEBVIEW_TIMEOUT("webview.timeout", Integer.class, "30000", "30000", "100", null, "1"),
    CHROME_LOAD_TIMEOUT("chrome.load.timeout", Integer.class, "10000", "20000", "0", null, "1"),
	USE_CHROME_DRIVER("use.chrome.driver", Boolean.class, "false", "false", null, null, "1"),
	ORIENTATION("orientation", String.class, "portrait", "portrait", null, null, null),
	ANDROID_SCREENSHOOTER("android.screenshooter", String.class, "minicap,uiautomator", "minicap,uiautomator", null, null, null),
	CONNECT_TO_RUNNING_PALTIELX("connect.to.palx", String.class, "", "", null, null, null),
	BATTERY_MONITOR("battery.monitor", BatteryMonitorMethod.class,
					OldUiAutomatorDevice.defaultBatteryMethod.toString(),
					OldUiAutomatorDevice.defaultBatteryMethod.toString(),
					null, null, null)
    ;
	private final String key;
	private final Class<?> type;
	private final String defaultLocalValue;
	private final String defaultCloudValue;
	private final String minValue;
	private final String maxValue;
	private final String stepSize;
	private final Map<DeviceInfoImpl, Set<PropertyListener>> modificationListeners =
			new WeakHashMap<DeviceInfoImpl, Set<PropertyListener>>();
	private DeviceSetting(String key, Class<?> type, String defaultLocalValue, String defaultCloudValue, 
						  String minValue, String maxValue, String stepSize) {
		this.key = key;
		this.type = type;
		this.defaultLocalValue = defaultLocalValue;
		this.defaultCloudValue = defaultCloudValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.stepSize = stepSize;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getType() {
		return type;
	}

	public String getDefaultLocalValue() {
		return defaultLocalValue;
	}
	
	public String getDefaultCloudValue() {
		return defaultCloudValue;
	}

	/**
	 * Overloads rather than overrides Object.equals: a case-insensitive key match, so "IMAGE.RATE"
	 * matches both rate constants, and null gives false.
	 */
	public boolean equals(String key) {
		return this.key.equalsIgnoreCase(key);		
	}
	
	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}
	
	public String getStepSize() {
		return stepSize;
	}

	/**
	 * Integer text is parsed and range-checked first, so bad input throws before any listener runs
	 * or anything is stored. For example, QUALITY_IOS with "150" fails the max of 100. Listeners
	 * get an Integer for integer settings and the raw string otherwise, and they run before the
	 * override is written, so a listener that calls readProperty still sees the old value.
	 */
	public void writeProperty(
			DeviceInfoImpl deviceInfo,
			String value) {
		if (type == Integer.class) {
			int val = Integer.valueOf(value);
			if (minValue != null && val < Integer.parseInt(minValue))
				throw new RuntimeException(key + " minimum value is " + minValue);
			if (maxValue != null && val > Integer.parseInt(maxValue))
				throw new RuntimeException(key + " maximum value is " + maxValue);
			fireModification(deviceInfo, val);
		} else{
			fireModification(deviceInfo, value);
		}
		ImageStudioConfiguration.getInstance2().overrideProperty(
				deviceInfo.toString() + "." + key, value);
	}

	/**
	 * Example: with neither "<device>.image.quality" nor "default.image.quality" set,
	 * QUALITY_OTHER gives 90 for a local device and 10 for a remote one.
	 */
	public String readProperty(DeviceInfoImpl deviceInfo) {
		String value;
		value = ImageStudioConfiguration.getInstance2().getProperty3(deviceInfo.toString() + "." + key);
		if (value == null) {
			value = ImageStudioConfiguration.getInstance2().getProperty3("default." + key);
		}
		if (value == null) {
			if (deviceInfo.isRemote()) {
				value = defaultCloudValue;
			} else {
				value = defaultLocalValue;
			}
		}
		return value;
	}

	/**
	 * Throws NumberFormatException when the resolved text is not an integer.
	 */
	public int readAsIntProperty(Device device) {
		return Integer.parseInt(readProperty(device.getDeviceInfo()));
	}
	public int readAsIntProperty(DeviceInfoImpl deviceInfo) {
		return Integer.parseInt(readProperty(deviceInfo));
	}

	/**
	 * Only "true", in any case, gives true; any other text or a null value gives false.
	 */
	public boolean readAsBooleanProperty(DeviceInfoImpl deviceInfo) {
		return Boolean.parseBoolean(readProperty(deviceInfo));
	}

	public void addModificationListener(PropertyListener listener,
										DeviceInfoImpl deviceInfo) {
		Set<PropertyListener> propertyListeners;
		// The map lock is held only while the device's set is fetched or created. The set has its
		// own lock, shared with fireModification, so adding to a set and firing from it never
		// overlap.
		synchronized (modificationListeners) {
			propertyListeners = Funcs.getOrCompute(modificationListeners, deviceInfo,
							() -> Collections.<PropertyListener>newSetFromMap(new WeakHashMap<>()));
		}
		synchronized (propertyListeners) {
			propertyListeners.add(listener);
		}
	}

	private void fireModification(
			DeviceInfoImpl deviceInfo,
			Object newValue) {
		Set<PropertyListener> listenerSet;
		synchronized (modificationListeners) {
			// If no listener was ever registered for this device, nothing is fired.
			if (!modificationListeners.containsKey(deviceInfo))
				return;
			listenerSet = modificationListeners.get(deviceInfo);
		}
		// Listeners run while the set lock is held, so propertyChanged must not register another
		// listener for the same device and setting, since that would change the set during
		// iteration.
		synchronized (listenerSet) {
			listenerSet.stream().filter(listener -> listener != null).forEach(listener -> {
				listener.propertyChanged(deviceInfo, this, newValue);
			});
		}
	}

}
