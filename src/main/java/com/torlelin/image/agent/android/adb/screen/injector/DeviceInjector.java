/*
 * Adapts one Android device to the mirroring and automation interfaces. Input, location and
 * display-metric calls go to an automator chosen in initAutomator, and frames come from an
 * attached ScreenCaptureThread. initAutomator must come first: it builds a remote injector when
 * logcat writing is requested for a remote device whose agent is above 10.1, otherwise a local
 * one, and then locks the screen display. A streamer built by initScreenStreamer before
 * attachScreenCapture is handed to the capture as its minicap collector. close reverses the setup:
 * it unlocks the display, releases capture and streamer, then closes the automator.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.StepReporter;
import com.torlelin.device.MockLocation;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.MockLocationHolder;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.ForwardListener;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.monitor.MonitorRegistry;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DeviceInjector extends BaseDevice implements MockLocationHolder, DeviceAutomation, ScreenInjector {
    private static Logger _log = Logger.getLogger(DeviceInjector.class);
    public DeviceInfoImpl deviceInfo;
    /**
     * Fixed at construction; when false, initAutomator throws OPERATION_FAILURE and never builds
     * an automator.
     */
    private final boolean uiAutomatorEnabled;
    /**
     * Null until initAutomator assigns it and again after closeAutomator; touch, key, location and
     * keyboard calls dereference it without a null check.
     */
    private AutomatorInjector automator = null;
    private ScreenCaptureThread screenCapture;
    private MinicapClient screenStreamer;
    /**
     * Forwarded unchanged to whichever automator's init is called.
     */
    private final boolean fastInit;
    private double multiplierX = 1.0;
    private double multiplierY = 1.0;
    /**
     * Reported by isEnabled and changed only by setEnabled; it is not read anywhere else here.
     */
    private boolean enabled = false;
    /**
     * Stored at the very start of initAutomator, so it is set even when that method then throws
     * for a disabled automator.
     */
    private AndroidDevice android;

    public DeviceInjector(DeviceInfoImpl deviceInfo, boolean uiAutomatorEnabled, boolean fastInit) {
        this.deviceInfo = deviceInfo;
        this.uiAutomatorEnabled = uiAutomatorEnabled;
        this.fastInit = fastInit;
    }

    public void initAutomator(StreamSettings settings, HashMap<String, String> uiAutomatorCodes,
                              ForwardListener forwardListener,
                              StepReporter reporter, PortForwarder forwarder,
                              boolean writeLogcat, AndroidDevice android, ShellRunner shellRunner,
                              boolean stopWdaOnConnect) throws java.io.IOException {
        this.android = android;
        // The android reference is already stored when this check rejects the call, but the
        // automator stays unchanged.
        if (!uiAutomatorEnabled) {
            String error = "Cannot initialize UIAutomator. Your device is either too old or UIAutomator has been disabled for it" + deviceInfo.getSerialNumber();
            _log.warn(error);
            throw new InternalException(null, error, "OPERATION_FAILURE");
        }

        _log.debug("init uiautomator injector");

        try {
            // Remote
            if (writeLogcat && deviceInfo.isRemote()) {
                CloudAgentClient client = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
                // The remote injector is used only when the agent is found and reports a version
                // above 10.1; a missing agent, an older agent, writeLogcat false or a local device
                // all fall through to the local injector.
                if (client != null && client.isVersionAbove10_1()) {
                    _log.debug("init remote automator injector");
                    automator = new RemoteAutomatorInjector(deviceInfo, reporter, forwardListener);
                    automator.init(stopWdaOnConnect, fastInit);
                    // Returning here still runs the finally block, so the display gets locked, but
                    // initRemoteRestrictions below is not reached on this path.
                    return;
                }
            }

            // Local
            _log.debug("init local automator injector");
            // The local injector receives the monitor registered under the device's serial number
            // from MonitorRegistry, together with the forwarder and shell runner.
            automator = new UiAutomatorInjector(
                    deviceInfo, forwarder, settings, uiAutomatorCodes,
                    reporter, forwardListener, MonitorRegistry.getInstance().getMonitor(deviceInfo.getSerialNumber()), android, shellRunner);

            automator.init(stopWdaOnConnect, fastInit);
        } finally  {
            // Runs even when init throws, so lockScreenDisplay(true) goes to whatever automator
            // was already assigned; if a constructor threw, the previous value is used, and a null
            // one makes this a no-op.
            setScreenLock(true);
        }

        // Reached only after the local injector's init succeeded without throwing.
        initRemoteRestrictions();
    }

    /**
     * Only remote devices fetch the session's restricted activities; any failure is logged and
     * swallowed, so the automator simply runs without block instructions.
     */
    private void initRemoteRestrictions() {
        if (deviceInfo.isRemote()) {
            try {
                BlockInstractions blockInstractions = com.torlelin.image.agent.cloudserver.CloudServerLogic.getSessionInstance().getRestrictedActivities();
                automator.setBlockInstructions(blockInstractions);
            } catch (Exception e) {
                _log.warn("Can not init uiautomator app restrict", e);
            }
        }
    }

    /**
     * Scales the coordinates that touchDown, touchUp and touchMove pass to the automator (the
     * element.coord.multiplier device properties); both are 1.0 until set.
     */
    public void setMultipliers(double multiplierX, double multiplierY) {
        this.multiplierX = multiplierX;
        this.multiplierY = multiplierY;
    }

    @Override
    public AutomatorInjector getAutomator() {
        return automator;
    }


    @Override
    public ScreenCaptureThread getScreenCapture() {
        return screenCapture;
    }

    @Override
    public void setRedToBlue(boolean isDepoloyment) {
        // Without an attached capture the flag is dropped, not remembered for a later capture.
        if (screenCapture != null) {
            screenCapture.setRedToBlue(isDepoloyment);
        }
    }

    public MinicapClient getScreenStreamer() {
        return screenStreamer;
    }

    @Override
    public Dimension getPreferredSize() {
        return getDisplaySize();
    }

    public Dimension getDisplaySize() {
        // Automator metrics are only tried above 4.1 from getVersionNumber(). Any error, including
        // a missing automator, falls back to the capture viewport, which is null with no capture
        // attached.
        if (deviceInfo.getVersionNumber() > 4.1) {
            try {
                Dimension dimension = automator.getDisplaySize();
                _log.trace("Success to get display metrics " + dimension.toString() + " device: " + deviceInfo.getSerialNumber());
                return dimension;
            } catch (Exception e) {
                _log.warn("Failed to get display metrics for: " + deviceInfo.getSerialNumber() + ", will get physical size instead..", e);
            }
        }
        return getViewportSize();
    }


    /**
     * Null with no capture attached; if the capture has no size yet, one JPEG frame is captured to
     * fill it and the size is read again, which can still be null.
     */
    public Dimension getImageSize() {
        if (screenCapture == null) {
            return null;
        }
        Dimension imageSize =
                screenCapture.getImageSize();
        if (imageSize == null) {
            try {
                captureFrame(true);
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            imageSize =
                    screenCapture.getImageSize();
        }
        return imageSize;
    }

    /**
     * Same lazy fill as getImageSize; getDisplaySize falls back to this, so it also ends up here
     * when the automator query fails.
     */
    public Dimension getViewportSize() {
        if (screenCapture == null) {
            return null;
        }
        Dimension viewportSize =
                screenCapture.getViewportSize();
        if (viewportSize == null) {
            try {
                captureFrame(true);
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
            viewportSize =
                    screenCapture.getViewportSize();
        }
        return viewportSize;
    }

    /**
     * Makes at most six attempts and reports each failure to ErrorReporter; it returns the first
     * image obtained, or null after six failures or with no capture. The second argument tells the
     * capture whether a streamer currently exists.
     */
    @Override
    public DeviceScreen captureFrame(boolean jpeg) {
        if (screenCapture == null) {
            return null;
        }

        // Retry maximum 6 times to take a screen
        DeviceScreen image = null;
        for (int i = 0; i < 6; i++) {
            try {
                image = screenCapture.waitForImage(jpeg, screenStreamer != null);
                break;
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex);
            }
        }
        return image;
    }

    /**
     * False whenever no capture is attached.
     */
    @Override
    public boolean isLandscape() {
        return screenCapture != null && screenCapture.isLandscape();
    }

    @Override
    public void setLandscapeMode(boolean landscapeMode) {
        if (screenCapture != null) {
            screenCapture.setLandscape(landscapeMode);
        }
    }

    /**
     * Clearing both fields makes repeated calls no-ops and lets attachScreenCapture and
     * initScreenStreamer start fresh.
     */
    public void releaseCapture() {
        if (screenCapture != null) {
            screenCapture.close();
            screenCapture = null;
        }

        if (screenStreamer != null) {
            screenStreamer.release();
            screenStreamer = null;
        }
    }


    public void closeAutomator() {
        if (automator != null) {
            automator.close();
            automator = null;
        }
    }

    /**
     * Unlocking needs the automator, so it must precede closeAutomator; its exceptions are
     * swallowed so that capture, streamer and automator are still released.
     */
    @Override
    public void close() {
        try {
            setScreenLock(false);
        } catch (Exception e) {
            // Don't fail if anything happends here
        }
        releaseCapture();
        closeAutomator();
    }

    private void setScreenLock(boolean isScreenLock) {
        if (automator != null) {
            automator.lockScreenDisplay(isScreenLock);
        }
    }

    /**
     * Coordinates are scaled and rounded before reaching the automator: x=100 with multiplierX 1.5
     * becomes 150, and x=100 with 1.333 gives 133.3, rounded to 133. Automator failures propagate
     * to the caller.
     */
    @Override
    public boolean touchDown(int x, int y, boolean zoomedImage) {
        beforeInput();
        return automator.press((int) Math.round(x * multiplierX), (int) Math.round(y * multiplierY), zoomedImage);
    }

    /**
     * Uses the same scaling as touchDown; the boolean result is whatever the automator's release
     * returns.
     */
    @Override
    public boolean touchUp(int x, int y, boolean zoomedImage) {
        beforeInput();
        return automator.release((int) Math.round(x * multiplierX), (int) Math.round(y * multiplierY), zoomedImage);
    }

    /**
     * Unlike touchDown and touchUp, any exception here, including one from a null automator,
     * becomes a false result instead of propagating.
     */
    @Override
    public boolean touchMove(int x, int y, boolean zoomedImage) {
        beforeInput();
        try {
            automator.touchMove((int) Math.round(x * multiplierX), (int) Math.round(y * multiplierY));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whatever the base class does, this always reports false.
     */
    @Override
    public boolean pressKey(DeviceKey actionKeyType) {
        super.pressKey(actionKeyType);
        return false;
    }

    @Override
    public boolean releaseKey(DeviceKey actionKeyType) {
        super.releaseKey(actionKeyType);
        return false;
    }


    /**
     * Only Enter, Escape, Home and F2 are turned into brace tokens sent with injectOnly true. Alt
     * and every other key return true with nothing sent, and false comes back only when sending
     * throws.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        beforeInput();
        try {
            if (event.getKeyCode() == KeyEvent.VK_ALT) return true;
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                automator.sendText("{enter}", 0, true);
            } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                automator.sendText("{esc}", 0, true);
            } else if (event.getKeyCode() == KeyEvent.VK_HOME) {
                automator.sendText("{home}", 0, true);
            } else if (event.getKeyCode() == KeyEvent.VK_F2) {
                automator.sendText("{f2}", 0, true);
            }
            return true;
        } catch (Exception ex) {
            _log.error("Failed to send ActionKeyType event: ", ex);
            return false;
        }
    }

    /**
     * The base result is discarded; the key's character is returned as a one-character string.
     */
    @Override
    public String convertKeyEvent(KeyEvent event) {
        super.convertKeyEvent(event);
        return java.lang.Character.toString(event.getKeyChar());
    }


    /**
     * When value is false, an existing streamer is left running and only the warning is logged.
     * When true, the old streamer is released with errors ignored and a remote or local proxy is
     * started with the given image size.
     */
    @Override
    public void initScreenStreamer(boolean value, int imageWidth, int imageHeight, StepReporter reporter, AndroidDevice device) {
        try {
            if (screenStreamer != null) {
                _log.warn("minicap is already initialized");
            }
            if (value) {
                if (screenStreamer != null) {
                    try {
                        screenStreamer.release();
                    } catch (Exception ex) {
                    }
                }
                if (deviceInfo.isRemote()) {
                    screenStreamer = new RemoteMinicapClientProxy(deviceInfo.getSerialNumber(), deviceInfo.getAgentHost(), deviceInfo.isSecured());
                } else {
                    // The local proxy gets the current automator, so it sees whatever
                    // initAutomator has set by this point.
                    screenStreamer = new MinicapClientProxy(reporter, device.getDevice(), deviceInfo.getSerialNumber(), getAutomator());
                }
                screenStreamer.start(imageWidth, imageHeight);
            }
        } catch (Exception e) {
            // On any failure the half-built streamer is released and cleared, so captureFrame and
            // later captures treat the device as having no streamer.
            _log.error("Failed to init minicap client ", e);
            if (screenStreamer != null) {
                screenStreamer.release();
            }
            screenStreamer = null;
        }
    }

    /**
     * Any previous capture is closed and replaced. The new one gets the current streamer, possibly
     * null, and the automator as its image provider, plus both rotations, before start; a streamer
     * created after this call is not passed to it.
     */
    @Override
    public void attachScreenCapture(ScreenCaptureThread capture, boolean isMinicap,
                                    Rotation defRotation, Rotation rotatedRotation, double actualScreenResolutionInches) {
        if (screenCapture != null) {
            screenCapture.close();
        }
        screenCapture = capture;
        capture.setMinicapCollector(screenStreamer);
        capture.setImageProvider(automator);
        capture.setRotatedRotation(rotatedRotation);
        capture.setDefaultRotation(defRotation);
        capture.start();
    }

    /**
     * Requires an attached capture; it is dereferenced without a null check.
     */
    public void setCaptureOptions(boolean isTablet, boolean noServer) {
        screenCapture.waitForOrientation(isTablet, noServer);
    }


    /**
     * Also requires an attached capture; setEnabled guards its call, other callers must do so
     * themselves.
     */
    public void setCaptureEnabled(boolean isCaptureEnabled) {
        screenCapture.setOrientationCorrect(isCaptureEnabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the capture's orientation check (setCaptureEnabled) once a capture is attached; the flag
     * is kept either way.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (screenCapture != null) {
            setCaptureEnabled(enabled);
        }
        this.enabled = enabled;
    }

    /**
     * The adb device that initAutomator was given; null before.
     */
    @Override
    public AndroidDevice getAndroidDevice() {
        return android;
    }

    /**
     * Null when the command fails.
     */
    @Override
    public String executeShellCommand(String command, int timeOut) {
        try {
            return android.executeShell(command, timeOut);
        } catch (Exception e) {
            _log.error("Error executing command: " + command, e);
        }
        return null;
    }

    /**
     * The remote injector rejects this with a USER_INPUT_ERROR InternalException.
     */
    public void setCustomKeyboard(String customKeyboard) {
        automator.setCustomKeyboard(customKeyboard);
    }

    /**
     * For a remote device whose agent is found but is older than 11.4, availability is assumed
     * true without asking the device; otherwise the automator is queried.
     */
    public boolean isFingerprintAvailable() {
        if (deviceInfo.isRemote()) {
            CloudAgentClient client = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
            if (client != null && !client.isVersionAtLeast(11, 4)) {
                return true;
            }
        }

        return getAutomator().isFingerprintHardwareAvailable();
    }

    @Override
    public void setLocation(MockLocation mockLocation) {
        getAutomator().setLocation(mockLocation);
    }

    @Override
    public void clearLocation() {
        getAutomator().clearLocation();
    }

    /**
     * On the remote injector this throws when the agent version is below 11.4.
     */
    @Override
    public MockLocation getMockLocation() {
        return getAutomator().getMockLocation();
    }

    @Override
    public boolean hasLocation() {
        return getAutomator().hasLocation();
    }

    @Override
    public void applyLocation() {
        getAutomator().applyLocation();
    }

    /**
     * Same as captureFrame, including the null result when no capture is attached.
     */
    @Override
    public Screen getFrame(boolean fullJpeg) {
        return captureFrame(fullJpeg);
    }

    @Override
    public Object getStreamer() {
        return getScreenStreamer();
    }
}
