package com.torlelin.image.agent.appiphone;

/**
 * Thrown when an application cannot be launched on an iOS device.
 */
public class LaunchFailException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LaunchFailException(String message) {
		super(message);
	}
}
