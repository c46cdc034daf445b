/*
 * Last render stage: passes each decoded image to onImageReceived for scaling and publishing, and
 * emits nothing.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class ImageScaleTask
      extends PipelineStage<BufferedImage, Void>
{
   final ScreenImageReader owner;

   ImageScaleTask(ScreenImageReader arg)
   {
      owner = arg;
   }

   @Override
   public boolean process()
      throws InterruptedException
   {
      final BufferedImage image = takeInput();
      owner.onImageReceived(image);
      return owner.isRunning();
   }
}
