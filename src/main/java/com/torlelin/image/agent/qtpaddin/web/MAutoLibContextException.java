package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

/**
 * No JavaScript context to run the MAuto call in.
 */
public class MAutoLibContextException extends MAutoLibException {

	public MAutoLibContextException(String message) {
		super(null, message, InternalException.INTERNAL_ERROR);
	}
}
