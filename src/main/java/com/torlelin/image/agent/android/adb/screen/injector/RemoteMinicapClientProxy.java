/*
 * Screen source for a device attached to a remote agent, reached through agent services built from
 * a host:port string. start launches a MinicapRemoteListener thread that pushes decoded frames
 * through offerImage into a one-slot queue. getScreenshot takes them out through pollImage,
 * waiting up to four seconds. Quality and rate changes go straight to the agent service. release
 * runs once and stops the reader, the agent's screen connection and both service clients.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidMinicapService;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.logging.LoggerFactory2;

import java.awt.image.BufferedImage;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

/*
 * Minicap client for remote device
 * */
public class RemoteMinicapClientProxy implements ScreenRunModeListener, MinicapClient {
    final String serialNumber;
    /**
     * Compared against lowercased exception messages by the reader thread.
     */
    public static final String READ_TIMEOUT = "read timeout";
    static Logger log = LoggerFactory2.getLogger(RemoteMinicapClientProxy.class);
    final AndroidMinicapService minicapService;
    final AndroidMinicapService streamService;
    final String host;
    final int port;
    private final boolean secure;
    final String suffix;
    SocketFactory socketFactory;

    /**
     * Set only by release; the reader loop and the waits in offerImage and pollImage check it, and
     * isAlive reports its inverse.
     */
    AtomicBoolean stopped = new AtomicBoolean(false);
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Capacity one: at most one undelivered frame is held, so the reader waits in offerImage while
     * a frame is pending.
     */
    private final BlockingQueue<BufferedImage> frameQueue = new ArrayBlockingQueue<>(1);

    /**
     * Guards reader replacement in start against release.
     */
    private final Lock lock = new ReentrantLock();

    int devicePort;
    private MinicapRemoteListener reader;
    int quality;
    int rate;

    public RemoteMinicapClientProxy(String serialNumber, String hostPort, boolean secure) {
        this.serialNumber = serialNumber;
        this.secure = secure;
        // The split yields host, port text and suffix; a non-numeric port makes parseInt throw
        // NumberFormatException.
        String[] s = RemoteAgentManager.splitHostAndPort(hostPort);
        host = s[0];
        port = Integer.parseInt(s[1]);
        suffix = s[2];
        // Two clients share host, port and suffix: minicapService carries the control calls, and
        // streamService only opens the screen stream in MinicapRemoteListener.
        minicapService = AgentManagementClientFactory.createMinicap(host, port, suffix, 60000, this.secure);
        streamService = AgentManagementClientFactory.createMinicap(host, port, suffix, 0, this.secure);
        // A remote call made during construction; the port is used by the reader's raw-socket
        // path.
        devicePort = minicapService.getDeviceServingPort(serialNumber);
        socketFactory = AgentManagementClientFactory.getRemoteAgentSocketFactory(host, port, suffix, secure);
    }

    @Override
    public void start(int quality, int rate) {
        try {
            lock.lock();
            // Quality and rate are stored before the reader is built because its constructor opens
            // the stream with them.
            this.quality = quality;
            this.rate = rate;
            if (reader != null) {
                // The old thread is told to stop before a new connection is opened.
                reader.terminate();
            }
            // The connection opens inside this constructor, so a failure surfaces here as
            // InternalException and no thread starts; finally still releases the lock.
            reader = new MinicapRemoteListener(this);
            reader.setName("Minicap remote listener " + serialNumber);
            reader.start();
        } finally {
            lock.unlock();
        }
    }

    final void offerImage(BufferedImage image, long maxWaitTime) {
        try {
            long maxDelay = System.currentTimeMillis() + maxWaitTime;
            while (!stopped.get()) {
                if (frameQueue.offer(image, 50, TimeUnit.MILLISECONDS)) {
                    return;
                }

                // Example with maxWaitTime 1000: offers are retried in 50 ms slices for about a
                // second, then the stale frame is cleared and this one offered once. A zero or
                // negative maxWaitTime retries until stopped.
                if (maxWaitTime > 0 && System.currentTimeMillis() >= maxDelay) {
                    frameQueue.clear();
                    frameQueue.offer(image, 50, TimeUnit.MILLISECONDS);
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends the offer and drops the frame.
            log.error("interruptablePut() is interrupted", e);
        }
    }

    /**
     * Returns null once stopped, when nothing arrives within maxWaitTime, or when interrupted; the
     * interrupt is kept for the caller.
     */
    private BufferedImage pollImage(long maxWaitTime) {
        BufferedImage image = null;
        long maxDelay = System.currentTimeMillis() + maxWaitTime;
        while (!stopped.get()) {
            try {
                // Polling in 50 ms slices lets a release be noticed within about that time.
                if ((image = frameQueue.poll(50, TimeUnit.MILLISECONDS)) != null) {
                    return image;
                }

                if (System.currentTimeMillis() > maxDelay) {
                    log.trace("Have not recieve a new screenshot during " + maxWaitTime + "ms");
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return image;
    }

    @Override
    public BufferedImage getScreenshot() {
        // Up to 4000 ms; see pollImage for when null is returned.
        return pollImage(4000);
    }

    @Override
    public void setRefreshRate(int rate) {
        // Forwards the rate to the agent only; the stored rate, which the reader reuses on
        // reconnect, changes only through start.
        if (minicapService != null) {
            minicapService.setScreenRefreshRate(serialNumber, rate);
        }
    }

    @Override
    public void setQuality(int quality) {
        // Likewise forwards quality to the agent without updating the stored quality.
        if (minicapService != null) {
            minicapService.setScreenQuality(serialNumber, quality);
        }
    }

    @Override
    public void release() {
        // compareAndSet makes any second release return at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        log.info("Release remote minicap client for " + serialNumber);
        // Set before stopping the reader so its loop and recover do not reconnect.
        stopped.set(true);

        try {
            lock.lock();
            if (reader != null) {
                reader.terminate();
                reader = null;
            }
        } finally {
            lock.unlock();
        }

        // Each shutdown step has its own catch, so a failure in one still lets the later client
        // closes run.
        if (minicapService != null) {
            try {
                minicapService.stopScreenConnection(serialNumber);
            } catch (Exception e) {
                log.error("Failed to stop android minicap screen connection", e);
            }
        }

        try {
            AgentManagementClientFactory.closeClient(minicapService);
        } catch (Exception e) {
            log.error("Failed to stop android minicap service", e);
        }

        try {
            AgentManagementClientFactory.closeClient(streamService);
        } catch (Exception e) {
            log.error("Failed to stop android minicap service stream", e);
        }
    }

    @Override
    public boolean isAlive() {
        // False only after release; it does not show whether a reader thread is running.
        return !stopped.get();
    }

    @Override
    public void onScreenRunMode(ScreenRunMode screenRunMode) {
        // Both rate modes are only logged; no mode changes behaviour here.
        if (screenRunMode == ScreenRunMode.RATE_500 || screenRunMode == ScreenRunMode.RATE_3000) {
            log.trace("MinicapClientProxyRemote.setScreenMode() is not yet implemented");
        } else {
            log.warn("MinicapClientProxyRemote.setScreenMode(" + screenRunMode + ") is not supported");
        }
    }
}
