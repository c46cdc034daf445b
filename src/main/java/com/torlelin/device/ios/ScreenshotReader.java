/*
 * Streams screenshots from an iOS device through a native library reached over JNA. Construction
 * puts the device into developer mode, opens a native screenshot handle and submits a
 * ScreenshotTask to a shared thread pool. That task captures frames, stores the newest in
 * latestImage and passes each one to the listener. The native handle is shared between the
 * capturing thread and close, so every use and release of it happens under lock. A static map
 * keeps one reader per device id, and creating a new reader for a device stops the task of the one
 * it replaces.
 */
package com.torlelin.device.ios;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.NamedThreadFactory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenshotReader
    implements ScreenStream {
    private String deviceId = null;


    /**
     * Newest frame, replaced by the task after each capture.
     */
    AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(null);
    static final Logger _log = (LoggerFactory.getLogger((ScreenshotReader.class)));
    /**
     * One cached pool serves the tasks of all readers.
     */
    private static ExecutorService executor = Executors
        .newCachedThreadPool(new NamedThreadFactory("Titan-"));
    private Future<?> pollTask = null;
    ImageListener listener;
    /**
     * Native connection handle; null once close has released it.
     */
    ExperideviceLibrary.experi_screenshotr_t handle = null;
    Lock lock = new ReentrantLock(false);
    /**
     * Consecutive capture failures, reset by the task after each successful frame and read by it
     * to decide whether to restart.
     */
    int errorCount = 0;

    private ScreenshotTask reader = null;
    private static AtomicLong idCounter = new AtomicLong(0L);

    private long id = -1;

    /**
     * Delay between frames in milliseconds; -1 means getDelay has not resolved it yet.
     */
    private AtomicLong delayMs = new AtomicLong(-1);

    private static HashMap<String, ScreenshotReader> instances =
        new HashMap<String, ScreenshotReader>();
    /**
     * -1 selects the raw uncompressed capture in ScreenshotTask; any other value is passed to the
     * compressed capture.
     */
    int quality = -1;

    public ScreenshotReader(String deviceId, int quality) {
        this.deviceId = deviceId;
        this.quality = quality;
        this.id = idCounter.incrementAndGet();
        // init runs before registration, so if it throws, the reader already registered for this
        // device keeps running.
        init();
        if (instances.containsKey(deviceId)) {
            ScreenshotReader old = instances.remove(deviceId);
            // Only the stop flag is set; the old task finishes its current pass and then closes
            // its own handle when its loop exits.
            old.reader.stop = true;
            _log.info("Titan " + old.id + " was removed and stopped");
        }
        instances.put(deviceId, this);
    }

    @Override
    public final void setListener(ImageListener l) {
        listener = l;
    }

    /**
     * Initialize the screen reading capabilities for the device.
     * <p/>
     * This function will throw a runtime exception if something goes wrong with
     * screen capturing
     */
    final void init() {
        if (!IosDeviceUtils.setupDeveloperMode(this.deviceId)) {
            throw new IllegalStateException("Could not setup development mode on device " + deviceId);
        }

        PointerByReference p = new PointerByReference();
        int res = 0;
        // A non-zero result is the native error code.
        if ((res = ExperideviceLibrary.create_experishotr(this.deviceId, p)) != 0) {
            throw (new RuntimeException(
                "Could not create connection to device screen, error code: " + res));
        }
        this.handle = new ExperideviceLibrary.experi_screenshotr_t(p.getValue());
        // Each init creates a new task and replaces reader and pollTask, so close and isAlive act
        // on the most recent task only.
        this.reader = new ScreenshotTask(this);
        this.pollTask = executor.submit(this.reader);
    }

    /**
     * Close the connection to the device screen.
     * <p/>
     * This method should result in cleanup the internal resources which were
     * allocated for the connection and first of all should terminate readers
     * thread which do actual screenshot loop.
     */
    @Override
    public final void close() {
        _log.info("Closing image reader for " + deviceId);

        if (reader != null) {
            reader.stop = true;
            _log.info("Titan " + id + " set to stop");
        }

        if (pollTask != null) {
            // cancel(false) does not interrupt a running task, so the loop ends at its next stop
            // check.
            pollTask.cancel(false);
        }

        if (listener != null) {
            // A null image tells the listener the stream has ended; it is sent on every call to
            // close.
            listener.onImage(null);
        }

        // finally release internal resources used to establish connection
        lock.lock();
        try {
            if (this.handle != null) {
                ExperideviceLibrary.clean_experishotr(this.handle);
                this.handle = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean isAlive() {
        return (!this.reader.stop);
    }

    @Override
    public final void setDelay(long millis) {
        delayMs.set(millis);
    }

    final long getDelay() {
        // The delay is resolved once: 1000 ms by default, or twice the device's image.rate
        // property when it parses as an integer, so a rate of 250 gives 500 ms. setDelay overrides
        // it at any time, and setDelay(-1) makes the next call resolve it again.
        if (delayMs.get() == -1) {
            delayMs.set((1000l));

            AbstractDevice device =
                DeviceRegistry.getInstance().findBySerialNumber(this.deviceId);
            if (device != null) {
                String rate = device.getDeviceProperty("image.rate");
                if (rate != null) {
                    try {
                        delayMs.set(Integer.parseInt(rate) << 1);
                    } catch (Exception e) {
                        _log.warn("Invalid image.rate value");
                    }
                }
            }
        }
        return delayMs.get();
    }

    BufferedImage takeScreenshot(int quality) throws IOException {
        Pointer buffer = null;
        PointerByReference data = new PointerByReference();
        LongBuffer size = LongBuffer.allocate(1);
        int res = -1;
        long start = System.currentTimeMillis();
        lock.lock();
        try {
            // With no handle res stays -1, which is reported below as an acquisition error.
            if (this.handle != null) {
                res =
                    ExperideviceLibrary.get_one_compressed_screen(this.handle, data,
                        size, quality);
            }
        } finally {
            lock.unlock();
        }
        long duration = System.currentTimeMillis() - start;

        // Captures that take over two seconds are logged as warnings but still used.
        if (duration > 2000) {
            _log.warn("taking screenshot from device " + this.deviceId
                                + " took " + duration + " milliseconds");
        }

        byte[] array = null;
        try {
            if (res != 0) {
                _log.error("Screenshot for " + this.deviceId + " returned error code : "
                               + res);
                throw (new RuntimeException(
                    "Could not acquire image from device, error code: " + res));
            }
            buffer = data.getValue();
            // The native call writes the byte count into size; the bytes are copied onto the heap
            // before the native buffer is freed in the finally block.
            array = buffer.getByteArray(0L, (new Long(size.get()).intValue()));
        } finally {
            ExperideviceLibrary.experifree(buffer);
        }

        ByteArrayInputStream input = new ByteArrayInputStream(array);
        // The bytes are an encoded image; ImageIO returns null when no installed reader recognises
        // the format.
        return ImageIO.read(input);
    }

    /**
     * Converts an image to premultiplied ARGB format
     *
     * @param img - source image
     * @return the converted image
     */
    public final static BufferedImage toRgb(BufferedImage img) {
        try {
            BufferedImage image =
                img;

            BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB_PRE);

            // With no rendering hints, filter converts from the source color space to the
            // premultiplied ARGB target.
            ColorConvertOp colorConvert =
                new ColorConvertOp(null);

            colorConvert.filter(image, converted);
            img = converted;
        } catch (Exception e) {
            // On failure the warning is logged and the unconverted image is returned.
            _log.warn("Exception " + e + " converting image");
        }
        return img;
    }


}
