/*
 * One-shot listener for waitForScreen: when a frame whose index reaches the awaited one arrives,
 * it offers that index into the capacity-one queue the waiting thread blocks on. Further offers
 * simply fail while the queue is full, and onStop only logs.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

import java.util.Queue;

class ScreenWaiter implements ScreenListener {
	final int index;
	final Queue<Object> queue;
	final MinicapClient owner;

	ScreenWaiter(final MinicapClient client, final int index, final Queue<Object> semaphore) {
		this.owner = client;
		this.index = index;
		this.queue = semaphore;
	}

	// ==============================> minicap listener callbacks <==============================

	@Override
	public void onFrame(final int index, final ScreenDraw draw) {
		if (this.index <= index) {
			queue.offer(index);
		}
	}

	@Override
	public void onStop() {
		MinicapClient.LOG.logDebug(() -> "I've suddenly terminated (device#" + owner.deviceId + ')');
	}

	@Override
	public String toString() {
		return "new-screen-waiter";
	}
};
