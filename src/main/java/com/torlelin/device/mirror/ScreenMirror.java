/*
 * Mirrors a device's screen: once enabled, a listener registered on the device event bus pushes
 * each frame into updateScreenData, which rotates and scales it and hands the result to the
 * subclass through onScreenUpdated. Input goes the other way: it is checked against the enabled
 * and connected flags and a subclass hook, then sent as a DeviceAction, with mouse points first
 * mapped from display to frame coordinates by translatePoint. Scale and orientation come from
 * overridable hooks that serve both image building and point translation, so the two stay
 * consistent. enable must run before frames are kept, and shutDown unregisters the listener and
 * clears the images.
 */
package com.torlelin.device.mirror;

import com.torlelin.device.Device;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.ScreenSource;
import com.torlelin.image.deviceactions.DeviceAction;
import com.torlelin.imagestudio.event.input.ImageStudioEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * Acts as a listener for the screen data of a device
 *
 */
public abstract class ScreenMirror implements ScreenSource {
    private static final Logger log = Logger.getLogger(ScreenMirror.class);

    /**
     * Weak, so the mirror does not keep the device alive; once the device is collected, getDevice
     * returns null.
     */
    private final WeakReference<Device> deviceRef;
    private final ScreenListener deviceListener;
    private final ListenerKey listenerKey;

    /**
     * stateLock guards enable and shutDown, and screenLock guards the frame and image fields.
     * shutDown takes screenLock while holding stateLock, so new code that needs both must lock in
     * that order.
     */
    private final Object stateLock = new Object();
    private volatile boolean enabled;
    volatile boolean connected;
    private final Object screenLock = new Object();
    private volatile DeviceScreen currentScreenData;
    private volatile BufferedImage rawImage, scaledImage;

    public ScreenMirror(final Device device) {
        this.deviceRef = new WeakReference<>(device);
        // ListenerKey calls getDevice() in its constructor, so deviceRef has to be assigned before
        // this line.
        this.listenerKey = new ListenerKey(this);
        this.deviceListener = new ScreenListener(this);
    }

    public BufferedImage getScaledImage() {
        return this.scaledImage;
    }

    public BufferedImage getRawImage() {
        return this.rawImage;
    }

    public DeviceScreen getCurrentScreenData() {
        return this.currentScreenData;
    }

    /**
     * The flag is unused; this returns the last frame pushed by the listener, or null before the
     * first frame and after shutDown.
     */
    public DeviceScreen getScreenData(boolean takeScreenShot) {
        return getCurrentScreenData();
    }

    @Override
    public Dimension getScreenDimension() {
        return deviceRef.get().getScreenSize();
    }


    /**
     * Does nothing when already disabled. It clears the frame and both images under screenLock, so
     * translatePoint and the getters return null until a new frame arrives after enable.
     */
    public final void shutDown() {
        synchronized (stateLock) {
            if (!enabled) {
                return;
            }
            this.enabled = false;
            DeviceEventBus.INSTANCE.removeListener(this.getDevice(),this.listenerKey);
            synchronized (screenLock) {
                this.currentScreenData = null;
                this.rawImage = null;
                this.scaledImage = null;
            }
            onDisable();
        }
    }

    public final void enable() {
        synchronized (this.stateLock) {
            if (this.enabled) {
                return;
            }
            DeviceEventBus.INSTANCE.removeListener(null,this.listenerKey);
            DeviceEventBus.INSTANCE.addListener(this.getDevice(),this.listenerKey,this.deviceListener);
            // enabled becomes true only after onEnable returns, so unforced frames arriving during
            // onEnable are dropped. If onEnable throws, the mirror stays disabled with the
            // listener still added.
            this.onEnable();
            this.enabled = true;
        }
    }

    public final boolean isEnabled() {
        synchronized (this.stateLock) {
            return this.enabled;
        }
    }

