package com.torlelin.logging.wait;

import org.apache.log4j.Logger;

/**
 * Runs a wait and logs how long it took, after the given message: "runCodedUITest() waited " gives
 * "runCodedUITest() waited 1200 ms".
 */
public final class WaitLogger {
	private static final Logger log = Logger.getLogger(WaitLogger.class);

	private WaitLogger() {
	}

	public static void waitWithLog(String message, CompletionWaiter waiter) {
		long start = System.currentTimeMillis();
		try {
			waiter.waitForCompletion();
		} finally {
			log.debug(message + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
