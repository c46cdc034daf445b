/*
 * An exception for a locked device. The message puts the caller's details on the first line and
 * the fixed unlock instruction on the next.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.InternalException;

public class DeviceLockedException extends InternalException {
	public static final String ERROR_MESSAGE = 
		"The device is locked. Please unlock it and try again.";

	public DeviceLockedException(Throwable e, String details, String category) {
	    super(e, details + "\n" + ERROR_MESSAGE, category);
    }

}
