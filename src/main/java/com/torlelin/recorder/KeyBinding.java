/*
 * Pairs a key name with a required flag; the one-argument constructor makes the key optional.
 */
package com.torlelin.recorder;

public final class KeyBinding {
	public KeyBinding(String key, boolean required) {
		this.key = key;
		this.required = required;
	}

	public KeyBinding(String key) {
		this(key, false);
	}

	public String key;
	public boolean required = false;
}
