/*
 * Turns a throwing function into a plain Function that returns the fixed fallback value whenever
 * the wrapped function throws an Exception; Errors are not caught and still propagate.
 */
package com.torlelin.utils;

import java.util.function.Function;

class FallbackFunction<T, R, E extends Exception> implements Function<T, R> {

	final ChainableSupplier<T> chain;
	final ThrowingFunction<? super T, ? extends R, E> checkedFunction;
	final R fallback;

	FallbackFunction(ChainableSupplier<T> chain, ThrowingFunction<? super T, ? extends R, E> checkedFunction, R fallback) {
		this.chain = chain;
		this.checkedFunction = checkedFunction;
		this.fallback = fallback;
	}

	@Override
	public R apply(T t) {
		try {
			return checkedFunction.apply(t);
		} catch (final Exception e) {
			return fallback;
		}
	}

}
