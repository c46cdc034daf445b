package com.torlelin.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a typed character, or a named key such as {volume_up}, to the Android key press that
 * types it on a US keyboard layout. Key codes and the shift meta state are those of Android's
 * KeyEvent.
 */
public class KeyMapper {

	private static final int SHIFT = 1;

	private static final Map<String, AutomatorKey> keys = new HashMap<>();

	static {
		for (char c = 'a'; c <= 'z'; c++) {
			text(String.valueOf(c), 29 + (c - 'a'), 0);
			text(String.valueOf(Character.toUpperCase(c)), 29 + (c - 'a'), SHIFT);
		}
		for (char c = '0'; c <= '9'; c++) {
			text(String.valueOf(c), 7 + (c - '0'), 0);
		}
		String shiftedDigits = ")!@#$%^&*(";
		for (int i = 0; i < shiftedDigits.length(); i++) {
			text(String.valueOf(shiftedDigits.charAt(i)), 7 + i, SHIFT);
		}
		text("@", 77, 0);
		text("#", 18, 0);
		text("*", 17, 0);
		text("+", 81, 0);
		text(",", 55, 0);
		text("<", 55, SHIFT);
		text(".", 56, 0);
		text(">", 56, SHIFT);
		text("\t", 61, 0);
		text(" ", 62, 0);
		text("\n", 66, 0);
		text("`", 68, 0);
		text("~", 68, SHIFT);
		text("-", 69, 0);
		text("_", 69, SHIFT);
		text("=", 70, 0);
		text("[", 71, 0);
		text("{", 71, SHIFT);
		text("]", 72, 0);
		text("}", 72, SHIFT);
		text("\\", 73, 0);
		text("|", 73, SHIFT);
		text(";", 74, 0);
		text(":", 74, SHIFT);
		text("'", 75, 0);
		text("\"", 75, SHIFT);
		text("/", 76, 0);
		text("?", 76, SHIFT);
		keys.put("\b", new AutomatorKey(67, 0, true));
		keys.put("{volume_up}", new AutomatorKey(24, 0, false));
		keys.put("{volume_down}", new AutomatorKey(25, 0, false));
		keys.put("{switch}", new AutomatorKey(187, 0, false));
		keys.put("{paste}", new AutomatorKey(279, 0, false));
	}

	private static void text(String key, int keyCode, int metaState) {
		keys.put(key, new AutomatorKey(keyCode, metaState, true));
	}

	/**
	 * A key that no key press types throws IllegalArgumentException.
	 */
	public static AutomatorKey getKey(String key) {
		AutomatorKey result = keys.get(key);
		if (result == null) {
			throw new IllegalArgumentException("No key types '" + key + "'");
		}
		return result;
	}
}
