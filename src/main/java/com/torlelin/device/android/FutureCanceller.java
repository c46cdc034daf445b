/*
 * Runnable that cancels a Future with interruption, so the keyboard client can abandon a pending
 * reply read from another thread.
 */
package com.torlelin.device.android;

import java.util.concurrent.Future;

class FutureCanceller implements Runnable {
	final KeyboardSocketClient outer;
	final Future task;

	FutureCanceller(KeyboardSocketClient outer, Future task) {
		super();
		this.outer = outer;
		this.task = task;
	}

	public void run() {
		task.cancel(true);
	}

}
