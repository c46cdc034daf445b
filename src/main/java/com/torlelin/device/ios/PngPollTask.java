/*
 * Runs the capture loop for a PngImageReader until stopped. Each pass fetches a PNG for the
 * owner's device serial through the owner's devices service, decodes it, and publishes it to
 * latestImage and the listener. Periodically it writes frame and throughput figures into the
 * device info. The owner's rate controller is restarted at the top of each pass and given a 50 ms
 * duration at its end. Any error closes the owner and ends the loop.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.utils.concurrent.Duration;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class PngPollTask implements Runnable {
    /**
     * volatile, so a setStop issued from close or from a newer reader on another thread is seen at
     * the loop's next check.
     */
    volatile boolean stop;
    final PngImageReader owner;

    public PngPollTask(PngImageReader owner)
    {
        this.owner = owner;
        stop = false;
    }

    public void setStop()
    {
        this.stop = true;
    }

    public boolean isStopped() {
        return stop;
    }

    @Override public void run() {
        long loopStart = System.currentTimeMillis();
        long totalBytes = 0;
        long totalFrames = 0;
        while (!stop) {
            try {
                owner.rateLimiter.restartTiming();
                byte[] pngBytes = owner.devicesService.getDeviceScreenshotPng(owner.deviceInfo.getSerialNumber());
                if (pngBytes != null) {
                    // Bytes and frames are counted before decoding, so payloads that fail to
                    // decode still count toward the statistics.
                    totalBytes += pngBytes.length;
                    totalFrames++;
                    // ImageIO.read returns null for bytes no registered reader recognizes. That
                    // null is neither stored nor passed to the listener.
                    BufferedImage img = decodeImage(pngBytes);
                    if (img != null) owner.latestImage.set(img);
                    // Read once into a local, so a listener swapped in by setListener mid-pass
                    // cannot change between the null check and the call.
                    FrameListener listener = owner.listener;
                    if (listener != null && img != null) {
                        listener.newScreen(img);
                    }
                }

                long loopNow = System.currentTimeMillis();
                // Integer division truncates, so a report first fires once 121 whole seconds have
                // passed. For example, 12,100,000 bytes over 121 s gives 100,000 bytes/s, which is
                // stored as 97 KB/s after the integer division by 1024.
                long loopSeconds = (loopNow - loopStart) / 1000;
                // report throughput statistics roughly every two minutes
                if (loopSeconds > 120) {
                    long bytesPerSecond = totalBytes / loopSeconds;
                    PngImageReader._log.info("Screen stats for " + owner.deviceInfo.getSerialNumber() + " bytes/sec: " + bytesPerSecond + ", frames: " + totalFrames);
                    owner.deviceInfo.setScreenFrameCount(totalFrames);
                    owner.deviceInfo.setScreenKbPerSecond(bytesPerSecond/1024);
                    owner.deviceInfo.setScreenStatsTime(System.currentTimeMillis());
                    // The window start and both counters reset together, so the next report covers
                    // only the following window.
                    loopStart = System.currentTimeMillis();
                    totalBytes = 0;
                    totalFrames = 0;
                }
                owner.rateLimiter.takeElapsed(Duration.ms(50L));
            } catch(Throwable t) {
                PngImageReader._log.error("Error reading images", t);
                // close sets this task's stop flag, cancels the future and releases the client.
                // break leaves the loop right away instead of waiting for that flag.
                owner.close();
                break;
            }
        }

    }

    private BufferedImage decodeImage(byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return ImageIO.read(in);
    }
}
