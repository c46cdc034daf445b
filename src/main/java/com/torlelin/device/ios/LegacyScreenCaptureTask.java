/*
 * Capture loop for LegacyIosImageReader: until stop is set, it fetches a PNG screenshot for the
 * device, decodes it, stores it in lastImage and passes it to the listener, then sleeps out the
 * rest of the frame interval. About every two minutes it publishes byte and frame statistics to
 * the device, and any Throwable closes the reader and ends the loop.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

final class LegacyScreenCaptureTask implements Runnable {
   volatile boolean stop;
   private LegacyIosImageReader reader;

   public LegacyScreenCaptureTask(LegacyIosImageReader reader) {
      this.reader = reader;
      this.stop = false;
   }

   @Override
   public final void run() {
      long sleepDuration = this.reader.getImageRate();
      long delay = System.currentTimeMillis();
      long counter = 0L;
      long total = 0L;

      while(!this.stop) {
         try {
            long snap = System.currentTimeMillis();

            BufferedImage img;
            byte[] data;
            if ((data = this.reader.screenService.getDeviceScreenshotPng(this.reader.device.getSerialNumber())) != null) {
               counter += (long)data.length;
               ++total;
               img = ImageIO.read(new ByteArrayInputStream(data));
               // Data that ImageIO cannot decode (read returns null) still counts toward bytes and
               // frames but is neither stored nor sent.
               if (img != null) this.reader.lastImage.set(img);
               ImageListener listener;
               if ((listener = this.reader.listener) != null && img != null) {
                  listener.onImage(img);
               }
            }

            // Sleep is the interval minus the fetch time: with a 1000 ms rate and a 300 ms fetch,
            // it sleeps 700 ms; a 980 ms fetch leaves 20, under the 50 ms floor, so no sleep.
            sleepDuration = this.reader.getImageRate() - (System.currentTimeMillis() - snap);
            long rate;
            // rate is whole seconds since the last report, so stats publish once it reaches 121,
            // and the division never sees zero.
            if ((rate = (System.currentTimeMillis() - delay) / 1000L) > 120L) {
               long bytesPerSecond = counter / rate;
               LegacyIosImageReader._log.info("Screen stats for " + this.reader.device.getSerialNumber() + " bytes/sec: " + bytesPerSecond + ", frames: " + total);
               this.reader.device.setScreenFrameCount(total);
               this.reader.device.setScreenKbPerSecond(bytesPerSecond / 1024L);
               this.reader.device.setScreenStatsTime(System.currentTimeMillis());
               counter = 0L;
               total = 0L;
               delay = System.currentTimeMillis();
            }

            if (sleepDuration > 50L) {
               Thread.sleep(sleepDuration);
            }
         } catch (Throwable e) {
            LegacyIosImageReader._log.error("Error reading images", e);
            this.reader.close();
            break;
         }
      }

   }
}
