/*
 * Wraps a minicap client shared through a registry and keyed by device serial, and turns the
 * frames it pushes into on-demand screenshots. A MinicapListener registered with that client
 * stores each incoming frame in latestDraw, and getScreenshot waits up to one refresh interval for
 * a frame whose index differs from the last one it looked at. Every client operation goes through
 * withClient, which resolves the device and asks the registry to get or create the client. The
 * first failed creation marks the serial as unsupported for every instance of this class. release
 * unregisters the listener without ever creating a client.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenImageListener;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.minicap.MinicapRegistry;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class MinicapClientProxy implements ScreenRunModeListener, MinicapClient {
    private static final AppLogger log = AppLogger.getLogger(MinicapClientProxy.class);
    /**
     * Set first thing in release, so decode failures in a concurrent getScreenshot are no longer
     * logged.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    private IDevice device;
    private final String serialNumber;
    /**
     * Shared by all instances: once a serial is listed here, getOrCreateClient returns null for it
     * without consulting the registry.
     */
    private static Collection<String> unsupportedSerials = Collections.synchronizedList(new ArrayList<>());
    private final StepReporter deviceHost;
    private final AndroidDeviceControl uiAutomatorListener;
    /**
     * Starts as never attempted; only getOrCreateClient changes it, and release does not reset it.
     */
    private MinicapClientState minicapState = MinicapClientState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT;
    private MinicapRegistry minicapRegistry;
    /**
     * Written by the listener, read by getScreenshot; holds only the most recent frame, and older
     * frames are overwritten.
     */
    final AtomicReference<ScreenDraw> latestDraw = new AtomicReference<>();
    /**
     * Index of the last frame getScreenshot looked at.
     */
    private AtomicInteger lastDrawIndex = new AtomicInteger(-1);
    private ScreenDrawListener listener;

    /**
     * Used as milliseconds of wait in getScreenshot and as the rate when the listener
     * re-registers; it stays 0 until start or setRefreshRate runs.
     */
    long refreshRate = 0;

    MinicapClientProxy(StepReporter deviceHost, IDevice device, String serialNumber, AndroidDeviceControl uiAutomatorListener) {
        this.deviceHost = deviceHost;
        // The UI Automator control is kept only when the configuration enables orientation
        // listening; otherwise null is passed on to the registry.
        this.uiAutomatorListener = ImageStudioConfiguration.getInstance().getConfigurationEngine().shouldMinicapListenToUiAutomatorOrientation() ?
                uiAutomatorListener : null;
        this.serialNumber = serialNumber;
        // Resolved eagerly but may be null; getDevice looks it up again on later calls.
        this.device = getDevice();
        this.listener = createListener();
    }

    private IDevice getDevice() {
        // Looks the device up again whenever the cached one is missing or offline, and returns
        // null after logging when the serial is unknown or the lookup throws.
        if (device == null || !device.isOnline()){
            device = null;
            try {
                AndroidDevice deviceProxy = AdbBridgeManager.getInstance().getLocalDevices().get(serialNumber);
                if (deviceProxy == null) {
                    log.error("Unable to identify device with SN: " + serialNumber + ". Device probably turned offline");
                } else {
                    device = deviceProxy.getDevice();
                }
            } catch (Exception e) {
                log.error("Error while trying to get ideviceProxy " + serialNumber, e);
            }
        }
        return device;
    }

    private ScreenDrawListener createListener() {
        return new MinicapListener(this);
    }

    @Override
    public void start(int quality, int rate) {
        // Registers the listener before the quality call, so start fails with InternalException if
        // no client can be obtained.
        withClient(client -> client.addListener(listener, rate));
        setQuality(quality);
        refreshRate = rate;
    }

    @Override
    public synchronized void setRefreshRate(int rate) {
        // Adds the replacement listener before removing the old one so frames keep arriving during
        // the swap; synchronized with release so the listener field is not replaced mid-release.
        ScreenDrawListener newListener = createListener();
        withClient(c -> c.addListener(newListener, rate));
        withClient(c -> c.removeListener(listener));
        listener = newListener;
        refreshRate = rate;
    }

    @Override
    public void setQuality(int quality) {
        withClient(c -> c.isRotationSupported(quality));
    }

    @Override
    public BufferedImage getScreenshot() {
        BufferedImage bufferedImage = null;
        ScreenDraw imageBuffer;
        // Example: a refreshRate of 100 gives a 100 ms window polled every 10 ms; with 0 the loop
        // body runs exactly once.
        long maxDelay = System.currentTimeMillis() + refreshRate;
        try {
            do {
                imageBuffer = latestDraw.get();
                int index;
                // The index is stored in the same step as the comparison, so each frame counts as
                // new only once; the initial -1 makes the first frame, index 0 for instance, new.
                if (imageBuffer != null && (index = imageBuffer.getIndex()) != lastDrawIndex.getAndSet(index)) {
                    break;
                }
                Waiter.sleep(refreshRate / 10);
            } while (System.currentTimeMillis() < maxDelay);
            // If the window ends without a new frame, the latest frame is still decoded and
            // returned; null comes back only if no frame ever arrived or decoding threw.
            if (imageBuffer != null) {
                bufferedImage = ScreenImageListener.decodeResetImage(imageBuffer, true);
            }
        } catch (Exception e) {
            if (!released.get()) {
                log.error("Could not decompress a JPEG byte-buffer", e);
            }
        }
        return bufferedImage;
    }

    @Override
    public void release() {
        released.set(true);
        // Passing false only looks up an existing client, so releasing never creates a minicap
        // client.
        com.torlelin.device.android.minicap.MinicapClient creator = getOrCreateClient(false);
        synchronized (this) {
            if (creator != null) {
                log.debug("Call removeListener(" + listener + ") on release device " + serialNumber);
                creator.removeListener(listener);
            } else {
                log.debug("Skipped call removeListener(" + listener + ") on release device " + serialNumber);
            }
            // The listener is deactivated even when no client was found.
            listener.deactivate();
        }
    }

    @Override
    public boolean isAlive() {
        // True once any client has been obtained; nothing sets the state back.
        return minicapState.equals(MinicapClientState.CREATED_A_MINICAP_CLIENT);
    }

    /**
     * Throws InternalException wrapping a NullPointerException when no client can be obtained,
     * rather than handing null to the function.
     */
    private <R> R withClient(Function<com.torlelin.device.android.minicap.MinicapClient, R> function) {
        com.torlelin.device.android.minicap.MinicapClient minicapClient = getOrCreateClient(true);
        if (minicapClient != null) {
            return function.apply(minicapClient);
        }
        String message = "Could not get or create minicap for device#" + serialNumber + " to fulfill an operation";
        log.error(message);
        throw new InternalException(new NullPointerException(message),
                message, "DEVICE_INTERACTION");
    }

    /**
     * Returns null without touching the registry once the serial is flagged unsupported or the
     * device cannot be resolved. Only a failed create while still in the never-attempted state
     * flags the serial; a null from a plain lookup, or a null after an earlier success, leaves the
     * state unchanged.
     */
    private com.torlelin.device.android.minicap.MinicapClient getOrCreateClient(boolean createIfNotPresent) {
        com.torlelin.device.android.minicap.MinicapClient creator = null;
        if (minicapState != MinicapClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT &&
                !unsupportedSerials.contains(serialNumber)) {
            if(getDevice() == null){
                return null;
            }
            creator = createIfNotPresent ?
                    MinicapRegistry.getCreator().getOrCreate(serialNumber, deviceHost, getDevice(), uiAutomatorListener) :
                    MinicapRegistry.getCreator().get(serialNumber, uiAutomatorListener, getDevice());
            if (creator == null) {
                if (createIfNotPresent && minicapState == MinicapClientState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT) {
                    minicapState = MinicapClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT;
                    unsupportedSerials.add(serialNumber);
                }
            } else {
                // Any non-null client, from either lookup, marks the proxy alive.
                minicapState = MinicapClientState.CREATED_A_MINICAP_CLIENT;
            }
        }
        return creator;
    }

    @Override
    public void onScreenRunMode(ScreenRunMode screenRunMode) {
        // Both rate modes are only logged; no mode changes behaviour here.
        if (screenRunMode == ScreenRunMode.RATE_500 || screenRunMode == ScreenRunMode.RATE_3000) {
            log.trace("MinicapClientProxy.setScreenMode() is not yet implemented");
        } else {
            log.warn("MinicapClientProxy.setScreenMode(" + screenRunMode + ") is not supported");
        }
    }

}
