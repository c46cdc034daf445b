package com.torlelin.logging.wait;

/**
 * Blocks until some work ends (or the waiter gives up); WaitLogger logs how long that took.
 */
public interface CompletionWaiter {

	void waitForCompletion();
}
