package com.torlelin.image;

import java.awt.Dimension;

/**
 * Something whose current screen a recorder can capture: the desktop or a device.
 */
public interface ScreenProvider extends ScreenSource {

	/**
	 * The size of the screen; by default the size of the last screen kept.
	 */
	default Dimension getScreenSize() {
		return getScreenDimension();
	}

	/** The screen size, by the name that the recorders use. */
	default Dimension getScreenBoundsSize() {
		return getScreenSize();
	}
}
