package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

/**
 * Listener interface that gets called when a new image data was received
 */
public interface ImageListener {

    /**
     * Given an image object
     *
     * @param bufferedImage - new image
     */
    void onImage(BufferedImage bufferedImage);

}
