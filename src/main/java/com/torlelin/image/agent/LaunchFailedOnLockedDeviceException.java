/*
 * Raised when an app launch fails on a locked device, with a fixed message, no cause and code
 * OPERATION_FAILURE.
 */
package com.torlelin.image.agent;

public class LaunchFailedOnLockedDeviceException extends
		InternalException {
	private static final String message = "Failed to launch application because the device was locked";

	private static final long serialVersionUID = 4749793300004258932L;

	public LaunchFailedOnLockedDeviceException() {
		super(null, message, "OPERATION_FAILURE");
	}
}
