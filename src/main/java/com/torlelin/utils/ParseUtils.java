package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

/**
 * Reads settings text. A missing (null or blank) value gives the default; text that is not of the
 * asked type is an error.
 */
public final class ParseUtils {
	private ParseUtils() {
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		String text = value.trim();
		if ("true".equalsIgnoreCase(text)) {
			return true;
		}
		if ("false".equalsIgnoreCase(text)) {
			return false;
		}
		throw new InternalException(null, "'" + value + "' is not a Boolean value", InternalException.INTERNAL_ERROR);
	}

	public static int parseInt(String value, int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new InternalException(e, "'" + value + "' is not an integer value", InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Whether the value equals one of the candidates, with or without regard to case.
	 */
	public static boolean equalsAny(String value, boolean exactCase, String... candidates) {
		if (value == null || candidates == null) {
			return false;
		}
		for (String candidate : candidates) {
			if (exactCase ? value.equals(candidate) : value.equalsIgnoreCase(candidate)) {
				return true;
			}
		}
		return false;
	}
}
