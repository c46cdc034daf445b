package com.torlelin.device;

/**
 * The hardware and virtual buttons that a button press can name, for example "{HOME}". A name
 * matches ignoring case, braces, blanks and underscores, so "{home}", "HOME" and "{Recent_Apps}"
 * all name their buttons.
 */
public enum DeviceButton {
	HOME("{HOME}"),
	BACK("{BACK}"),
	BKSP("{BKSP}"),
	ENTER("{ENTER}"),
	MENU("{MENU}"),
	PASTE("{PASTE}"),
	POWER("{POWER}"),
	WAKE("{WAKE}"),
	UNLOCK("{UNLOCK}"),
	VOLUME_UP("{VOLUME_UP}"),
	VOLUME_DOWN("{VOLUME_DOWN}"),
	RECENT_APPS("{RECENT_APPS}"),
	LANDSCAPE("{LANDSCAPE}"),
	PORTRAIT("{PORTRAIT}"),
	CHANGE_ORIENTATION("{CHANGEORIENTATION}");

	private final String name;

	DeviceButton(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name of the button that an action names in any of the accepted forms ("{home}",
	 * "{Recent_Apps}"), for example "{HOME}"; an action that names no button is returned as it is.
	 */
	public static String parseOldAction(String action) {
		for (DeviceButton button : values()) {
			if (button.matchString(action)) {
				return button.getName();
			}
		}
		return action;
	}

	public boolean matchString(String text) {
		return text != null && normalize(text).equals(normalize(name));
	}

	private static String normalize(String text) {
		return text.replaceAll("[{}_\\s]", "").toLowerCase();
	}
}
