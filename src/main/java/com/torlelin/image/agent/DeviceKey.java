/*
 * Enumerates the device keys and orientation actions that can be sent to a device. Each constant
 * pairs a default key code with an automator command string, an optional list of device types it
 * is limited to, and an icon resource path. Display text is looked up through a title key built
 * from a fixed prefix and the constant's lowercase name.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;

public enum DeviceKey {
	/**
	 * A null default value means the action has no plain key code, as for the orientation actions;
	 * Lock is the only constant with a null automator value.
	 */
	Home("KEYCODE_HOME", "{home}", null, "/imagestudio/resources/ico_home"),
	Menu("KEYCODE_MENU", "{f2}", new DeviceType []{DeviceType.ANDROID}, "/imagestudio/resources/ico_manual_menu"),
	ChangeOrientation(null, "{changeorientation}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Landscape(null, "{landscape}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Portrait(null, "{portrait}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Back("KEYCODE_BACK", "{esc}", new DeviceType []{DeviceType.ANDROID, DeviceType.WP8}, "/imagestudio/resources/ico_manual_back"),
	Search("KEYCODE_SEARCH", "{f3}", null, "/imagestudio/resources/search"),
	Unlock("unlock", "{unlock}", null, "/imagestudio/resources/ico_manual_unlock"),
	Lock("lock", null, null, "/imagestudio/resources/ico_manual_lock"),
	Power("power", "{power}", null, "/imagestudio/resources/RecordAction.24"),
	CloseKeyboard("KEYCODE_CLOSEKEYBOARD","{CloseKeyboard}", null, "/imagestudio/resources/ico_close_keyboard"),
	RecentApps(null,"{recentapps}", null, "/imagestudio/resources/ico_log");
	
	/**
	 * Shared prefix for every title key; getTitleKey appends the lowercase constant name to it.
	 */
	private String keyPreffix = "device.function.";
	
	private String defaultValue = null;
	
	private String automatorValue = null;
	
	private final DeviceType[] supportedDeviceTypes;

	private final String         icon;
	
	DeviceKey(String defaultValue, String automatorValue, DeviceType[] supportedTypes, String icon) {
		this.defaultValue = defaultValue;
		this.automatorValue = automatorValue;
		this.supportedDeviceTypes = supportedTypes;
		this.icon = icon;
	}
	
	/**
	 * Example: ChangeOrientation yields "device.function.changeorientation" and CloseKeyboard
	 * yields "device.function.closekeyboard".
	 */
	public String getTitleKey(){
		return keyPreffix + name().toLowerCase();
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public String getAutomatorValue() {
		return automatorValue;
	}

	/**
	 * @return the supportedDeviceTypes
	 */
	public DeviceType[] getSupportedDeviceTypes() {
		// Returns the stored array itself, so a caller that writes into it changes the value seen
		// by every later caller of this constant.
		return supportedDeviceTypes;
	}

	public String getIcon() {
		return icon;
	}
	
}
