package com.torlelin.device.ios.screenshot;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ImageHint;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads screenshots from the device over a socket and passes them on to the frame listener.
 */
public class ScreenshotClient implements ScreenshotControl, Runnable {
    private static final Logger _log = LoggerFactory.getLogger(ScreenshotClient.class);
    /**
     * Bounds each blocking read; a device silent for 30 s raises an IOException and closes the
     * client.
     */
    public static final int SOCKET_TIMEOUT_MS = 30 * 1000;

    private DeviceInfoImpl deviceInfo;
    private Socket socket;
    private volatile boolean alive;
    private FrameListener listener;
    /**
     * Capture threads are shared by all clients; each client occupies one thread until run()
     * returns.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("PSC-"));
    private final Future<?> captureTask;
    private final IosDevice connection;
    private int frameCount = 0;
    /**
     * Start of the current two-minute statistics window.
     */
    private long windowStartMillis = System.currentTimeMillis();
    private long byteCount = 0;
    /**
     * Frames are downscaled only when this is above 1.
     */
    private volatile int scaleFactor = 1;

    // Image options: no rotation in landscape
    static final Hashtable<String, Object> imageOptions = new Hashtable<>(1);
    static {
        ImageHint.ROTATE_IN_LANDSCAPE.putIntoHashtable(imageOptions, Boolean.FALSE);
    }

    @SneakyThrows
    ScreenshotClient(final Supplier<Socket> socketMaker,
                     final DeviceInfoImpl deviceInfo,
                     final IosDevice conn,
                     final long timeout) {
        this.deviceInfo = deviceInfo;
        this.socket = socketMaker.get();
        // The socket comes from the supplier; the timeout is set before any read happens.
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        // Must be set before applyTimeout, which does nothing while the client is not alive.
        alive = true;
        connection = conn;
        applyTimeout(timeout);
        // Submitted last so run() sees every field already set.
        captureTask = executor.submit(this);
    }

    /**
     * Close and remove the corresponding ScreenshotClient for the given device info.
     *
     * @param deviceInfo
     *            the device info
     */
    public static void evict(final DeviceInfoImpl deviceInfo) {
        ScreenshotCache.evict(deviceInfo);
    }

    /**
     * Map the serial of a device to determine screenshot client uniqueness - keep only one screenshot client per
     * device.
     *
     * @param deviceInfo
     *            the device for which we want to acquire a cache key
     * @return the key, based on the device serial
     */
    private static String cacheKey(final DeviceInfoImpl deviceInfo) {
        return ScreenshotCache.cacheKey(deviceInfo);
    }

    /**
     * Acquire a {@link ScreenshotClient} for the given device.
     * <p>
     * If a live one has already been allocated, the same is returned.
     * </p>
     *
     * @param socketMaker
     *            supplies the socket connected to the device
     * @param deviceInfo
     *            information about the device
     * @param connection
     *            a reference to the connection ({@link IosDevice} of the device
     * @param timeout
     *            the timeout (image rate) in milliseconds
     * @return a screenshot client
     */
    public static ScreenshotClient getOrCreate(final Supplier<Socket> socketMaker,
                                               final DeviceInfoImpl deviceInfo,
                                               final IosDevice connection,
                                               final long timeout) {
        return ScreenshotCache.getOrCreate(socketMaker, deviceInfo, connection, timeout);
    }

    /**
     * Return whether we have an active ScreenshotClient for the given device.
     *
     * @param deviceInfo
     *            the device
     * @return true if a screenshot client is up and running for the given device; false otherwise
     */
    public static boolean isCached(final DeviceInfoImpl deviceInfo) {
        return ScreenshotCache.isCached(deviceInfo);
    }

