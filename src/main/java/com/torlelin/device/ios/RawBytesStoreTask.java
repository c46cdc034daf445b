/*
 * Final stage in raw-bytes mode: stores each received byte array as the reader's latest bytes and
 * publishes it without decoding.
 */
package com.torlelin.device.ios;

class RawBytesStoreTask
      extends PipelineStage<byte[], Void>
{
   final ScreenImageReader owner;

   RawBytesStoreTask(ScreenImageReader arg)
   {
      owner = arg;
   }

   @Override
   public boolean process()
         throws InterruptedException
   {
      final byte[] imageBytes = takeInput();
      owner.lastImageBytes.set(imageBytes);
      owner.publishImage();
      return owner.isRunning();
   }
}
