package com.torlelin.device;

/**
 * Thrown when a device setting cannot be applied because the machine is not configured for it,
 * for example when no iOS code signing profile is set up.
 */
public class WrongConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WrongConfigurationException(String message) {
		super(message);
	}
}
