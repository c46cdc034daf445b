/*
 * Lists the hardware and system keys a device can be asked to press. Each constant carries a
 * default value, a shortcut token, an optional platform list and an icon resource path.
 * getFunctionName derives a setting key from the constant's name. Several keys have no default
 * value and Lock has no shortcut. Only Menu and Back name platforms; the other keys pass null.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;

public enum HardwareKey {
	Home("KEYCODE_HOME", "{home}", null, "/imagestudio/resources/ico_home"),
	Menu("KEYCODE_MENU", "{f2}", new DeviceType[] { DeviceType.ANDROID }, "/imagestudio/resources/ico_manual_menu"),
	ChangeOrientation(null, "{changeorientation}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Landscape(null, "{landscape}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Portrait(null, "{portrait}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Back("KEYCODE_BACK", "{esc}", new DeviceType[] { DeviceType.ANDROID, DeviceType.WP8 }, "/imagestudio/resources/ico_manual_back"),
	Search("KEYCODE_SEARCH", "{f3}", null, "/imagestudio/resources/search"),
	Unlock("unlock", "{unlock}", null, "/imagestudio/resources/ico_manual_unlock"),
	Lock("lock", null, null, "/imagestudio/resources/ico_manual_lock"),
	Power("power", "{power}", null, "/imagestudio/resources/RecordAction.24"),
	CloseKeyboard("KEYCODE_CLOSEKEYBOARD", "{CloseKeyboard}", null, "/imagestudio/resources/ico_close_keyboard"),
	RecentApps(null, "{recentapps}", null, "/imagestudio/resources/ico_log");

	/**
	 * Held per constant rather than as a static, but every constant gets the same prefix.
	 */
	private String KEY_PREFIX = "device.function.";
	private String defaultValue = null;
	private String shortcut = null;
	private final DeviceType[] platforms;
	private final String iconPath;
	

	HardwareKey(String defaultValue, String shortcut, DeviceType[] platforms, String iconPath) {
		this.defaultValue = defaultValue;
		this.shortcut = shortcut;
		this.platforms = platforms;
		this.iconPath = iconPath;
	}

	/**
	 * Appends the lowercased constant name to the prefix, e.g. CloseKeyboard gives
	 * device.function.closekeyboard.
	 */
	public String getFunctionName() {
		String lowerCaseKeyName = name().toLowerCase();
		return KEY_PREFIX + lowerCaseKeyName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getShortcut() {
		return shortcut;
	}
	
	public DeviceType[] getPlatforms() {
		return platforms;
	}

	public String getIconPath() {
		return iconPath;
	}

}
