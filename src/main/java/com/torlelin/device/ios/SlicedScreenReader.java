/*
 * Runs a background loop that rebuilds an iOS device screen from sliced frames for a
 * ScreenClientImageReader. The JSON of each polled frame becomes a ScreenDraw. A reset frame
 * carries one full image that replaces latestImage; other frames carry encoded slices drawn onto
 * the existing latestImage at their x and y. Each iteration hands latestImage to the listener,
 * reports stats every two minutes and paces through rateLimiter. Any error closes the screen and
 * ends the loop.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

class SlicedScreenReader implements Runnable {
    
    final ScreenClientImageReader screen;
    volatile boolean stop;
    
    public SlicedScreenReader(ScreenClientImageReader screen) {
        super();
        this.screen = screen;
        stop = false;
    }
    
    public void setStop() {
        stop = true;
    }
    
    public boolean isStopped() {
        return stop;
    }
    
    /**
     * A reset frame gets the whole slice array on its reset instruction. Otherwise each
     * instruction gets the bytes from offset_in_bytes up to offset_in_bytes plus size; for
     * example, offset 0 and size 500 give bytes 0 to 499.
     */
    private ScreenDraw parseScreenDraw(IosSlicedImage iosSlicedImage) {

        Gson gson = new Gson();

        byte[] slicesData = iosSlicedImage.getSlicesData();
        ScreenDraw draw = gson.fromJson(iosSlicedImage.getJsonMetadata(), ScreenDraw.class);

        if (draw.isResetIOS()) {
            DrawInstraction resetInstraction = draw.getResetInstraction();
			resetInstraction.setData(slicesData);
        } else {
            for (int i = 0; i < draw.getInstractions().length; i++) {
                DrawInstraction instraction = draw.getInstractions()[i];
                instraction.setData(Arrays.copyOfRange(slicesData, instraction.getOffset_in_bytes(),
                        instraction.getOffset_in_bytes() + instraction.getSize()));
            }
        }

        return draw;
    }

    /**
     * Returns the total encoded bytes of the slices or full image drawn, which run adds to its
     * bandwidth total.
     */
    private long applySlices(ScreenDraw screenDraw) {
        try {

            long totalImageSize = 0;

            if (screenDraw != null) {
                BufferedImage reconstructedImage = null;

                // a reset instraction carries a full screen image
                if (screenDraw.isResetIOS()) {
                    // full screen - reset draw
                    DrawInstraction resetInstractionMeta = screenDraw.getResetInstraction();
                    byte[] resetInstractionData = resetInstractionMeta.getData();

                    totalImageSize += resetInstractionData.length;

                    // draw full screen
                    BufferedImage newBufferedImage = ImageIO
                            .read(new ByteArrayInputStream(resetInstractionData));
                    screen.latestImage.set(newBufferedImage);
                    reconstructedImage = newBufferedImage;
                } else {
                    // partial drawing
                    reconstructedImage = screen.latestImage.get();

                    // A partial frame needs a base image. Before any reset frame has arrived there
                    // is none, and the thrown error makes run close the screen.
                    if (reconstructedImage == null) {
                        String msg = "Current image does not exist. Cannot update image with slices data";

                        ScreenClientImageReader._log.error(msg);
                        throw new RuntimeException(msg);
                    }

                    for (int i = 0; i < screenDraw.getInstractions().length; ++i) {
                        DrawInstraction drawInstraction = screenDraw.getInstractions()[i];

                        byte[] drawInstractionData = drawInstraction.getData();

                        totalImageSize += drawInstractionData.length;

                        // Each slice is drawn in place onto the object already held in
                        // latestImage, so the listener sees the update without a new set.
                        BufferedImage convertedImage = ImageIO.read(new ByteArrayInputStream(drawInstractionData));
                        Graphics graphics = reconstructedImage.getGraphics();
                        try {
                            graphics.drawImage(convertedImage, drawInstraction.getX(),
                                    drawInstraction.getY(), null);
                        } finally {
                            // Disposes the Graphics even when drawImage throws.
                            graphics.dispose();
                        }
                    }
                }
            } else {
                ScreenClientImageReader._log.warn("Cannot get sliced image from ios device");
            }

            return totalImageSize;

        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped, checked ones included, for the catch in
            // run.
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void run() {
        long lastTime = System.currentTimeMillis();
        long intervalSize = 0;
        long frames = 0;
        while (!stop) {
            try {
                
                // Marks the start of this iteration for the rate limiter, which takeElapsed uses
                // at the end of the loop.
                screen.rateLimiter.restartTiming();
                // read image
                IosSlicedImage iosSlicedImage = screen.screenClient.getOneSlicedImage();
                long readEnd = System.currentTimeMillis();

                
                // A poll that returned no image skips parsing and drawing, but the frame is still
                // counted and the listener still notified.
                ScreenDraw screenDraw = iosSlicedImage == null ? null : parseScreenDraw(iosSlicedImage);
                
                // Image drawing; a poll with no frame draws nothing
                long dataSize = screenDraw == null ? 0 : applySlices(screenDraw);
                long drawEnd = System.currentTimeMillis();
                
                intervalSize += dataSize;
                frames++;
                FrameListener frameListener = screen.listener;
                if (frameListener != null)
                    frameListener.newScreen(screen.latestImage.get());

                long newTime = System.currentTimeMillis();
                // Whole seconds by integer division, so stats appear after at least 121 seconds;
                // for example, 121,000,000 bytes over 121 s report 1,000,000 bytes/sec, or 976
                // KB/sec.
                long intervalLength = (newTime - lastTime) / 1000;
                if (intervalLength > 120) { // Report BW Every 2 minutes
                    long bytesPerSec = intervalSize / intervalLength;
                    ScreenClientImageReader._log.info("Screen stats for " + screen.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSec + ", frames: " + frames);
                    screen.deviceInfo.setScreenFrameCount(frames);
                    screen.deviceInfo.setScreenKbPerSecond(bytesPerSec/1024);
                    screen.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
                    lastTime = newTime;
                    intervalSize = 0;
                    frames = 0;
                    lastTime = System.currentTimeMillis();
                }
                
                // Hands the pacing of the loop to the rate limiter, passing 50 ms.
                screen.rateLimiter.takeElapsed(Duration.ms(50));
                
                
                
            } catch (Throwable e) {
                screen._log.error("Error reading images", e);
                screen.close();
                // Leaves the loop after closing the screen, so the thread ends without a separate
                // report.
                break;
            }
        }
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast lets a checked throwable pass through a method that declares only T.
        throw (T) thrown;
    }
    
}
