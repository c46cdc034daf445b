/*
 * Holds a file and an image so the controller's doSaveImage can run later, called by whatever
 * executes this Runnable.
 */
package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.io.File;

final class ImageSaveRunnable implements Runnable
{
    private File imageFile;
    private BufferedImage image;
    private Controller controller;
    
    ImageSaveRunnable(final Controller controller, final File imageFile, final BufferedImage image) {
        this.controller = controller;
        this.imageFile = imageFile;
        this.image = image;
    }
    
    @Override
	public final void run() {
        this.controller.doSaveImage(this.imageFile, this.image);
    }
}
