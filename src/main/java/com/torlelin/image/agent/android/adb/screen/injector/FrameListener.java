/*
 * Callback that receives each captured frame with its size and rotated flag, and is told when
 * landscape changes.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public abstract interface FrameListener {
	public abstract void onFrame(Dimension size, BufferedImage image,
			boolean rotated);

	public abstract void setLandscape(boolean landscape);
}
