package com.torlelin.device;

/**
 * Whether an application launch on a device is still in progress; a launch ends it whether it
 * succeeded or failed.
 */
public class LaunchState {

	private volatile boolean launching = false;

	public boolean isLaunching() {
		return launching;
	}

	public void setLaunching(boolean launching) {
		this.launching = launching;
	}
}
