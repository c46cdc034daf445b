/*
 * Runs the capture loop for one ScreenshotReader until its stop flag is set. Each pass takes a
 * frame, converts its colors when the OS requires it, publishes it to latestImage and the
 * listener, then sleeps for what remains of the frame delay. When quality is -1 the frame is built
 * here from raw device bytes whose header gives the width and height. Any failure closes the
 * reader; the first failure after a success also reinitializes it, which starts a new task, and
 * this one ends.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.OsUtils;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.LongBuffer;

/**
 * Internal class that performs the screenshot
 */
final class ScreenshotTask implements Runnable {
    /**
     * Volatile because close and a replacing reader set it from other threads.
     */
    volatile boolean stop;
    private ScreenshotReader source = null;

    public ScreenshotTask(ScreenshotReader c) {
        this.source = c;
        this.stop = false;
    }

    @Override
    public final void run() {
        long sleepTime;
        // Resolves and caches the delay before the first frame is timed.
        source.getDelay();


        while (!this.stop) {
            try {
                long start = System.currentTimeMillis();
                BufferedImage img = null;
                try {
                    if (source.quality == -1) {
                        img = takeScreenshot();
                    } else {
                        img = source.takeScreenshot(source.quality);
                    }
                } catch (RuntimeException e) {
                    // A failure after stop was requested, such as the handle being freed by close,
                    // ends the loop quietly.
                    if (this.stop) {
                        break;
                    }
                    throw e;
                }

                if (OsUtils.isColorConversionRequired()) {
                    img = ScreenshotReader.toRgb(img);
                }

                source.latestImage.set(img);
                ImageListener callback = source.listener;
                if (callback != null) {
                    callback.onImage(img);
                }

                long duration = System.currentTimeMillis() - start;
                // Sleeps only for the rest of the period: a 1000 ms delay and a 300 ms frame give
                // 700 ms, and a frame slower than the delay starts the next one at once.
                sleepTime = source.getDelay() - duration;
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
                source.errorCount = 0;
            } catch (Throwable e) {
                source.errorCount++;
                ScreenshotReader._log.error("Error reading images", e);
                source.close();
                if (this.stop) {
                    return;
                }
                // Only the first failure since the last success restarts the reader; init submits
                // a new task and this one returns, so a second consecutive failure leaves the
                // reader closed.
                if (source.errorCount == 1) {
                    source.init();
                }
                return;
            }
        }
        source.close();
    }

    private BufferedImage takeScreenshot() {
        int res = -1;
        PointerByReference data = new PointerByReference();
        LongBuffer size = LongBuffer.allocate(1);
        source.lock.lock(); // close frees the handle under this lock
        try {
            if (this.source.handle != null) {
                res = ExperideviceLibrary.get_one_screen(this.source.handle, data, size);
            }
        } finally {
            source.lock.unlock();
        }

        if (res != 0) {
            throw (new RuntimeException("Could not acquire image from device, error code: " + res));
        }
        Pointer buffer = data.getValue();
        byte data1[];
        try {
            data1 = buffer.getByteArray(0, new Long(size.get()).intValue());
        } finally {
            ExperideviceLibrary.experifree(buffer);
        }

        // Throws when the header lacks either dimension.
        IconSizeReader reader = new IconSizeReader(data1);

        ColorSpace space = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        int bits[] = {8, 8, 8, 8};
        int bandOffsets[] = {0, 1, 2, 3};

        ComponentColorModel colorModel = new ComponentColorModel(space, bits, true, false, ComponentColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);

        // Four interleaved bytes per pixel in RGBA order, with rows packed at a stride of four
        // times the width.
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
            reader.width, reader.height, 4 * reader.width, 4, bandOffsets, null);

        BufferedImage image = new BufferedImage(colorModel, raster, false, null);

        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        if (pixels != null && pixels.length == (4 * reader.width * reader.height)) {
            // Pixel bytes start at offset 8 of the device data; a 640x960 frame copies 2,457,600
            // bytes, and data shorter than the offset plus that length makes arraycopy throw.
            System.arraycopy(reader.data, 8, pixels, 0, 4 * reader.width * reader.height);
        } else {
            throw new RuntimeException("wrong data size");
        }
        return image;
    }
}
