package com.torlelin.image.deviceactions.analyzer;

/**
 * Thrown when a command has nothing to do (the element is already in the asked state, disabled, ...) and is skipped.
 */
public class CommandIgnoredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommandIgnoredException(String message) {
		super(message);
	}
}
