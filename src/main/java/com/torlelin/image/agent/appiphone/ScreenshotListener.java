package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.screenshot.FrameListener;

import java.awt.image.BufferedImage;

/**
 * Takes the frames of the injector's screenshot client. Each frame is stored as a full image, and
 * the first one marks the injector connected, as no instrumentation socket does when the frames come
 * from a screenshot client.
 */
final class ScreenshotListener implements FrameListener {
	private final IosInjector injector;

	ScreenshotListener(IosInjector injector) {
		this.injector = injector;
	}

	@Override
	public void newScreen(BufferedImage screen) {
		if (screen == null) {
			IosInjector._log.info("Screenshot client of " + injector.getHost() + " was closed");
			return;
		}
		injector.storeScreenImage(false, screen);
		if (!injector.connected) {
			injector.connected = true;
		}
	}
}
