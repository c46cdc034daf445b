package com.torlelin.utils;

/**
 * A yes/no answer that may also be unknown (DONT_CARE).
 */
public enum Ternary {
	TRUE,
	FALSE,
	DONT_CARE;

	/**
	 * "true" and "false" (any case, surrounding blanks ignored) give TRUE and FALSE; anything else,
	 * null included, gives DONT_CARE.
	 */
	public static Ternary parseString(String value) {
		if (value == null) {
			return DONT_CARE;
		}
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) {
			return TRUE;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return FALSE;
		}
		return DONT_CARE;
	}

	/**
	 * Whether the answer is known: TRUE or FALSE, not DONT_CARE.
	 */
	public boolean toCare() {
		return this != DONT_CARE;
	}
}
