package com.torlelin.image.agent.android.adb.screen.ui;

import org.apache.commons.lang.time.StopWatch;

/**
 * Holds a referent together with timing data
 * 
 *
 * @param <T>
 */
public final class ReferenceHolder<T> {
	/**
	 * Held value
	 */
	public T referent = null;
	
	/**
	 * Duration value
	 */
	public long duration;
	
	/**
	 * Stays null until a caller assigns one.
	 */
	public StopWatch stopWatch = null;
}
