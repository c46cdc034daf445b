/*
 * Checked exception with message-and-cause, message-only and no-argument constructors, each
 * passing straight to Exception.
 */
package com.torlelin.exception;

public class JDKNotFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;

    public JDKNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public JDKNotFoundException(String message) {
        super(message);
    }

    public JDKNotFoundException() {
    }

}
