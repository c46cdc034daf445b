/*
 * Wraps a CountDownLatch so that a shared callback runs once every expected completion has
 * arrived.
 */
package com.torlelin.device;

import java.util.concurrent.CountDownLatch;

/**
 * Calls the callback when the latch count reaches 0 
 *
 */
class LatchCompletion implements CompletionListener {
	
	private final CountDownLatch latch;
	private final CompletionListener callback;
	
	public LatchCompletion(final CountDownLatch latch, final CompletionListener callback) {
		this.latch = latch;
		this.callback = callback;
	}

	/**
	 * Synchronized so that only the call bringing the count to 0 sees it reach 0. Any later call
	 * finds 0 again and reruns the callback.
	 */
	@Override
	public synchronized void complete() {
		latch.countDown();
		if (latch.getCount() == 0) {
			callback.complete();
		}
	}

}
