package com.torlelin.utils;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers around user input: which keys are held down in the program's windows (tracked from the
 * first use of this class on, not at all without a display) and the shortening of long texts
 * before they are shown or reported.
 */
public final class InputUtils {
	private static final Set<Integer> pressedKeys = ConcurrentHashMap.newKeySet();

	static {
		if (!GraphicsEnvironment.isHeadless()) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					pressedKeys.add(e.getKeyCode());
				} else if (e.getID() == KeyEvent.KEY_RELEASED) {
					pressedKeys.remove(e.getKeyCode());
				}
				return false;
			});
		}
	}

	private InputUtils() {
	}

	/**
	 * Whether the key with this KeyEvent code is held down; null names no key and gives false.
	 */
	public static boolean isKeyPressed(Integer keyCode) {
		return keyCode != null && pressedKeys.contains(keyCode);
	}

	/**
	 * Text longer than maxLength is cut to its first maxLength characters followed by "...";
	 * shorter text and null pass unchanged.
	 */
	public static String handleLongExceStr(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}
}
