/*
 * Adapts a throwing consumer to a plain Consumer: anything the wrapped call throws, Errors
 * included, is caught and handed to the handler instead of reaching the caller.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

final class ErrorHandlingConsumer<T> implements Consumer<T> {

	final ThrowingConsumer<T, ? extends Throwable> consumer;
	final Consumer<Throwable> handler;

	ErrorHandlingConsumer(ThrowingConsumer<T, ? extends Throwable> consumer, Consumer<Throwable> handler) {
		this.consumer = consumer;
		this.handler = handler;
	}

	@Override
	public void accept(T t) {
		try {
			consumer.accept(t);
		} catch (final Throwable e) {
			ConcurrencyUtils.plain(handler).toRunnable(errorHandler -> errorHandler.accept(e)).run();
		}
	}

}
