/*
 * Callbacks a screen reader makes for each new frame and on connect and disconnect.
 */
package com.torlelin.image.agent.wp;

import java.awt.image.BufferedImage;

public interface ScreenImageListener {

	public void onFrame(BufferedImage frame0);
	
	public void onDisconnected();
	
	public void onConnected();
}
