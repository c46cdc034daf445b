/*
 * Settings for a minicap client: a timeout for each lifecycle phase, an image scale factor and a
 * rotation switch.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

public interface MinicapConfig {

	Duration getStartTimeout();

	Duration getConnectTimeout();

	Duration getReadTimeout();

	Duration getStopTimeout();

	Duration getIdleTimeout();
	
	Duration getCreationTimeout();

	double getImageScale();

	boolean isRotationEnabled();
}
