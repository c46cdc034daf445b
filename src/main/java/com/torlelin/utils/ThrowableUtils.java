package com.torlelin.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Text forms of exceptions for logs and step reports.
 */
public final class ThrowableUtils {

	private ThrowableUtils() {
	}

	/**
	 * The stack trace as printed, causes included.
	 */
	public static String stackTraceToString(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}
}
