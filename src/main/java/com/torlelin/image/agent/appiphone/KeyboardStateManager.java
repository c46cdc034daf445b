/*
 * Drives the iOS on-screen keyboard from UI dumps. detectKeyboardState captures the screen, names
 * the layout by probing for one telltale key and caches that dump per mode in keyboardLayouts.
 * switchKeyboardState taps mode-change keys found in those cached dumps to move between letters,
 * numbers, symbols and the other keyboard. tapKeyByXPath taps the centre of a key found in a dump
 * and, when recovering, switches layouts until the key appears. Callers and the recovery path
 * share currentState, and since cached dumps supply tap coordinates, each must have been taken
 * while its layout was on screen.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class KeyboardStateManager {
	static Logger _log = Logger.getLogger(KeyboardStateManager.class);
	public final String[] keysLetters = { "q", "w", "e", "r", "t", "y", "u",
			"i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l",
			"shift", "z", "x", "c", "v", "b", "n", "m", "Delete",
			"more, numbers", "Next keyboard", "space", ".", "go" };

	/**
	 * Key labels of the numbers layout, including 'more, symbols' and 'more, letters' for leaving
	 * it.
	 */
	public final String[] keysNumbers = { "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "0", "-", "/", ":", ";", "(", ")", "&", "@", "\"",
			"more, symbols", ".", ",", "?", "!", "'", "Delete",
			"more, letters", "Next keyboard", "space", ".", "go" };

	/**
	 * Key labels of the symbols layout.
	 */
	public final String[] keysSymbols = { "[", "]", "{", "}", "#", "%", "^",
			"*", "+", "=", "_", "\\", "|", "~", "<", ">", "$", "\u20ac", "\u00a3",
			"\"", "more, numbers", ".", ",", "?", "!", "'", "Delete",
			"more, letters", "Next keyboard", "space", ".", "go" };

	private IPhoneDevice device;
	/**
	 * The latest dump captured in each mode. A capital-letters dump is stored under ENGLISH, so
	 * that one entry serves both letter cases. Each new detection replaces the entry for its mode.
	 */
	HashMap<KeyboardMode, UiNode> keyboardLayouts = new HashMap<KeyboardMode, UiNode>();
	private UiNode lastUiDump = null;
	/**
	 * Null until set; switchKeyboardState cannot start from null and throws, so this must be set
	 * before a recovering tap needs to change layout.
	 */
	KeyboardMode currentState;
	/**
	 * Pause taken after each key lookup and before the tap.
	 */
	private long sleepMs = 50;

	public KeyboardStateManager(IPhoneDevice device) {
		this.device = device;
	}

	/**
	 * Looks up xpath in dump and taps the first match. With recover false, a miss throws; with
	 * recover true, it tries to bring up a layout holding the key, updating currentState, and
	 * throws only when every attempt fails.
	 */
	void tapKeyByXPath(UiNode dump, String xpath, boolean recover) {
		boolean continueLoop = true;
		UiNode[] keys = XPathUtils.selectElements(xpath, dump, true,
				false);
		ImageStudioHelpers.sleep(sleepMs);
		if (keys == null || keys.length == 0) {
			if (!recover) {
				throw new InternalException(null, "Cannot identify keyboard state", InternalException.INTERNAL_ERROR);
			}
			// Try to change state

			for (KeyboardMode keyboard : keyboardLayouts.keySet()) {
				UiNode uiDump = keyboardLayouts.get(keyboard);
				keys = XPathUtils.selectElements(xpath, uiDump, true,
						false);
				if (keys != null && keys.length > 0) {
					switchKeyboardState(currentState, keyboard);
					currentState = keyboard;
					continueLoop = false;
					break;
				}
			}
			if (continueLoop) {
				// Layouts not cached yet are reached by switching to them and detecting, which
				// caches their dump, in the order letters, numbers, symbols, then the other
				// keyboard. A layout already cached is only searched again, without switching.
				if (!keyboardLayouts.containsKey(KeyboardMode.ENGLISH)) {
					switchKeyboardState(currentState, KeyboardMode.ENGLISH);
					KeyboardMode keyboardState = detectKeyboardState();
					currentState = KeyboardMode.ENGLISH;
					UiNode uiDump = keyboardLayouts
							.get(KeyboardMode.ENGLISH);
				}
				UiNode uiDump = keyboardLayouts
						.get(KeyboardMode.ENGLISH);
				keys = XPathUtils.selectElements(xpath, uiDump, true,
						false);
				if (keys != null && keys.length > 0) {
					continueLoop = false;
				}
			}
			if (continueLoop) {
				if (!keyboardLayouts.containsKey(KeyboardMode.NUMBERS)) {
					switchKeyboardState(currentState, KeyboardMode.NUMBERS);
					KeyboardMode keyboardState = detectKeyboardState();
					currentState = KeyboardMode.NUMBERS;
					UiNode uiDump = keyboardLayouts
							.get(KeyboardMode.NUMBERS);
				}
				UiNode uiDump = keyboardLayouts
						.get(KeyboardMode.NUMBERS);
				keys = XPathUtils.selectElements(xpath, uiDump, true,
						false);
				if (keys != null && keys.length > 0) {
					continueLoop = false;
				}
			}
			if (continueLoop) {
				if (!keyboardLayouts.containsKey(KeyboardMode.SYMBOLS)) {
					switchKeyboardState(currentState, KeyboardMode.SYMBOLS);
					KeyboardMode keyboardState = detectKeyboardState();
					currentState = KeyboardMode.SYMBOLS;
					UiNode uiDump = keyboardLayouts
							.get(KeyboardMode.SYMBOLS);
				}
				UiNode uiDump = keyboardLayouts
						.get(KeyboardMode.SYMBOLS);
				keys = XPathUtils.selectElements(xpath, uiDump, true,
						false);
				if (keys != null && keys.length > 0) {
					continueLoop = false;
				}
			}
			if (continueLoop) {
				if (!keyboardLayouts.containsKey(KeyboardMode.UNKNOWN)) {
					switchKeyboardState(currentState, KeyboardMode.UNKNOWN);
					KeyboardMode keyboardState = detectKeyboardState();
					currentState = KeyboardMode.UNKNOWN;
					UiNode uiDump = keyboardLayouts
							.get(KeyboardMode.UNKNOWN);
				}
				UiNode uiDump = keyboardLayouts
						.get(KeyboardMode.UNKNOWN);
				keys = XPathUtils.selectElements(xpath, uiDump, true,
						false);
				// The other keyboard is the last attempt, so a miss here ends recovery with an
				// exception.
				if (keys == null || keys.length == 0) {
					throw new InternalException(null, "Fail to recover keyboard state", InternalException.INTERNAL_ERROR);
				}
			}
		}
		// Example: bounds x=100, y=400, width 31, height 40 give a tap at (115, 420), because
		// integer division drops the half pixel.
		device.tap(null, -1, keys[0].getBounds().x
				+ keys[0].getBounds().width / 2, keys[0].getBounds().y
				+ keys[0].getBounds().height / 2, 1, false, 100);
	}

	/**
	 * Captures a fresh dump into lastUiDump and classifies it by the first probe that matches,
	 * overwriting that mode's cache entry. When no probe matches, it returns ERROR and caches
	 * nothing.
	 */
	KeyboardMode detectKeyboardState() {
		try {
			lastUiDump = device.captureFrame(true, true, true, false);
		} catch (Exception e) {
			// One retry after 200 ms; a second failure passes to the caller.
			ImageStudioHelpers.sleep(200);
			lastUiDump = device.captureFrame(true, true, true, false);
		}
		if (lastUiDump == null) {
			throw new InternalException(null, "Cannot perfrom UI dump", InternalException.INTERNAL_ERROR);
		}
		// Probe order matters: 'Next keyboard' is in all three label arrays above, so it is
		// checked last and names only a layout that lacks 'q', 'Q', '1' and '['.
		UiNode[] keys = XPathUtils
				.selectElements(
						"//*[@class='UIAKeyboard']/*[@text='q']",
						lastUiDump, true, false);
		if (keys != null && keys.length > 0) {
			keyboardLayouts.put(KeyboardMode.ENGLISH,
					lastUiDump);
			return KeyboardMode.ENGLISH;
		}
		keys = XPathUtils
				.selectElements(
						"//*[@class='UIAKeyboard']/*[@text='Q']",
						lastUiDump, true, false);
		// Reported as ENGLISH_CAP, while the dump goes into the shared letters entry.
		if (keys != null && keys.length > 0) {
			keyboardLayouts.put(KeyboardMode.ENGLISH,
					lastUiDump);
			return KeyboardMode.ENGLISH_CAP;
		}
		keys = XPathUtils
				.selectElements(
						"//*[@class='UIAKeyboard']/*[@text='1']",
						lastUiDump, true, false);
		if (keys != null && keys.length > 0) {
			keyboardLayouts.put(KeyboardMode.NUMBERS,
					lastUiDump);
			return KeyboardMode.NUMBERS;
		}
		keys = XPathUtils
				.selectElements(
						"//*[@class='UIAKeyboard']/*[@text='[']",
						lastUiDump, true, false);
		if (keys != null && keys.length > 0) {
			keyboardLayouts.put(KeyboardMode.SYMBOLS,
					lastUiDump);
			return KeyboardMode.SYMBOLS;
		}
		keys = XPathUtils
				.selectElements(
						"//*[@class='UIAKeyboard']/*[@text='Next keyboard']",
						lastUiDump, true, false);
		if (keys != null && keys.length > 0) {
			keyboardLayouts.put(KeyboardMode.UNKNOWN,
					lastUiDump);
			return KeyboardMode.UNKNOWN;
		}
		return KeyboardMode.ERROR;
	}

	/**
	 * Moves the keyboard from fromMode to toMode by tapping keys in cached dumps, looping through
	 * modes in between. It calls tapKeyByXPath only with recover false, so a missing key throws
	 * instead of starting recovery. Example: ENGLISH to SYMBOLS taps 'more, numbers', goes on as
	 * NUMBERS, detects and caches that layout if needed, then taps 'more, symbols'.
	 */
	void switchKeyboardState(KeyboardMode fromMode, KeyboardMode toMode) {
		while (true) {
			// When the dump for fromMode is not cached yet, the screen is detected first, and the
			// detected mode replaces fromMode even if it differs from what the caller passed.
			if ((fromMode == KeyboardMode.ENGLISH || fromMode == KeyboardMode.ENGLISH_CAP) &&
					!keyboardLayouts.containsKey(KeyboardMode.ENGLISH)) {
				fromMode = detectKeyboardState();
			}
			if (fromMode == KeyboardMode.NUMBERS &&
					!keyboardLayouts.containsKey(KeyboardMode.NUMBERS)) {
				fromMode = detectKeyboardState();
			}
			if (fromMode == KeyboardMode.SYMBOLS &&
					!keyboardLayouts.containsKey(KeyboardMode.SYMBOLS)) {
				fromMode = detectKeyboardState();
			}
			if (fromMode == KeyboardMode.UNKNOWN &&
					!keyboardLayouts.containsKey(KeyboardMode.UNKNOWN)) {
				fromMode = detectKeyboardState();
			}
			if (fromMode == KeyboardMode.ENGLISH || fromMode == KeyboardMode.ENGLISH_CAP) {
				if (fromMode == toMode) {
					return;
				} else if ((toMode == KeyboardMode.ENGLISH) || (toMode == KeyboardMode.ENGLISH_CAP) ) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.ENGLISH);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='shift']", false);
					return;
				} else if (toMode == KeyboardMode.NUMBERS) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.ENGLISH);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, numbers']",
						false);
					return;
				} else if (toMode == KeyboardMode.SYMBOLS) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.ENGLISH);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, numbers']",
						false);
					// Symbols are reached from letters through numbers; the next pass taps 'more,
					// symbols'.
					fromMode = KeyboardMode.NUMBERS;
					continue;
				} else if (toMode == KeyboardMode.UNKNOWN) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.ENGLISH);
					tapKeyByXPath(
						uiDump,
						"//*[@class='UIAKeyboard']/*[@text='Next keyboard']",
						false);
					return;
				}
			}
			if (fromMode == KeyboardMode.NUMBERS) {
				if (fromMode == toMode) {
					return;
				} else if (toMode == KeyboardMode.ENGLISH || toMode == KeyboardMode.ENGLISH_CAP) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.NUMBERS);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, letters']",
						false);
					// Capitals need one more shift tap, made on the next pass from ENGLISH.
					if (toMode == KeyboardMode.ENGLISH_CAP) {
						fromMode = KeyboardMode.ENGLISH;
						continue;
					}
					return;
				} else if (toMode == KeyboardMode.SYMBOLS) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.NUMBERS);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, symbols']",
						false);
					return;
				} else if (toMode == KeyboardMode.UNKNOWN) {
					// Numbers have no direct key to the other keyboard; the code goes to letters
					// first, then taps 'Next keyboard' on the next pass.
					switchKeyboardState(
						KeyboardMode.NUMBERS,
							KeyboardMode.ENGLISH);
					fromMode = KeyboardMode.ENGLISH;
					continue;
				}
			}
			if (fromMode == KeyboardMode.SYMBOLS) {
				if (fromMode == toMode) {
					return;
				} else if (toMode == KeyboardMode.ENGLISH || toMode == KeyboardMode.ENGLISH_CAP) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.SYMBOLS);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, letters']",
						false);
					if (toMode == KeyboardMode.ENGLISH_CAP) {
						fromMode = KeyboardMode.ENGLISH;
						continue;
					}
					return;
				} else if (toMode == KeyboardMode.NUMBERS) {
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.SYMBOLS);
					tapKeyByXPath(uiDump,
						"//*[@class='UIAKeyboard']/*[@text='more, numbers']",
						false);
					return;
				} else if (toMode == KeyboardMode.UNKNOWN) {
					switchKeyboardState(
						KeyboardMode.SYMBOLS,
							KeyboardMode.ENGLISH);
					fromMode = KeyboardMode.ENGLISH;
					continue;
				}
			}
			if (fromMode == KeyboardMode.UNKNOWN) {
				if (fromMode == toMode) {
					return;
				} else if (toMode == KeyboardMode.ENGLISH || toMode == KeyboardMode.ENGLISH_CAP) {
					// From the other keyboard, the code treats 'Next keyboard' as returning to
					// letters.
					UiNode uiDump =
						this.keyboardLayouts
								.get(KeyboardMode.UNKNOWN);
					tapKeyByXPath(
						uiDump,
						"//*[@class='UIAKeyboard']/*[@text='Next keyboard']",
						false);
					if (toMode == KeyboardMode.ENGLISH_CAP) {
						fromMode = KeyboardMode.ENGLISH;
						continue;
					}
					return;
				} else if (toMode == KeyboardMode.NUMBERS) {
					// Numbers and symbols are reached from the other keyboard through letters.
					switchKeyboardState(
						KeyboardMode.UNKNOWN,
							KeyboardMode.ENGLISH);
					fromMode = KeyboardMode.ENGLISH;
					continue;
				} else if (toMode == KeyboardMode.SYMBOLS) {
					switchKeyboardState(
						KeyboardMode.UNKNOWN,
							KeyboardMode.ENGLISH);
					fromMode = KeyboardMode.ENGLISH;
					continue;
				}
			}
			// Reached when fromMode is ERROR or null, or when no branch handles the pair of modes.
			throw new InternalException(null, "Unsupported keyboard transfer",
					InternalException.INTERNAL_ERROR);
		}
	}

}
