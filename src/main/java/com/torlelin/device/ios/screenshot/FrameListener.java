package com.torlelin.device.ios.screenshot;

import java.awt.image.BufferedImage;

/**
 * An object that is notified upon availability of a new frame of the application's screen.
 */
public interface FrameListener {
    /**
     * Called when a new screen shot is available.
     * 
     * @param screen
     *            the screen image obtained from the device, or null when the screenshot client was closed
     */
    void newScreen(BufferedImage screen);
}
