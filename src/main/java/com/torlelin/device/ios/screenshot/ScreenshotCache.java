package com.torlelin.device.ios.screenshot;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.image.agent.InternalException;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a controlled access to the {@link ScreenshotClient} instances. We maintain one cache to ensure no clients
 * are created outside this class, and thus ensure the integrity of the cache.
 */
public class ScreenshotCache {
    private static final Logger log = LoggerFactory.getLogger(ScreenshotCache.class);
    /**
     * Keyed by device serial, so there is at most one client per device. The lock makes look-up,
     * replacement and insertion a single step across all methods.
     */
    private static Map<String, ScreenshotClient> cache = new ConcurrentHashMap<>();
    private static Lock cacheLock = new ReentrantLock();

    /**
     * Close and remove the corresponding ScreenshotClient for the given device info.
     *
     * @param deviceInfo
     *            the device info
     */
    public static void evict(final DeviceInfoImpl deviceInfo) {
        // Removal and close happen under the lock, so a concurrent getOrCreate cannot return the
        // client being evicted.
        cacheLock.lock();
        try {
            final ScreenshotClient ret = cache.remove(cacheKey(deviceInfo));
            // Clients that are already dead were closed before, so they are only dropped here.
            if (ret != null && ret.isAlive()) {
                ret.close();
            }
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Map the serial of a device to determine screenshot client uniqueness - keep only one screenshot client per
     * device.
     *
     * @param deviceInfo
     *            the device for which we want to acquire a cache key
     * @return the key, based on the device serial
     */
    static String cacheKey(final DeviceInfoImpl deviceInfo) {
        // A null device throws InternalException rather than returning a key.
        if (null == deviceInfo) {
            log.warn("Got null deviceInfo when asking for cache key - returning empty string.");
            throw new InternalException(null, "Device info was null.", "INTERNAL_ERROR");
        }

        return deviceInfo.getSerialNumber();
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
        ScreenshotClient client = null;
        // Without the lock, two callers for the same serial could each create a client and socket,
        // and one would be lost from the map.
        cacheLock.lock();
        try {
            client = cache.get(cacheKey(deviceInfo));
            // A dead cached client is closed and replaced rather than returned.
            if (client == null || !client.isAlive()) {
                if (client != null) {
                    client.close();
                    client = null;
                }
            }
            if (client == null) {
                // The socket is created and the capture task started while the lock is held, so
                // slow socket creation blocks every other cache call.
                client = new ScreenshotClient(socketMaker, deviceInfo, connection, timeout);
                cache.put(cacheKey(deviceInfo), client);
            }
        } finally {
            cacheLock.unlock();
        }

        return client;
    }

    /**
     * Return whether we have an active ScreenshotClient for the given device.
     *
     * @param deviceInfo
     *            the device
     * @return true if a screenshot client is up and running for the given device; false otherwise
     */
    public static boolean isCached(final DeviceInfoImpl deviceInfo) {
        // Held so that the containsKey and get pair sees the same entry.
        cacheLock.lock();
        try {
            final String key = cacheKey(deviceInfo);
            if (!cache.containsKey(key)) {
                return false;
            }

            return cache.get(key).isAlive();
        } finally {
            cacheLock.unlock();
        }
    }
}
