/*
 * Reports success with a message through the exception path, carrying the operation result for the
 * catcher, under code OPERATION_FAILURE.
 */
package com.torlelin.image.agent;

public class OperationSucceedWithInfoException extends InternalException {
	private static final long serialVersionUID = -2992443020691496227L;

	public final Object operationResult;
	
	public OperationSucceedWithInfoException(String message, Object result) {
		super(null, message, "OPERATION_FAILURE");
		operationResult = result;
	}
}
