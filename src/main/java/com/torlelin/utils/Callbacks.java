package com.torlelin.utils;

/**
 * Callbacks for work that nobody watches.
 */
public final class Callbacks {

	/** Reports to no one and is never cancelled. */
	private static final Callback DEFAULT = new Callback() {
	};

	private Callbacks() {
	}

	public static Callback getDefault() {
		return DEFAULT;
	}
}
