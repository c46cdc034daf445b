package com.torlelin.device;

import java.util.concurrent.Callable;

/**
 * Background job that gets Chrome past its first-run activity on an Android device while the
 * Chrome client connects; the result tells whether the activity was skipped.
 */
class ChromeFirstRunSkipper implements Callable<Boolean> {
	private final AndroidDevice2 device;

	ChromeFirstRunSkipper(AndroidDevice2 device) {
		this.device = device;
	}

	@Override
	public Boolean call() {
		return device.skipChromeFirstRun();
	}
}
