/*
 * Signals that an event was added before its gesture was started, reported as a user input error
 * with a fixed message and no cause.
 */
package com.torlelin.image.agent.commands.multitouch;

import com.torlelin.image.agent.InternalException;

public class GestureNotStartedException extends InternalException {
	public static final String ERROR_GESTURE_NOT_STARTED = "Gesture must be started before adding events";
	public GestureNotStartedException() {
		super(null, ERROR_GESTURE_NOT_STARTED, "USER_INPUT_ERROR");
	}
}
