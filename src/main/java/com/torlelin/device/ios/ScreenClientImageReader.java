/*
 * Streams a device's screen in the same pattern as PngImageReader, but its poll task is a
 * SlicedScreenReader and the resource it owns is an IosScreenClient opened to the device's agent.
 * Construction opens the client, submits the task to this class's own static pool and registers
 * the reader as the device's current one, stopping any earlier reader of this class. close stops
 * the task, sends the listener a null frame and then closes the screen client under a lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.device.ios.screenshot.ScreenshotControl;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ScreenClientImageReader implements ScreenshotControl {
    DeviceInfoImpl deviceInfo;
    AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(null);
    final static Logger _log = Logger.getLogger(ScreenClientImageReader.class);
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
    private Future<?> pollFuture = null;
    FrameListener listener;
    private Lock closeLock = new ReentrantLock(false);
    private static AtomicLong idCounter = new AtomicLong();
    private SlicedScreenReader pollTask = null;
    private long id = -1;
    ImageRateController rateLimiter;
    /**
     * This map is separate from PngImageReader's, so one reader of each class can run for the same
     * serial without either stopping the other.
     */
    private static HashMap<String,ScreenClientImageReader> instances = new HashMap<String,ScreenClientImageReader>();

    IosScreenClient screenClient;

    public ScreenClientImageReader(DeviceInfoImpl deviceInfo)
    {
        this.deviceInfo = deviceInfo;
        this.id = idCounter.incrementAndGet();
        // The controller starts at 1000 and changes later only through setTimeout.
        this.rateLimiter = new ImageRateController(1000L, deviceInfo);
        // init runs before the registry update, so a failing init leaves any earlier reader for
        // this device registered and running.
        init();
        // a newer reader for the same device replaces and stops the previous one
        if (instances.containsKey(deviceInfo.getSerialNumber())) {
            ScreenClientImageReader prev = instances.remove(deviceInfo.getSerialNumber());
            if (prev.pollTask != null) {
                prev.pollTask.setStop();
                _log.info("Titan " + prev.id + " was removed and stopped");
            }
        }
        instances.put(deviceInfo.getSerialNumber(), this);
    }

    @Override
    public void setListener(FrameListener listener)
    {
        this.listener = listener;
    }

    public static boolean isAvailable()
    {
        return true;
    }

    private void init()
    {
        // The devices-service client lives only in this local. It is closed on failure and not
        // stored on success, so close has only the screen client to release.
        IosDevicesService service = null;
        try {
            String[] agentDeviceIdentity = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
            String agentHost = agentDeviceIdentity[0];
            int agentPort = Integer.parseInt(agentDeviceIdentity[1]);
            String cloudServerHost = agentDeviceIdentity[2];
            // 5000 is the factory's timeout argument; the screen client below is created without
            // one.
            service = AgentManagementClientFactory.createIosService(agentHost, agentPort, cloudServerHost, 5000, deviceInfo.isSecured());
            // If this constructor throws, the service created on the previous line is closed in
            // the catch below.
            screenClient = new IosScreenClient(agentPort, agentHost, cloudServerHost, deviceInfo.getSerialNumber(), deviceInfo.isSecured());
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getAgentHost(), e);
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
            throw new RuntimeException("Could not create connection to device screen");
        }

        pollTask = new SlicedScreenReader(this);
        pollFuture = executor.submit(pollTask);
    }


    @Override
    public void close() {
        _log.info("Closing image reader for "+ deviceInfo);
        if (pollTask != null) {
            pollTask.setStop();
        }
        if (pollFuture != null) {
            // The stop flag is already set. cancel(false) leaves a running task uninterrupted.
            pollFuture.cancel(false);
        }
        // A null frame tells the listener the screen is gone.
        if (listener != null) {
            listener.newScreen(null);
        }
        // The lock keeps concurrent close calls from interleaving around the screen client.
        closeLock.lock();
        try {
            if (screenClient != null) {
                screenClient.close();
            }

        } finally {
            closeLock.unlock();
        }
    }

    @Override
    public boolean isAlive() {
        // init either assigns pollTask or throws, so a constructed reader always has one to ask.
        return !pollTask.isStopped();
    }

    @Override
    public void setTimeout(long timeout) {
        // Only forwards the value to the rate controller; nothing is sent to the device.
        rateLimiter.set(timeout);
    }

    @Override
    public void setQuality(int quality) {
        _log.warn("setImageQuality method not implemented");
    }
}
