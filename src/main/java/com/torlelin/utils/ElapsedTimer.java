/*
 * Synchronized wrapper around a StopWatch that exposes start, reset, restart and elapsed-time
 * reading.
 */
package com.torlelin.utils;

import org.apache.commons.lang.time.StopWatch;

public class ElapsedTimer {
	private StopWatch stopWatch = new StopWatch();
	
	public synchronized void start() {
		stopWatch.start();
	}
	
	public synchronized void reset() {
		stopWatch.reset();
	}
	
	/**
	 * Resetting first lets start run again on a watch that is already running.
	 */
	public synchronized void restart() {
		reset();
		start();
	}
	
	public synchronized long getTime() {
		return stopWatch.getTime();
	}

}
