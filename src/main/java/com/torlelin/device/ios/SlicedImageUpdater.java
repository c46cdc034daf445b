/*
 * Keeps a device screen image current by repeatedly fetching sliced updates from the reader's
 * screen client. Each response carries JSON metadata describing the frame plus one blob of encoded
 * image bytes. A reset frame replaces the whole image, while a slice frame cuts each slice out of
 * the blob by offset and size, decodes it and draws it at its x,y onto the last image. After each
 * frame the listener gets the last image, and roughly every two minutes byte and frame statistics
 * are stored on the device. Any error closes the reader and ends the loop.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Internal class that reads sliced screen images from the device and applies them to the current image
 */
final class SlicedImageUpdater implements Runnable {
    volatile boolean stop;
    private IosScreenImageReader source;

    public SlicedImageUpdater(IosScreenImageReader c) {
        this.source = c;
        this.stop = false;
    }

    /**
     *
     * @param screenDraw - IOS screenshot data
     * @return amount of data in bytes
     */
    private long applyDraw(ScreenDraw screenDraw) throws IOException {
        // Returns the total encoded bytes applied, which run adds up for throughput statistics.
        long imageSize = 0;
        if (screenDraw != null) {
            BufferedImage image = null;
            // A reset frame decodes one complete image and replaces lastImage with it.
            if (screenDraw.isResetIOS()) {
                byte[] imageData = screenDraw.getResetInstraction().getData();
                imageSize += imageData.length;
                ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
                image = ImageIO.read(imageStream);
                this.source.lastImage.set(image);

            } else {
                // Slices are drawn in place onto the current image, so the listener receives the
                // same object after each update.
                image = this.source.lastImage.get();
                if (image != null) {
                    for (int i = 0; i < screenDraw.getInstractions().length; i++) {
                        DrawInstraction instraction = screenDraw.getInstractions()[i];
                        byte[] imageData = instraction.getData();
                        imageSize += imageData.length;
                        ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
                        BufferedImage imageSlice = ImageIO.read(imageStream);
                        // Each slice gets its own Graphics, which is disposed after drawing.
                        Graphics graphics = image.getGraphics();
                        try {
                            graphics.drawImage(imageSlice, instraction.getX(), instraction.getY(), null);
                        } finally {
                            graphics.dispose();
                        }
                    }
                } else {
                    String msg = "Current image does not exist. Cannot update image with slices data";
                    IosScreenImageReader._log.error(msg);
                    // Thrown when slices arrive before any reset frame; run catches it and closes
                    // the reader.
                    throw new RuntimeException(msg);
                }

            }
        }  else {
            // A null draw applies nothing and counts zero bytes.
            IosScreenImageReader._log.warn("Cannot get sliced image from ios device");
        }
        return imageSize;
    }

    @Override
    public final void run() {
        long frameProcessStarted = 0;
        // Primes the image rate before the loop starts.
        this.source.getImageRate();
        long imageBytesReadors = 0;
        long imageBytesReceivedInSecond = 0;
        long frames = 0;
        long startTimeInSecond = System.currentTimeMillis();
        while (!this.stop) {
            try {
                ScreenDraw screenDraw = null;
                frameProcessStarted = System.currentTimeMillis();
                IosSlicedImage response = this.source.screenClient.getOneSlicedImage();
                Gson screenDrawInstruction = new Gson();
                byte[] imageData = response.getSlicesData();
                screenDraw = screenDrawInstruction.fromJson(response.getJsonMetadata(), ScreenDraw.class);
                if (screenDraw.isResetIOS()) {
                    // A reset frame takes the whole blob.
                    byte[] data = imageData;
                    DrawInstraction currentFrame = screenDraw.getResetInstraction();
                    currentFrame.setData(data);
                } else {
                    for (int i = 0; i < screenDraw.getInstractions().length; i++) {
                        DrawInstraction currentFrame = screenDraw.getInstractions()[i];
                        // Each slice takes its own range of the blob: offset 100 and size 50 copy
                        // bytes 100 to 149. A range past the end is padded with zeros, and an
                        // offset beyond the blob throws.
                        byte[] data = Arrays.copyOfRange(imageData, currentFrame.getOffset_in_bytes(), currentFrame.getOffset_in_bytes() + currentFrame.getSize());
                        currentFrame.setData(data);
                    }
                }
                imageBytesReadors += applyDraw(screenDraw);
                frames++;
                ImageListener callback = this.source.listener;
                if (callback != null) {
                    callback.onImage(this.source.lastImage.get());
                }
                long frameProcessDuration = System.currentTimeMillis() - frameProcessStarted;
                long delay = this.source.getImageRate() - frameProcessDuration;
                // Whole seconds since the statistics were last reset. After more than 120, bytes
                // per second are stored on the device and the counters restart; for example
                // 12,100,000 bytes over 121 seconds gives 100,000 bytes/sec and 97 KB/sec.
                long duration = ((System.currentTimeMillis() - startTimeInSecond) / 1000L);
                if (duration > 120) {
                    imageBytesReceivedInSecond = imageBytesReadors / duration;
                    IosScreenImageReader._log.info("Screen stats for " + this.source.device.getSerialNumber() + " bytes/sec: " + imageBytesReceivedInSecond + ", frames: " + frames);
                    this.source.device.setScreenFrameCount(frames);
                    this.source.device.setScreenKbPerSecond(imageBytesReceivedInSecond / 1024);
                    this.source.device.setScreenStatsTime(System.currentTimeMillis());
                    imageBytesReadors = 0;
                    frames = 0;
                    startTimeInSecond = System.currentTimeMillis();
                }
                // A remaining delay of 50 ms or less is skipped, so the next frame is requested at
                // once.
                if (delay > 50) {
                    Thread.sleep(delay);
                }
            } catch (Throwable e) {

                IosScreenImageReader._log.error("Error reading images", e);
                // Any failure closes the source and ends the loop without retrying.
                this.source.close();
                break;
            }
        }
    }

}
