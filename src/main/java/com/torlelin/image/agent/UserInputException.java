/*
 * Internal exception tagged USER_INPUT_ERROR; the message-only constructor passes a null cause.
 */
package com.torlelin.image.agent;

public class UserInputException  extends InternalException{

	private static final long serialVersionUID = -8358618673158593733L;
	
	public UserInputException(String message) {
		this(null, message);
	}

	public UserInputException(Throwable t, String message) {
		super(t, message, "USER_INPUT_ERROR");
	}
}
