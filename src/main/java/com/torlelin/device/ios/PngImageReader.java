/*
 * Streams a device's screen by polling. Constructing a reader opens a devices-service client to
 * the device's agent and starts a PngPollTask on a static cached thread pool that all readers of
 * this class share. The task fetches PNG screenshots, keeps the newest decoded one in latestImage
 * and hands each one to the listener. A static map keyed by serial number keeps one current reader
 * per device. close stops the task, sends the listener a null frame and then releases the client.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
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

public class PngImageReader implements ScreenshotControl {
    DeviceInfoImpl deviceInfo;
    /**
     * Written by the poll task after each successful decode, and null until the first frame
     * arrives.
     */
    AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(null);
    final static Logger _log = Logger.getLogger(PngImageReader.class);
    /**
     * Static, so every reader's poll task runs on this one pool. A cached pool creates threads on
     * demand, so each running loop holds its own thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
    private Future<?> pollFuture = null;
    FrameListener listener;
    private Lock closeLock = new ReentrantLock(false);
    private static AtomicLong idCounter = new AtomicLong();
    private PngPollTask pollTask = null;
    private long id = -1;
    /**
     * The poll task uses this controller at the start and end of every pass. It starts at 1000 and
     * changes only through setTimeout.
     */
    ImageRateController rateLimiter;
    /**
     * Maps a serial number to the most recently constructed reader for that device, across all
     * instances of this class.
     */
    private static HashMap<String,PngImageReader> instances = new HashMap<String,PngImageReader>();

    IosDevicesService devicesService;

    public PngImageReader(DeviceInfoImpl deviceInfo)
    {
        this.deviceInfo = deviceInfo;
        this.id = idCounter.incrementAndGet();
        this.rateLimiter = new ImageRateController(1000L, deviceInfo);
        // init runs before the map is updated, so the new poll task is already submitted when the
        // old one is told to stop. If init throws, the earlier reader stays registered and keeps
        // running.
        init();
        // a newer reader for the same device replaces and stops the previous one
        if (instances.containsKey(deviceInfo.getSerialNumber())) {
            // Only the old task's stop flag is set here. The old reader's client and listener are
            // left as they are.
            PngImageReader prev = instances.remove(deviceInfo.getSerialNumber());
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
        devicesService = null;
        try {
            // The split result is read as agent host, port and cloud server host at indexes 0, 1
            // and 2. A non-numeric port makes parseInt throw, and that exception lands in the
            // catch below.
            String[] agentDeviceIdentity = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
            String agentHost = agentDeviceIdentity[0];
            int agentPort = Integer.parseInt(agentDeviceIdentity[1]);
            String cloudServerHost = agentDeviceIdentity[2];
            devicesService = AgentManagementClientFactory.createIosService(agentHost, agentPort, cloudServerHost, 5000, deviceInfo.isSecured());
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getAgentHost(), e);
            if (devicesService != null) {
                AgentManagementClientFactory.closeClient(devicesService);
            }
            // Any setup failure turns into an unchecked exception, so no reader is returned and no
            // poll task is started. The cause is logged but not attached to the thrown exception.
            throw new RuntimeException("Could not create connection to device screen");
        }

        pollTask = new PngPollTask(this);
        pollFuture = executor.submit(pollTask);
    }


    @Override
    public void close() {
        _log.info("Closing image reader for "+ deviceInfo);
        // The flag is set first, so the loop ends at its next check. cancel(false) does not
        // interrupt a screenshot call already in progress.
        if (pollTask != null) {
            pollTask.setStop();
        }
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        // A null frame tells the listener that no screen is available any more.
        if (listener != null) {
            listener.newScreen(null);
        }
        // The lock serializes client release between concurrent close calls. The poll thread
        // itself calls close when polling fails.
        closeLock.lock();
        try {
            if (devicesService != null) {
                AgentManagementClientFactory.closeClient(devicesService);
            }

        } finally {
            closeLock.unlock();
        }
    }

    @Override
    public boolean isAlive() {
        // init either assigns pollTask or throws, so a constructed reader always has one. This
        // turns false after close, after a newer reader for the same serial stops it, or after a
        // polling error.
        return !pollTask.isStopped();
    }

    @Override
    public void setTimeout(long timeout) {
        // Only forwards the value to the rate controller, which the poll task consults on every
        // pass.
        rateLimiter.set(timeout);
    }

    @Override
    public void setQuality(int quality) {
        _log.warn("setImageQuality method not implemented");
    }
}
