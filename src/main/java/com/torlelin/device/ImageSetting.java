package com.torlelin.device;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

/**
 * Per-device settings.
 * 
 */
public enum ImageSetting {
		/**
		 * Arguments are key, type, default, remote default, min, max and step. QUALITY's local
		 * default is fixed from lowQualityDefault when the enum initializes.
		 */
		QUALITY("image.quality", Integer.class, ImageStudioApp.lowQualityDefault ? "20" : "90", "20", "0", "100", "10"), 
		IMAGE_RATE_ANDROID("image.rate", Integer.class, "500", "500", "0", "10000", "100"), 
		/**
		 * This uses the same "image.rate" key as IMAGE_RATE_ANDROID, so both read and write one
		 * stored property per device.
		 */
		IMAGE_RATE_IOS("image.rate", Integer.class, "200", "200", "0", "5000", "100"),
		WINDOW_SIZE("window.size", Integer.class, "-1", "0", "-1", "10", "1"), 
		/**
		 * A null max means setValue enforces no upper bound.
		 */
		WEBVIEW_TIMEOUT("webview.timeout", Integer.class, "10000", "10000", "100", null, "1"),;

	/** Key. */
	private String key;
	/** Type. */
	private Class<?> type;
	/** Default value. */
	private String defaultValue;
	/** Remote default value. */
	private String remoteDefaultValue;
	
	public String minValue;
	public String maxValue;
	public String step;
	/**
	 * 
	 * @param key String
	 * @param type Class<?>
	 * @param defValue String
	 */
	ImageSetting(String key, Class<?> type, String defValue, String remDefValue, String minValue, String maxValue, String step) {
		this.key = key;
		this.type = type;
		this.defaultValue = defValue;
		this.remoteDefaultValue = remDefValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
	}

	/**
	 * 
	 * @param dev AbstractDevice
	 * @param value String
	 */
    public final void setValue(AbstractDevice dev, String value) {
		if ((type == Integer.class)) {// check minimum and maximum values
			// A non-numeric value throws NumberFormatException before anything is stored. Min and
			// max are inclusive.
			int i = Integer.valueOf(value);

			if ((minValue != null) && (i < Integer.parseInt(minValue))) {
				throw new RuntimeException(key + " minimum value is " + minValue);
			}
			if ((maxValue != null) && (i > Integer.parseInt(maxValue))) {
				throw new RuntimeException(key + " maximum value is " + maxValue);
			}
		}
		// The value is stored under "<deviceInfo>.<key>". Types other than Integer are stored
		// without any range check.
		AppSettings.getInstance().setProperty(dev.getDeviceInfo().toString() + "." + key, value);
	}

	/**
	 * @param deviceInfo DeviceInfoImpl
	 * @return String
	 */
	private String resolveValue(DeviceInfoImpl deviceInfo) {
		// The lookup order is the device-specific key, then "default.<key>", then the remote or
		// local built-in default.
		String value = AppSettings.getInstance().getProperty(deviceInfo.toString() + "." + key);
		if (value == null) {
			// fall back to "default.some.setting"
			value = AppSettings.getInstance().getProperty("default." + key);
		}
		if (value == null) {
			value = deviceInfo.isRemote() ? remoteDefaultValue : defaultValue;
		}
		return value;
	}

	/**
	 * Get integer value of per-device setting.
	 * 
	 * @param dev
	 *            AbstractDevice
	 * @return int
	 */
    public final int getIntValue(AbstractDevice dev) {
		// Throws NumberFormatException if the stored value is not an integer.
		return Integer.parseInt(resolveValue(dev.getDeviceInfo()));
	}

	/**
	 * Get integer value of per-device setting.
	 * 
	 * @param devInfo
	 *            DeviceInfoImpl
	 * @return int
	 */
	public final int getValueAsInt(DeviceInfoImpl devInfo) {
		return Integer.parseInt(resolveValue(devInfo));
	}
}
