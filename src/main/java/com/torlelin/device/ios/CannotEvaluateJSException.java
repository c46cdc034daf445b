/*
 * Internal error whose message always starts with ERROR_MESSAGE. The one-argument form has no
 * cause and uses the OPERATION_FAILURE code; the other takes both cause and code from the caller.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

public class CannotEvaluateJSException extends InternalException {
	public static final String ERROR_MESSAGE = "Apparently running JavaScript on device is not possible due to code blocking: ";
	
	public CannotEvaluateJSException(String message) {
		super(null, ERROR_MESSAGE + message, "OPERATION_FAILURE");
	}
	public CannotEvaluateJSException(Throwable cause, String message, String errorCode) {
		super(cause, ERROR_MESSAGE + message, errorCode);
	}
}
