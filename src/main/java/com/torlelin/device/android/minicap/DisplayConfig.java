/*
 * Read-only display capture settings: several timeouts, an image scale factor and a lock flag.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

public interface DisplayConfig {
	Duration getStartTimeout();
	Duration getStopTimeout();
	Duration getReadTimeout();
	Duration getRetryTimeout();
	Duration getSizeTimeout();
	double getImageScale();
	boolean isLocked();
}
