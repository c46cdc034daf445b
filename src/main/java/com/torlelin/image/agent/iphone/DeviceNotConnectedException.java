/*
 * An exception for a disconnected device. The message puts the caller's details on the first line
 * and the fixed reconnect instruction on the next.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.InternalException;

public class DeviceNotConnectedException extends InternalException {
	public static final String ERROR_MESSAGE = 
		"The device is not connected. Please reconnect it and try again.";

	public DeviceNotConnectedException(Throwable e, String details, String category) {
	    super(e, details + "\n" + ERROR_MESSAGE, category);
    }

}
