/*
 * Signals a user-input failure: an InternalException always tagged USER_INPUT_ERROR, with an
 * optional cause.
 */
package com.torlelin.image.agent;

public class UserInputException extends InternalException {
	public UserInputException(String message) {
		this(null, message);
	}

	public UserInputException(Throwable throwable, String message) {
		super(throwable, message, InternalException.USER_INPUT_ERROR);
	}
}
