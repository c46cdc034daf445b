/*
 * Thread that reads the device orientation once, then sets the volatile received flag, so a poller
 * that sees true also sees the orientation written before it.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AbstractAndroidDevice;

final class OrientationFetcher extends Thread {
	volatile boolean received = false;
	int orientation = 0;
	private AbstractAndroidDevice deviceInfo;

	public OrientationFetcher(OrientationManager orientationManager, AbstractAndroidDevice deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public final void run() {
		this.orientation = this.deviceInfo.getOrientation();
		received = true;
	}
}
