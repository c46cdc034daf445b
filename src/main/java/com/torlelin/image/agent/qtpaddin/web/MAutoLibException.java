package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

/**
 * A failure of a call into the MAuto page library. Its message is the page's error text, so a
 * caller can tell an undefined library from other failures.
 */
public class MAutoLibException extends InternalException {

	public MAutoLibException(Throwable cause, String message, String causeId) {
		super(cause, message, causeId);
	}

	public MAutoLibException(String message) {
		super(null, message, InternalException.OPERATION_FAILURE);
	}
}
