package com.torlelin.image;

/**
 * How long a toast (a short notice that closes by itself) stays on screen.
 */
public enum ToastLength {
	LENGTH_SHORT(3000),
	LENGTH_LONG(6000),
	LENGTH_DEVICE_RESERVATION_WILL_END_SOON(15000);

	private final int millis;

	ToastLength(int millis) {
		this.millis = millis;
	}

	public int getMillis() {
		return millis;
	}
}
