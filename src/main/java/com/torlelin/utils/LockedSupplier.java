/*
 * Calls the wrapped supplier while holding the lock; the value is computed inside the try, so the
 * unlock in finally follows it even on exception.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

final class LockedSupplier<T> implements Supplier<T> {

	final Lock lock;
	final Supplier<T> supplier;

	LockedSupplier(Lock lock, Supplier<T> supplier) {
		this.lock = lock;
		this.supplier = supplier;
	}

	@Override
	public T get() {
		lock.lock();
		try {
			return supplier.get();
		} finally {
			lock.unlock();
		}
	}

}
