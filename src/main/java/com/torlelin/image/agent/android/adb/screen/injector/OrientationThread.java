/*
 * Runs dev.getOrientation on a separate thread, so OrientationManager can poll isFinished and give
 * up after its own timeout rather than block.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AndroidDevice;

/**
 * Reads the device orientation once. getOrientation returns 0 until run has finished.
 */
class OrientationThread extends Thread {
	private int orientation = 0;
	private volatile boolean finished = false;
	AndroidDevice dev;
	final OrientationManager owner;

	public OrientationThread(OrientationManager owner, AndroidDevice dev) {
		super();
		this.owner = owner;
		this.dev = dev;
	}

	@Override
	public void run() {
		orientation = dev.getOrientation();
		// finished is volatile and is written after orientation, so a caller that sees true also
		// sees the value that run stored.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getOrientation() {
		return orientation;
	}

}