    @Override
    public void setListener(final FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Cleared first so that the capture loop's read and write failures caused by this close
        // are not logged as warnings.
        alive = false;
        _log.info("PSC for " + deviceInfo.getSerialNumber() + " is closing.");
        IOUtils.closeQuietly(socket);
        if (listener != null) {
            // A null frame tells the listener that the client closed.
            listener.newScreen(null);
        }

        // Can be null when run() fails and calls close() before submit() has returned.
        // cancel(true) interrupts the capture thread, which the loop checks.
        if (captureTask != null) {
            captureTask.cancel(true);
        }
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public void setQuality(int quality) {
        // Ignored when there is no connection or the client is closed.
        if (connection != null && isAlive()) {
            connection.setQuality(quality);
        }
    }

    @Override
    public void setTimeout(final long timeout) {
        applyTimeout(timeout);
    }

    private void applyTimeout(final long timeout) {
        if (connection != null && isAlive()) {
            connection.setImageRate(timeout);
        }
    }

    @Override
    public void run() {
        // Image request (command code 125), sent before reading each frame
        byte[] bytCommand = new byte[] {0x1, 0, 0, 0, 125};
        byte[] sizeBuffer = new byte[4];

        _log.info("PSC for " + cacheKey(deviceInfo) + " started running.");
        // Each pass sends one request and reads one length-prefixed frame.
        while (isAlive() && !socket.isClosed() && !Thread.currentThread().isInterrupted()) {
            try {
                socket.getOutputStream().write(bytCommand);
            } catch (IOException ex) {
                // Errors after a deliberate close are expected and not logged.
                if (alive) {
                    _log.warn("PSC for " + cacheKey(deviceInfo) + " Could not write image request", ex);
                }
                close();
                break;
            }

            try {
                IOUtils.readFully(socket.getInputStream(), sizeBuffer);
                // Four-byte little-endian length; for example, bytes 00 10 00 00 give 4096.
                final int length =
                        ByteBuffer.wrap(sizeBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // A negative length skips the frame body and sends a new request.
                if (length < 0) {
                    _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of negative number was " +
                            "received");
                    continue;
                }

                // Limit of 16,777,216 bytes. A larger length throws IOException, which the handler
                // below turns into close().
                if (16 * 1024 * 1024 < length) {
                    final String msg =
                            "Invalid response size was read from iOS device - response size was too large: " + length;
                    _log.error(msg);
                    throw new IOException(msg);
                }

                final byte[] imageBuffer = new byte[length];
                IOUtils.readFully(socket.getInputStream(), imageBuffer);

                // The empty body is read before this check, which keeps the stream aligned; a new
                // image is then requested.
                if (length == 0) {
                    _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Image size of 0 was received will asked " +
                            "image again.");
                    continue;
                }

                BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBuffer));
                // A frame that ImageIO cannot decode gives null, which is passed on to downscale
                // and applyHints.
                if (scaleFactor > 1) {
                    image = ImageUtils.downscale(image, scaleFactor);
                }

                recordCapture(length);

                deliverImage(ImageUtils.applyHints(image, imageOptions));
            } catch (IOException ex) {
                if (alive) {
                    _log.warn("PSC for " + deviceInfo.getSerialNumber() + " Could not read image response", ex);
                }
                close();
                break;
            } catch (Exception ex) {
                // Any other failure closes the client and rethrows it into the task's Future.
                _log.error("PaltielXScreenshotClient got Exception: ", ex);
                close();
                throw ex;
            }
        }
    }

    private void recordCapture(final int bytes) {
        ++frameCount;
        byteCount += bytes;

        // Every two minutes, the statistics are published to deviceInfo and then reset.
        if (System.currentTimeMillis() - windowStartMillis > TimeUnit.MINUTES.toMillis(2)) {
            // Divides by a fixed 120 s whatever time has really passed. For example, 6,144,000
            // bytes gives 51,200 B/s, or 50 KB/s.
            final long avgBytes = byteCount / 120L;
            final long kb = avgBytes / 1024L;
            _log.debug("PSC for " + deviceInfo.getSerialNumber() + " total capture count (120 sec): " + frameCount +
                    ", byte/sec: " + avgBytes);

            windowStartMillis = System.currentTimeMillis();
            deviceInfo.setScreenFrameCount(frameCount);
            deviceInfo.setScreenKbPerSecond(kb);
            deviceInfo.setScreenStatsTime(windowStartMillis);

            frameCount = 0;
            byteCount = 0;
        }
    }

    private void deliverImage(final BufferedImage frame) {
        // The field is read once, so the null check and the call use the same listener even if
        // setListener runs meanwhile.
        final FrameListener ref = listener;
        if (ref == null) {
            return;
        }
        ref.newScreen(frame);
    }
}
