package com.torlelin.utils;

import java.util.function.Function;

/**
 * A value that may be null, mapped step by step: a null value stays null through every step
 * instead of failing, and {@link #get()} gives the value or null.
 */
public final class NullSafe<T> {
	private static final NullSafe<?> EMPTY = new NullSafe<>(null);

	private final T value;

	private NullSafe(T value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public static <T> NullSafe<T> plain(T value) {
		return value == null ? (NullSafe<T>) EMPTY : new NullSafe<>(value);
	}

	public <R> NullSafe<R> map(Function<? super T, ? extends R> mapper) {
		return value == null ? plain(null) : plain(mapper.apply(value));
	}

	public <R> NullSafe<R> mapTo(Function<? super T, ? extends R> mapper) {
		return map(mapper);
	}

	public T get() {
		return value;
	}
}
