package com.torlelin.recorder;

/**
 * Thrown when the user cancels a running conversion; the converter catches it and returns what it
 * has counted so far.
 */
public class CommandCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommandCancelException() {
		super("Cancelled");
	}
}
