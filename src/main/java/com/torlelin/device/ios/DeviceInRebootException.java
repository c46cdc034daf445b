/*
 * Internal error with no cause, tagged with the DEVICE_INTERACTION code and the caller's message.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

public class DeviceInRebootException extends InternalException {

	private static final long serialVersionUID = 3112594091305765030L;

	public DeviceInRebootException(String message) {
		super(null, message, "DEVICE_INTERACTION");
	}

}
