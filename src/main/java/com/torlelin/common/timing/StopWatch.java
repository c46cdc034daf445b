package com.torlelin.common.timing;

import org.slf4j.Logger;

/**
 * Measures the time since {@link #start()} and reports it to the logger it was made with.
 */
public class StopWatch {
	private final Logger logger;
	private long startTime = -1;

	public StopWatch(Logger logger) {
		this.logger = logger;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since start; 0 when the watch was never started.
	 */
	public long getElapsed() {
		return startTime < 0 ? 0 : System.currentTimeMillis() - startTime;
	}

	/**
	 * Logs the format (with one %d for the milliseconds) at debug level.
	 */
	public void logElapsed(String format) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format(format, getElapsed()));
		}
	}
}
