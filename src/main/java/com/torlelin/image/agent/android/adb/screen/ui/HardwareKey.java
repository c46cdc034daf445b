/*
 * Lists device hardware keys. Each key carries a default value, a braced command string, the
 * device types it is limited to and an icon resource path.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.DeviceType;

public enum HardwareKey {
	/**
	 * Landscape and Portrait have no default value and share one icon. Lock has no command. Only
	 * Menu and Back name platforms, both ANDROID; the rest leave platforms null.
	 */
	Home("KEYCODE_HOME", "{home}", null, "/imagestudio/resources/ico_home"), Menu("KEYCODE_MENU", "{f2}", new DeviceType[] { DeviceType.ANDROID }, "/imagestudio/resources/ico_manual_menu"), Landscape(null,
			"{landscape}", null, "/imagestudio/resources/ico_mobile_rotate"), Portrait(null,
			"{portrait}", null, "/imagestudio/resources/ico_mobile_rotate"), Back("KEYCODE_BACK", "{esc}",
			new DeviceType[] { DeviceType.ANDROID }, "/imagestudio/resources/ico_manual_back"), Search("KEYCODE_SEARCH", "{f3}", null,
					"/imagestudio/resources/search"), Unlock("unlock", "{unlock}", null, "/imagestudio/resources/ico_manual_unlock"), Lock("lock", null, null,
							"/imagestudio/resources/ico_manual_lock"), Power("power", "{power}", null, "/imagestudio/resources/RecordAction.24"), CloseKeyboard(
									"KEYCODE_CLOSEKEYBOARD", "{CloseKeyboard}", null, "/imagestudio/resources/ico_close_keyboard");

	/**
	 * functionPrefix, defaultValue and command are public and not final. Each enum constant is a
	 * single shared instance, so a change made anywhere is seen by every user of that key.
	 */
	public String functionPrefix = "device.function.";
	public String defaultValue = null;
	public String command = null;
	public final DeviceType[] platforms;
	public final String iconPath;

	private HardwareKey(String defaultValue, String command, DeviceType[] platforms, String iconPath) {
		this.defaultValue = defaultValue;
		this.command = command;
		this.platforms = platforms;
		this.iconPath = iconPath;
	}

}
