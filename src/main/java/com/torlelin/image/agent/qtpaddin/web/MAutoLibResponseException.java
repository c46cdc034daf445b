package com.torlelin.image.agent.qtpaddin.web;

/**
 * The page gave no response, an unparsable one, or reported the call as failed.
 */
public class MAutoLibResponseException extends MAutoLibException {

	public MAutoLibResponseException(String message) {
		super(message);
	}
}
