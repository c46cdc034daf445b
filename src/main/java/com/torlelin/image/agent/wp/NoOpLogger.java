package com.torlelin.image.agent.wp;

import imagestudio.model.ProgressTracker;

import org.apache.log4j.Logger;

/**
 * Status tracker that ignores all calls.
 */
final class NoOpLogger extends ProgressTracker {

	/**
	 * Every override has an empty body, so start and report calls produce no output.
	 */
	@Override
	public final void start() {
		// does nothing
	}

	@Override
	public final void start(String s) {
		// does nothing
	}

	@Override
	public final void report(String pMsg, Logger pLogger) {
		// does nothing
	}
}
