package com.torlelin.image;

/**
 * How long a toast message stays on the screen.
 */
public enum ToastDuration {
	LENGTH_LONG(3500);

	private final int millis;

	ToastDuration(int millis) {
		this.millis = millis;
	}

	public int getMillis() {
		return millis;
	}
}
