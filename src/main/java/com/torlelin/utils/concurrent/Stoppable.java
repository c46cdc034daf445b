package com.torlelin.utils.concurrent;

/**
 * Something running that a stopper task or its owner can ask to stop.
 */
public interface Stoppable {
	void stop();
}
