package com.torlelin;

import org.apache.log4j.Logger;

/**
 * Logs an exception that no code caught, with the thread it ended.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger log = Logger.getLogger(UncaughtHandler.class);

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		log.error("Uncaught exception in thread " + t.getName(), e);
	}
}
