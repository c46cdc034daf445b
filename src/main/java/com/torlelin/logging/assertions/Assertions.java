package com.torlelin.logging.assertions;

import com.torlelin.logging.AppLogger;

import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Soft assertions: a condition that does not hold is logged as an error, with the stack of the
 * caller, and the program goes on. Each method returns whether the condition held.
 */
public final class Assertions {
	private Assertions() {
	}

	public static boolean assertTrue(boolean condition, String message, Logger log) {
		if (!condition) {
			log.error("Assertion failed: " + message, new AssertionError(message));
		}
		return condition;
	}

	public static boolean assertNull(Object value, String message, Logger log) {
		return assertTrue(value == null, message, log);
	}

	public static boolean assertNotNull(Object value, String message, Logger log) {
		return assertTrue(value != null, message, log);
	}

	public static boolean assertNotNull(Object value, String message, org.apache.log4j.Logger log) {
		if (value == null) {
			log.error("Assertion failed: " + message, new AssertionError(message));
		}
		return value != null;
	}

	public static boolean check(boolean condition, Supplier<String> message, AppLogger log) {
		if (!condition) {
			String text = message.get();
			log.error("Assertion failed: " + text, new AssertionError(text));
		}
		return condition;
	}
}
