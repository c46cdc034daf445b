package com.torlelin.image.agent.appiphone.uinative;

/**
 * Thrown when a device finds no element for a locator (or none at the asked index).
 */
public class ElementNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String message) {
		super(message);
	}
}
