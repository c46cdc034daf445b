package com.torlelin.device;

/**
 * Nothing listens on the device port that a connection through the device bridge asked for.
 */
public class PortNotFoundOnDeviceException extends RuntimeException {

	public PortNotFoundOnDeviceException() {
		super("Port not found on the device");
	}
}
