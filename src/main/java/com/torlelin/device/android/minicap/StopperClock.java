/*
 * Remembers the last activity time via System.nanoTime and schedules StopperTask runs that stop an
 * owner once it has stayed idle long enough. updateTime marks activity, and hasTimedOut measures
 * from it.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.utils.concurrent.Stoppable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

class StopperClock {

	private final long startNanos;
	private final AtomicLong lastUpdateNanos;
	
	public StopperClock() {
		startNanos = nowNanos();
		lastUpdateNanos = new AtomicLong(startNanos);
	}
	
	public void updateTime() {
		lastUpdateNanos.set(nowNanos());
	}
	
	/**
	 * With the last update at t and a 5 s timeout, this is true from t+5 s on; any updateTime in
	 * between pushes the deadline back.
	 */
	public boolean hasTimedOut(Duration timeout) {
		long now = nowNanos();
		long deadline = lastUpdateNanos.get() + timeout.toNanos();
		return now >= deadline;
	}
	
	public void scheduleStopper(
			Stoppable owner,
			String ownerInfo,
			Duration period,
			Supplier<Boolean> condition) {
		StopperTask task = new StopperTask(this, condition, period, ownerInfo, owner);
		// The same period serves as the initial delay, the repeat delay and the idle time the task
		// requires.
		BackgroundExecutor.getInstance().scheduleWithFixedDelay(
				ownerInfo,
				task,
				period.toMillis(),
				period.toMillis(),
				TimeUnit.MILLISECONDS
		);
	}
	
	private static long nowNanos() {
		return System.nanoTime();
	}
	
}
