/*
 * Runs the wrapped task while holding the lock, unlocking in finally so a throwing task does not
 * leave it held.
 */
package com.torlelin.utils;

import java.util.concurrent.locks.Lock;

final class LockedRunnable implements Runnable {

	final Lock lock;
	final Runnable runnable;

	LockedRunnable(Lock lock, Runnable runnable) {
		this.lock = lock;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		lock.lock();
		try {
			runnable.run();
		} finally {
			lock.unlock();
		}
	}

}
