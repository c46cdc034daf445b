package com.torlelin.cloudserver.api;

/**
 * Thrown when the cloud user has too few tokens left for the device or action asked for.
 */
public class NotEnoughTokensException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotEnoughTokensException(String message) {
		super(message);
	}
}
