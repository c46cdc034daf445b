package com.torlelin.utils;

/**
 * Tells the user about something: each call takes the text and the title it is shown under.
 */
public interface Reporter {
	void info(String message, String title);

	void debug(String message, String title);

	void reportError(String message, String title);

	/**
	 * Asks a yes/no question; true for yes.
	 */
	boolean check(String question, String title);
}
