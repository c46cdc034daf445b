package com.torlelin.image.agent.cloudserver;

import org.apache.log4j.Logger;

/**
 * Logs an exception that ended a thread, under the name of the component the thread serves.
 */
public class NamedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger log = Logger.getLogger(NamedUncaughtExceptionHandler.class);

	private final String name;

	public NamedUncaughtExceptionHandler(String name) {
		this.name = name;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		log.error(name + " - uncaught exception in thread " + t.getName(), e);
	}
}
