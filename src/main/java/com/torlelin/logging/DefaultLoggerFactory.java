/*
 * Hands out Log4jAppLogger wrappers around log4j loggers looked up by class or by name.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * Produces loggers backed by log4j.
 */
public class DefaultLoggerFactory implements AppLoggerFactory {
	@Override
	public AppLogger getLogger(Class<?> clazz) {
		return new Log4jAppLogger(Logger.getLogger(clazz));
	}

	@Override
	public AppLogger getLogger(String name) {
		return new Log4jAppLogger(Logger.getLogger(name));
	}
}
