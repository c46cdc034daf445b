/*
 * Maps brace-wrapped key names such as {ENTER} or {F5} to AWT virtual key codes, so that text to
 * be typed can mix plain characters with special keys. A static list is filled once when the class
 * loads. findSpecialKeyAt then reports which entry, if any, starts at a given position of a
 * string, ignoring case.
 */
package com.torlelin.image;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Special key names in braces and their key codes.
 */
final class SpecialKey {
	/**
	 * The upper-case name with its braces. Keeping the closing brace means {F1} never matches
	 * input that starts with {F10}.
	 */
	String text;

	/**
	 * The KeyEvent virtual key constant that this name stands for.
	 */
	int keyCode;

	/**
	 * Entries are searched in insertion order and the first whose text prefixes the input wins.
	 * Several spellings can share one code, as BACKSPACE, BS and BKSP do.
	 */
	private static ArrayList<SpecialKey> SPECIAL_KEYS;

	static {
		SPECIAL_KEYS = new ArrayList<SpecialKey>();
		SPECIAL_KEYS.add(new SpecialKey("{BACKSPACE}", KeyEvent.VK_BACK_SPACE));
		SPECIAL_KEYS.add(new SpecialKey("{BS}", KeyEvent.VK_BACK_SPACE));
		SPECIAL_KEYS.add(new SpecialKey("{BKSP}", KeyEvent.VK_BACK_SPACE));
		SPECIAL_KEYS.add(new SpecialKey("{BREAK}", KeyEvent.VK_CANCEL));
		SPECIAL_KEYS.add(new SpecialKey("{CAPSLOCK}", KeyEvent.VK_CAPS_LOCK));
		SPECIAL_KEYS.add(new SpecialKey("{DELETE}", KeyEvent.VK_DELETE));
		SPECIAL_KEYS.add(new SpecialKey("{DEL}", KeyEvent.VK_DELETE));
		SPECIAL_KEYS.add(new SpecialKey("{DOWN}", KeyEvent.VK_DOWN));
		SPECIAL_KEYS.add(new SpecialKey("{END}", KeyEvent.VK_END));
		SPECIAL_KEYS.add(new SpecialKey("{ENTER}", KeyEvent.VK_ENTER));
		SPECIAL_KEYS.add(new SpecialKey("{ESC}", KeyEvent.VK_ESCAPE));
		SPECIAL_KEYS.add(new SpecialKey("{HELP}", KeyEvent.VK_HELP));
		SPECIAL_KEYS.add(new SpecialKey("{HOME}", KeyEvent.VK_HOME));
		SPECIAL_KEYS.add(new SpecialKey("{INSERT}", KeyEvent.VK_INSERT));
		SPECIAL_KEYS.add(new SpecialKey("{INS}", KeyEvent.VK_INSERT));
		SPECIAL_KEYS.add(new SpecialKey("{LEFT}", KeyEvent.VK_LEFT));
		SPECIAL_KEYS.add(new SpecialKey("{NUMLOCK}", KeyEvent.VK_NUM_LOCK));
		SPECIAL_KEYS.add(new SpecialKey("{PGDN}", KeyEvent.VK_PAGE_DOWN));
		SPECIAL_KEYS.add(new SpecialKey("{PGUP}", KeyEvent.VK_PAGE_UP));
		SPECIAL_KEYS.add(new SpecialKey("{PRTSC}", KeyEvent.VK_PRINTSCREEN));
		SPECIAL_KEYS.add(new SpecialKey("{RIGHT}", KeyEvent.VK_RIGHT));
		SPECIAL_KEYS.add(new SpecialKey("{SCROLLLOCK}", KeyEvent.VK_SCROLL_LOCK));
		SPECIAL_KEYS.add(new SpecialKey("{TAB}", KeyEvent.VK_TAB));
		SPECIAL_KEYS.add(new SpecialKey("{BKSP}", KeyEvent.VK_BACK_SPACE));
		SPECIAL_KEYS.add(new SpecialKey("{UP}", KeyEvent.VK_UP));
		SPECIAL_KEYS.add(new SpecialKey("{F1}", KeyEvent.VK_F1));
		SPECIAL_KEYS.add(new SpecialKey("{F2}", KeyEvent.VK_F2));
		SPECIAL_KEYS.add(new SpecialKey("{F3}", KeyEvent.VK_F3));
		SPECIAL_KEYS.add(new SpecialKey("{F4}", KeyEvent.VK_F4));
		SPECIAL_KEYS.add(new SpecialKey("{F5}", KeyEvent.VK_F5));
		SPECIAL_KEYS.add(new SpecialKey("{F6}", KeyEvent.VK_F6));
		SPECIAL_KEYS.add(new SpecialKey("{F7}", KeyEvent.VK_F7));
		SPECIAL_KEYS.add(new SpecialKey("{F8}", KeyEvent.VK_F8));
		SPECIAL_KEYS.add(new SpecialKey("{F9}", KeyEvent.VK_F9));
		SPECIAL_KEYS.add(new SpecialKey("{F10}", KeyEvent.VK_F10));
		SPECIAL_KEYS.add(new SpecialKey("{F11}", KeyEvent.VK_F11));
		SPECIAL_KEYS.add(new SpecialKey("{F12}", KeyEvent.VK_F12));
		SPECIAL_KEYS.add(new SpecialKey("{F13}", KeyEvent.VK_F13));
		SPECIAL_KEYS.add(new SpecialKey("{F14}", KeyEvent.VK_F14));
		SPECIAL_KEYS.add(new SpecialKey("{F15}", KeyEvent.VK_F15));
		SPECIAL_KEYS.add(new SpecialKey("{F16}", KeyEvent.VK_F16));
		SPECIAL_KEYS.add(new SpecialKey("{ADD}", KeyEvent.VK_ADD));
		SPECIAL_KEYS.add(new SpecialKey("{SUBTRACT}", KeyEvent.VK_SUBTRACT));
		SPECIAL_KEYS.add(new SpecialKey("{MULTIPLY}", KeyEvent.VK_MULTIPLY));
		SPECIAL_KEYS.add(new SpecialKey("{DIVIDE}", KeyEvent.VK_DIVIDE));
	}

	private SpecialKey(String text, int keyCode) {
		this.text = text;
		this.keyCode = keyCode;
	}

	/**
	 * Example: for elem "ab{enter}c" and index 2, the text checked is "{ENTER}C", which yields the
	 * ENTER entry with VK_ENTER. A caller can then skip ahead by that entry's text length.
	 */
	public static SpecialKey findSpecialKeyAt(String elem, int index) {
		// Upper-casing the input lets lower-case names match. An index past the end throws
		// StringIndexOutOfBoundsException, while an index equal to the length leaves empty text
		// and gives null.
		String substr = elem.substring(index).toUpperCase();

		SpecialKey res = null;
		for (SpecialKey sk : SPECIAL_KEYS) {
			if (substr.startsWith(sk.text)) {
				res = sk;
				break;
			}
		}
		// The result is null when no entry's text starts at the index.
		return res;
	}
}
