/*
 * Supplies device screenshots from a local minicap client obtained through the
 * DeviceDisplayRegistry singleton. Every operation goes through withClient, which asks the
 * registry for an OrientationSource and throws if none is returned. A single failed lookup stops
 * all later lookups. A MinicapFrameListener registered with the source stores each incoming
 * ScreenDraw in latestDraw. getImage polls that reference, comparing frame indexes to tell a new
 * frame from one already returned, then decodes it. start records the refresh rate that getImage
 * uses as its wait budget.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.ScreenSession;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.DeviceDisplayRegistry;
import com.torlelin.device.android.minicap.FrameListener;
import com.torlelin.device.android.minicap.OrientationSource;
import com.torlelin.logging.AppLogger;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class MinicapInjector implements ScreenInjector2 {

    private static final AppLogger log = AppLogger.getLogger(MinicapInjector.class);

    /**
     * Set by release so that a decoding failure during shutdown is not logged.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    private FrameListener frameListener;
    private final IDevice device;
    private final StepReporter session;
    private final String serialNumber;
    /**
     * Becomes CREATED after any successful lookup and DONT_EVER after any failed one; DONT_EVER is
     * never left.
     */
    private ClientState clientState = ClientState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT;
    private DeviceDisplayRegistry minicapManager;
    /**
     * Written by MinicapFrameListener.onFrame for each frame; only the newest draw is held.
     */
    final AtomicReference<ScreenDraw> latestDraw = new AtomicReference<>();
    /**
     * Index of the frame getImage last looked at; starts at -1, so a first frame with any other
     * index counts as new.
     */
    private AtomicInteger lastFrameIndex = new AtomicInteger(-1);
    /**
     * The last refresh rate passed to start or setRefreshRate; getImage adds it to the clock as
     * its wait, and MinicapFrameListener.dispose applies it again.
     */
    long refreshRate=0;

    MinicapInjector(final AndroidDevice dev) {
        this.session = dev.getCapabilities();
        this.device = dev.getInjector().getAndroidDevice().getDevice();
        this.serialNumber = dev.getDeviceInfo().getSerialNumber();
        frameListener = createListener();
    }

    private FrameListener createListener() {
        return new MinicapFrameListener(this);
    }

    @Override
    public void start(int quality, int refreshRate) {

        // This call also creates the client if needed, so a failed lookup throws here before
        // quality or rate are stored.
        withClient(s -> s.waitFor(frameListener, refreshRate));
        setQuality(quality);
        this.refreshRate=refreshRate;
    }

    @Override
    public synchronized void setRefreshRate(int refreshRate) {
        // The new listener is registered at the new rate before the old one is passed to supports,
        // the same call release makes, and only then does the field switch.
        final FrameListener newListener = createListener();
        withClient(s -> s.waitFor(newListener, refreshRate));
        withClient(s -> s.supports(frameListener));
        frameListener = newListener;
        this.refreshRate=refreshRate;
    }

    @Override
    public void setQuality(int quality) {
        // Quality goes to the source's isRotation call; its result is discarded.
        withClient(s -> s.isRotation(quality));
    }

    @Override
    public BufferedImage getImage() {
        BufferedImage img = null;
        ScreenDraw prev;
        // Waiting for the new frame to arrive at the last refresh rate in milliseconds
        final long thresh = System.currentTimeMillis() + this.refreshRate;
        try {
            while (true) {
                prev = latestDraw.get();
                if (prev != null) {
                    final int i = prev.getIndex();
                    // getAndSet records the index even when it is unchanged, so a frame counts as
                    // new only the first time it is seen; indexes 7 then 7 again make the second
                    // call wait.
                    if (i != lastFrameIndex.getAndSet(i)) {
                        break;
                    }
                }
                // With refreshRate 100 it checks every 10 until the deadline 100 later; with 0, as
                // before start, the deadline is already reached and the loop ends after one pass.
                Waiter.sleep(this.refreshRate / 10);
                if (System.currentTimeMillis() < thresh) {
                    continue;
                }
                break;
            }
            // After a timeout prev is the last draw seen, so an old frame is decoded again; it is
            // null only if no frame has arrived, and then null is returned.
            if (prev != null) {
                img = ScreenSession.decodeDraw(prev);
            }
        } catch (final Exception ex) {
            if (!released.get())
                log.error("Could not decompress a JPEG byte-buffer", ex);
        }
        return img;
    }

    @Override
    public void release() {

        this.released.set(true);
        // Passing false uses connectDefault with only the serial number, not connect with session
        // and device; once the injector has given up, src is null and nothing is sent.
        final OrientationSource src = getOrCreateClient(false);
        if (src != null)
            src.supports(frameListener);

    }

    @Override
    public boolean isAlive() {
        return clientState.equals(ClientState.CREATED_A_MINICAP_CLIENT);
    }

    /**
     * A missing client becomes an InternalException of the DEVICE_INTERACTION kind that wraps a
     * NullPointerException.
     */
    private <R> R withClient(Function<OrientationSource, R> clientOperation) {
        final OrientationSource src = getOrCreateClient(true);
        if (src != null) {
            return clientOperation.apply(src);
        } else {
            final String err = "Could not get or create minicap for device#" + serialNumber
                    + " to fulfill an operation";
            log.error(err);
            throw new InternalException(new NullPointerException(err), err, InternalException.DEVICE_INTERACTION);
        }
    }

    private OrientationSource getOrCreateClient(final boolean tryFixingOrientation) {
        OrientationSource src = null;
        // After a failed lookup the registry is not asked again and null is returned.
        if (clientState != ClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT) {
            minicapManager = DeviceDisplayRegistry.getInstance();
            src = tryFixingOrientation
                    ? minicapManager.connect(serialNumber, session, device)
                    : minicapManager.connectDefault(serialNumber);
            if (src != null) {
                clientState = ClientState.CREATED_A_MINICAP_CLIENT;
            } else {
                // One null answer from either registry call, including the one in release, is
                // permanent.
                clientState = ClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT;
            }
        }
        return src;
    }

}
