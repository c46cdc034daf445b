/*
 * Receives each screen frame with its size, plus highlight and overlay toggles for how frames are
 * drawn.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public interface ScreenView {
	public void updateScreen(Dimension dim, BufferedImage screen, boolean force);
	public void setHighlight(boolean isHighlight);
	public void setShowOverlay(boolean isShowOverlay);

}
