/*
 * Names seven keyboard modes, from UNKNOWN through the input layouts to ERROR.
 */
package com.torlelin.image.agent.appiphone;

public enum KeyboardMode {
	UNKNOWN, LOCAL_LANG, ENGLISH, ENGLISH_CAP, NUMBERS, SYMBOLS, ERROR
}
