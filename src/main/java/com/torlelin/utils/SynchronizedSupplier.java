/*
 * Calls the supplier while holding the given object's monitor; with a null lock object, get
 * returns null without calling the supplier.
 */
package com.torlelin.utils;

import java.util.function.Supplier;

final class SynchronizedSupplier<T> implements Supplier<T> {

	final Object lock;
	final Supplier<T> supplier;

	SynchronizedSupplier(Object lock, Supplier<T> supplier) {
		this.lock = lock;
		this.supplier = supplier;
	}

	@Override
	public T get() {
		if (lock == null) {
			return null;
		}
		synchronized(lock) {
			return supplier.get();
		}
	}

}