    /**
     * Reprocesses the stored frame with force set, bypassing the enabled and skip checks, so a
     * change in the scale or rotation hooks is applied without waiting for a new frame.
     */
    public final void forceRefresh() {
        if (null != this.currentScreenData) {
            updateScreenData(this.currentScreenData, true);
        }
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Translate a point from display scale and orientation
     * to screen data scale and orientation
     */
    public final Point translatePoint(final Point point) {
        // Null until a frame has been processed, and again after shutDown.
        if (this.scaledImage == null) {
            return null;
        }

        int x = point.x, y = point.y;
        // Example: scale 0.5, mode _0 and a 1920x1080 frame, which computeRotation turns by _90.
        // Display point (100, 200) becomes (200, 400) after the truncating division, then x=400
        // and y=1080-200=880.
        double scale = this.getScale(null);
        x = (int) (x / scale);
        y = (int) (y / scale);
        Rotation r = this.computeRotation(new Dimension(currentScreenData.image.getWidth(), currentScreenData.image.getHeight()));
        switch (r) {
            case _90:
                int tmpY = y;
                y = this.currentScreenData.image.getHeight() - x;
                x = tmpY;
                break;
            case _180:
                x = this.currentScreenData.image.getWidth() - x;
                y = this.currentScreenData.image.getHeight() - y;
                break;
            case _270:
                int tmpX = x;
                x = this.currentScreenData.image.getWidth() - y;
                y = tmpX;
                break;
            default:
                break;
        }
        return new Point(x, y);
    }

    public final boolean sendEvent(final ImageStudioEvent event) {
        if (!this.isEnabled() || shouldIgnoreInput((InputEvent) event) || !this.isConnected()) {
            return false;
        }
        // Success means execute returned any value other than -1.
        return sendDeviceAction(new DeviceAction(this.getDevice(), event, this)) != (-1L);
    }

    public final boolean sendMouseEvent(final MouseEvent event) {
        if (!this.isEnabled() || shouldIgnoreInput(event) || !this.isConnected()) {
            return false;
        }

        return this.sendDeviceAction(new DeviceAction(this.getDevice(), event, this).withPoint(translatePoint(event.getPoint()))) != (-1L);
    }

    public final boolean sendKeyEvent(final KeyEvent event) {
        // All four checks run before the test, so each hook is called even when an earlier check
        // has already failed.
        boolean enabled = this.isEnabled();
        boolean ignoreInput = shouldIgnoreInput(event);
        boolean canSendKeys = this.canSendKeys();
        boolean connected = this.isConnected();
        if (!enabled || ignoreInput || !canSendKeys || !connected) {
            return false;
        }

        return this.sendDeviceAction(new DeviceAction(this.getDevice(), event, this)) != (-1L);
    }

    private long sendDeviceAction(final DeviceAction action) {
        return action.execute();
    }

    /**
     * Synchronizes on the mirror itself, a lock separate from stateLock and screenLock.
     */
    public final synchronized Device getDevice() {
        return this.deviceRef.get();
    }

    protected abstract boolean canSendKeys();

    protected boolean shouldIgnoreInput(final InputEvent event) {
        return false;
    }

    protected boolean shouldSkipScreenData(final DeviceScreen currentScreenData) {
        return false;
    }

    protected void onConnectionChanged(final boolean connected) {
    }

    protected abstract void onScreenUpdated(final BufferedImage image);

    /**
     * A non-null result takes precedence over getTargetDimension in getScale.
     */
    protected Double getPreferredScale(final Dimension dimension) {
        return null;
    }

    /**
     * Null means no fitting, so the scale is 1 unless getPreferredScale gives one.
     */
    protected Dimension getTargetDimension() {
        return null;
    }

    /**
     * computeRotation combines this mode with the frame's shape; with the default _0, landscape
     * frames are turned by _90.
     */
    protected Rotation getRotationMode() {
        return Rotation._0;
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    /**
     * The rotated but unscaled image becomes rawImage and the scaled one becomes scaledImage. A
     * failed rotation or resize is logged and that step is skipped, so the image passes on
     * unchanged by it.
     */
    final void updateScreenData(DeviceScreen screenData, boolean force) {
        synchronized (screenLock) {
            // enabled is read here under screenLock only; because it is volatile, the latest write
            // is seen.
            if (!force && (!enabled || shouldSkipScreenData(screenData))) {
                return;
            }
            this.currentScreenData = screenData;
            BufferedImage currentImage = screenData.image;
            Rotation r = this.computeRotation(new Dimension(currentImage.getWidth(), currentImage.getHeight()));
            try {
                currentImage = ImageUtils.rotate(currentImage, r);
            } catch (Exception e) {
                log.error("Cannot apply image rotation");
            }
            this.rawImage = currentImage;
            Dimension dimension = new Dimension(currentImage.getWidth(), currentImage.getHeight());
            Double scale = getScale(dimension);
            // A scale of zero or below, or exactly 1, keeps the size. Sizes are truncated:
            // 1081x1921 at 0.5 becomes 540x960.
            if (scale > 0 && scale != 1) {
                try {
                    currentImage = ImageUtils.resize(currentImage,
                                                (int) (dimension.getWidth() * scale),
                                                (int) (dimension.getHeight() * scale));
                } catch (Exception e) {
                    log.error("Cannot apply image ratio", e);
                }
            }
            this.scaledImage = currentImage;
            this.onScreenUpdated(currentImage);
        }
    }

    /**
     * With mode _90 or _270 a portrait frame gets _270, with _0 or _180 a landscape frame gets
     * _90, and any other frame, square ones included, gets _0.
     */
    private Rotation computeRotation(Dimension d) {
        Rotation rotation = getRotationMode();
        Rotation tr;
        if ((rotation == Rotation._90 || rotation == Rotation._270) && d.getWidth() < d.getHeight()) {
            tr = Rotation._270;
        } else if ((rotation == Rotation._0 || rotation == Rotation._180) && d.getWidth() > d.getHeight()) {
            tr = Rotation._90;
        } else {
            tr = Rotation._0;
        }
        return tr;
    }

    /**
     * With d null, the current frame's size is used, swapped when computeRotation turns it, so it
     * matches the rotated image. Example: target 540x960 on 1080x1920 gives wr=hr=0.5, so the
     * scale is 0.5; with a negative target height only the width ratio counts.
     */
    public double getScale(Dimension d) {
        if (d == null) {
            int width = this.currentScreenData.getWidth();
            int height = this.currentScreenData.getHeight();
            Rotation r = this.computeRotation(new Dimension(width, height));
            switch (r) {
                case _90:
                case _270:
                    d = new Dimension(height, width);
                    break;
                default:
                    d = new Dimension(width, height);
                    break;
            }
        }
        Double preferredScale = getPreferredScale(d);
        if (preferredScale != null) {
            return preferredScale;
        }
        Dimension targetDim = getTargetDimension();
        if (targetDim == null) {
            return 1;
        }
        double wr = (double) targetDim.width / (double) d.width;
        double hr = (double) targetDim.height / (double) d.height;
        double scale;
        if (wr > 0) {
            if (hr < 0) {
                scale = wr;
            } else {
                scale = Math.min(wr, hr);
            }
        } else if (hr > 0) {
            scale = hr;
        } else {
            scale = 1;
        }
        return scale;
    }

    /**
     * The flag goes to getScreenData, which ignores it, so this too returns the last frame.
     */
    @Override
    public Screen getScreen(boolean fullScreen) {
        return getScreenData(fullScreen);
    }
}
