package com.torlelin.image.agent.appiphone;

/**
 * The position reached in a text that is being typed on a device, one character or key word
 * (such as "{home}") at a time.
 */
class TextCursor {
	/**
	 * The index of the character being typed.
	 */
	int value;

	/**
	 * A cursor at start in the text that the device types.
	 */
	TextCursor(Object device, int start) {
		this.value = start;
	}

	int get() {
		return value;
	}

	void advance(int count) {
		value += count;
	}
}
