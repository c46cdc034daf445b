/*
 * Adapts a throwing task to a plain Runnable: anything the wrapped task throws, Errors included,
 * is caught and handed to the handler instead of reaching the caller.
 */
package com.torlelin.utils;

import java.util.function.Consumer;

final class ErrorHandlingRunnable implements Runnable {

	final ThrowingRunnable<? extends Throwable> runnable;
	final Consumer<Throwable> handler;

	ErrorHandlingRunnable(ThrowingRunnable<? extends Throwable> runnable, Consumer<Throwable> handler) {
		this.runnable = runnable;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (final Throwable e) {
			ConcurrencyUtils.plain(handler).toRunnable(errorHandler -> errorHandler.accept(e)).run();
		}
	}

}
