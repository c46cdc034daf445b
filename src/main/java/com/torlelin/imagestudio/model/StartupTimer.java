package com.torlelin.imagestudio.model;

import org.apache.log4j.Logger;

/**
 * Reports how long the start took, from the time the program began to the call of start.
 */
public class StartupTimer {
	private static final Logger log = Logger.getLogger(StartupTimer.class);

	private final long startTime;

	public StartupTimer(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Whole seconds, as the other start lines of the log.
	 */
	public long getElapsedSeconds() {
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	public void start() {
		log.info(getElapsedSeconds() + " started");
	}
}
