/*
 * Turns a throwing supplier into a plain Supplier: if the wrapped get throws anything, the
 * Throwable goes to the handler function and the handler's result is returned instead.
 */
package com.torlelin.utils;

import java.util.function.Function;
import java.util.function.Supplier;

final class FallbackSupplier<R> implements Supplier<R> {

	final ThrowingSupplier<R, ? extends Throwable> supplier;
	final Function<Throwable, R> handler;

	FallbackSupplier(ThrowingSupplier<R, ? extends Throwable> supplier, Function<Throwable, R> handler) {
		this.supplier = supplier;
		this.handler = handler;
	}

	@Override
	public R get() {
		try {
			return supplier.get();
		} catch (final Throwable e) {
			return ConcurrencyUtils.plain(handler).map(errorHandler -> errorHandler.apply(e)).get();
		}
	}

}
