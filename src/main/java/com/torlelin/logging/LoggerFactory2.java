package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * Hands out the log4j logger of a class.
 */
public final class LoggerFactory2 {
	private LoggerFactory2() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Logger getLogger(Object owner) {
		return getLogger(owner.getClass());
	}

	public static Logger of(Class<?> clazz) {
		return getLogger(clazz);
	}
}
