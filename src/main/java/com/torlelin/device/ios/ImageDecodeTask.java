/*
 * Middle render stage: decodes each whole byte array with the agent's jpegOptions decoder,
 * converts the result with toScreenshot and emits the image to the scaling stage.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;

class ImageDecodeTask
   extends PipelineStage<byte[], BufferedImage>
{
   final ScreenImageReader owner;

   ImageDecodeTask(ScreenImageReader arg)
   {
      owner = arg;
   }

   @Override
   public boolean process()
      throws IOException, InterruptedException
   {
      byte[] imageIn = takeInput();
      BufferedImage image = ValeriaScreenshotSupplier.toScreenshot(owner.agent.jpegOptions.decodeImage(imageIn, 0, imageIn.length));
      emit(image);
      return owner.isRunning();
   }
}
