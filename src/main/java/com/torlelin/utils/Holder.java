package com.torlelin.utils;

import java.util.Optional;

/**
 * A mutable box for one value, empty until set (and again after null is set). Reads and writes
 * are visible across threads.
 */
public class Holder<T> {
	private volatile T value;

	public Holder() {
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	/**
	 * Sets the value and hands it back, so a value can be stored where it is made.
	 */
	public T store(T value) {
		set(value);
		return value;
	}

	public boolean isPresent() {
		return value != null;
	}

	public boolean isEmpty() {
		return value == null;
	}

	public Optional<T> asOptional() {
		return Optional.ofNullable(value);
	}

	public Optional<T> toOptional() {
		return asOptional();
	}

	public Optional<T> getOptional() {
		return asOptional();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
