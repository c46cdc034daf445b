package com.torlelin.image;

import com.torlelin.device.mirror.Screen;

import java.awt.Dimension;

/**
 * Something that gives the current screen of a device: a device controller, a screen mirror or a
 * desktop. A captured screen itself is a Snapshot.
 */
public interface ScreenSource {

	/**
	 * The current screen; refresh asks for a new capture rather than the last one kept.
	 */
	Screen getScreen(boolean refresh);

	/**
	 * The size of the screen, taken from the last screen kept when the source does not know it
	 * otherwise.
	 */
	default Dimension getScreenDimension() {
		Screen screen = getScreen(false);
		return screen == null ? null : new Dimension(screen.getWidth(), screen.getHeight());
	}
}
