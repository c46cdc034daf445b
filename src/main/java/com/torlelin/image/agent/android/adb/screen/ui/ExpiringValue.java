package com.torlelin.image.agent.android.adb.screen.ui;

import org.apache.commons.lang3.time.StopWatch;

/**
 * A value that is good for a while only: once its timer has run past the timeout, the reader drops
 * the value (sets referent to null) and resets the timer.
 */
public final class ExpiringValue<T> {
	/** The value, null when none is set or it has expired. */
	public T referent;
	/** Runs from the moment the value was set; null while no value was ever set. */
	public StopWatch timer;
	/** How long the value stays good, in milliseconds. */
	public long timeout;
}
