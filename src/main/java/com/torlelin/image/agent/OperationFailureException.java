/*
 * Wraps a cause and message as an InternalException with code OPERATION_FAILURE.
 */
package com.torlelin.image.agent;

public class OperationFailureException extends InternalException {

	private static final long serialVersionUID = -2992444020691496227L;
	
	public OperationFailureException(Throwable cause, String message) {
		super(cause, message, "OPERATION_FAILURE");
	}
}
