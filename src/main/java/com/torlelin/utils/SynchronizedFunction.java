/*
 * Applies the function while holding the monitor of the argument itself; a null argument returns
 * null without calling the function.
 */
package com.torlelin.utils;

import java.util.function.Function;

final class SynchronizedFunction<T, R> implements Function<T, R> {

	final Function<T, R> function;

	SynchronizedFunction(Function<T, R> function) {
		this.function = function;
	}

	@Override
	public R apply(T t) {
		if (t == null) {
			return null;
		}
		synchronized(t) {
			return function.apply(t);
		}
	}

}
