/*
 * Measures idle time on the monotonic nanosecond clock: hasExpired turns true once the duration
 * has passed since the last updateTime call, or since construction if updateTime was never called.
 */
package com.torlelin.device.android.minicap;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.torlelin.utils.concurrent.Duration;

class Stopwatch {

	private static final Lock timeLock = new ReentrantLock();

	private final long startTime;
	private final AtomicLong lastUpdate;

	Stopwatch() {
		startTime = now();
		lastUpdate = new AtomicLong(startTime);
	}

	public void updateTime() {
		lastUpdate.set(now());
	}

	public boolean hasExpired(Duration duration) {
		// E.g. updated at time t and given 5 s, it reports expiry from t + 5 s on.
		return now() >= lastUpdate.get() + duration.toNanos();
	}

	private static long now() {
		return System.nanoTime();
	}

}
