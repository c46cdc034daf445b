/*
 * Wraps a listener with a minimum interval between notifications. isDue holds when time is at
 * least the last notification plus the interval: with 100 ms and a last time of 1000, it is due
 * from 1100 on. Equality is by listener identity, so wrappers of one listener count as duplicates
 * whatever their intervals. toString shows the interval only when it is not negative.
 */
package com.torlelin.device.android.minicap;

class Throttled {
	private final MinicapListener listener;
	private final long minIntervalMs;
	private long lastNotifiedMs;
	
	Throttled(final MinicapListener listener, final long minInterval) {
		this.listener = listener;
		this.minIntervalMs = minInterval;
		this.lastNotifiedMs = 0;
	}

	@Override
	public int hashCode() {
		return listener.hashCode();
	}
	
	@Override
	public boolean equals(final Object other) {
		return other != null && other instanceof Throttled && listener == ((Throttled) other).listener;
	}
	
	@Override
	public String toString() {
		return minIntervalMs >= 0 ? listener.toString() + " <" + minIntervalMs + "ms>" : listener.toString();
	}
	
	MinicapListener listener() {
		return listener;
	}
	
	boolean isDue(final long time) {
		return time >= lastNotifiedMs + minIntervalMs;
	}
	
	void markNotified(final long time) {
		lastNotifiedMs = time;
	}
}
