package com.torlelin.logging;

/**
 * Makes the loggers that {@link AppLogger#getLogger(Class)} hands out.
 */
public interface AppLoggerFactory {
	AppLogger getLogger(Class<?> clazz);

	AppLogger getLogger(String name);
}
