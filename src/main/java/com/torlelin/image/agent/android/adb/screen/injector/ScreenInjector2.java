/*
 * Common contract for screen image sources: start with quality and refresh rate, adjust both,
 * fetch images, release, and report liveness.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

public interface ScreenInjector2 {

	void start(final int quality, final int refreshRate);

	void setRefreshRate(final int refreshRate);

	void setQuality(final int quality);

	BufferedImage getImage();

	void release();

	boolean isAlive();

}
