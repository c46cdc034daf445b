/*
 * Base for screen injectors that stream an Android device's display and send input to it.
 * startStreaming first sets up an optional minicap grabber, then builds a ScreenStreamer that
 * holds that grabber, the listeners and the display options. Frame and size queries go through
 * that streamer and return null before it exists or after close. Drag and typing go out as adb
 * shell input commands when the device allows adb input and fall back to notSupported otherwise,
 * while touch and key presses always call notSupported.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.UiAutomatorClient;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ScreenSource;
import com.torlelin.image.agent.BaseInputHandler;
import com.torlelin.device.ImageListener;

import java.awt.Dimension;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractScreenInjector extends BaseInputHandler implements ScreenInjector, ScreenSource {

    private static Logger _log = Logger.getLogger(AbstractScreenInjector.class);

    protected AndroidDevice device;
    /**
     * Same simple name as the type of device but from the android package; the constructor rejects
     * null for this one only.
     */
    protected com.torlelin.device.android.AndroidDevice androidDevice;
    protected PortForwarder deviceBridge = null;
    /**
     * Null until startStreaming runs and again after close; every method that calls into it checks
     * for null first.
     */
    private ScreenStreamer streamer;
    protected boolean enabled = false;
    private boolean landscape = false;
    /**
     * Stays null when the device is not a minicap screenshooter or when setting it up fails;
     * captureFrame passes its presence to the streamer as a flag.
     */
    private ScreenInjector2 minicap;

    public AbstractScreenInjector(final AndroidDevice device, final com.torlelin.device.android.AndroidDevice androidDevice,
                                  final PortForwarder deviceBridge) throws IOException {
        // Java requires super first, so the base class gets the device and the fields are assigned
        // before the null check can throw.
        super(device);
        this.device = device;
        this.androidDevice = androidDevice;
        this.deviceBridge = deviceBridge;
        if (androidDevice == null) {
            throw new IOException("The device was not found");
        }
    }

    protected void initMinicap(final AndroidDevice device) {
        // Running setup again releases any previous grabber first, so each call ends with at most
        // one live instance.
        if (minicap != null) {
            _log.warn("minicap is already initialized");
            minicap.release();
            minicap = null;
        }

        final DeviceInfoImpl deviceInfo = this.device.getDeviceInfo();

        // When the device is not marked as a minicap screenshooter, minicap stays null after the
        // release above. The remote variant takes serial number, agent address and secured flag
        // from this.device's info, while the local one is built from the parameter.
        if (this.device.isMinicapScreenshooter()) {
            minicap = deviceInfo.isRemote()
                    ? new RemoteMinicapInjector(deviceInfo.getSerialNumber(), deviceInfo.getAgentAddress(), deviceInfo.isSecured())
                    : new MinicapInjector(
                    device);
        }

    }


    public void startStreaming(final UiAutomatorClient automator, final boolean stayAwake, final boolean nexus10hack,
                               final String deviceOrientation, final double resolution, final boolean alwaysTap, final ImageListener imageListener,
                               final ImageListener errorListener) {

        // The old streamer is closed before initMinicap releases the grabber that streamer was
        // given.
        if (streamer != null) {
            streamer.close();
        }

        try {
            initMinicap(device);
            if (minicap != null) {
                minicap.start(device.getDisplayWidth(), device.getDisplayHeight());
            }
        } catch (final Exception e) {
            _log.error("Failed to init minicap client ", e);
            minicap = null;
        }

        streamer = new ScreenStreamer(androidDevice, deviceBridge, deviceOrientation, stayAwake, device, nexus10hack);
        streamer.setMinicap(minicap);
        streamer.setAutomator(automator);
        streamer.setAlwaysTap(alwaysTap);
        // Values of 3 and up switch on high resolution: 3.0 gives true, 2.5 gives false.
        streamer.setHighResolution(resolution >= 3d);
        streamer.setErrorListener(errorListener);
        streamer.setImageListener(imageListener);
        streamer.start();
    }

    public ScreenStreamer getStreamer() {
        return streamer;
    }

    public void setRedToBlue(final boolean redToBlue) {
        // Applies only to a streamer that exists now; startStreaming does not pass this setting on
        // to a later one.
        if (streamer != null) {
            streamer.setRedToBlue(redToBlue);
        }
    }

    public Dimension getPreferredSize() {
        if (streamer == null) {
            return null;
        }
        return streamer.getPreferredSize();
    }

    public DeviceScreen captureFrame(final boolean includeImageBytes) {
        if (streamer == null) {
            return null;
        }
        // The second argument tells the streamer whether a minicap grabber is active.
        return streamer.captureFrame(includeImageBytes, minicap != null);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The flag is kept even with no streamer, but startStreaming does not hand it to a new
        // streamer.
        if (streamer != null) {
            streamer.setEnabled(enabled);
        }
        this.enabled = enabled;
    }

    @Override
    public void close() {
        // Both are nulled after release, so a second close does nothing and frame queries return
        // null.
        if (minicap != null) {
            minicap.release();
            minicap = null;
        }
        if (streamer != null) {
            streamer.close();
            streamer = null;
        }
    }

    @Override
    public com.torlelin.device.android.AndroidDevice getAndroidDevice() {
        return androidDevice;
    }

    @Override
    public String executeShellCommand(final String command, final int timeOut) {
        // Any exception is logged and turned into null, the same result as a command that returned
        // null.
        try {
            return androidDevice.executeShell(command, timeOut);
        } catch (Exception e) {
            _log.error("Error executing command: " + command, e);
        }
        return null;
    }

    public void touch(final int x, final int y, final com.android.monkeyrunner.a touchMode) {
        notSupported();
    }



    public void drag(final int sx, final int sy, final int ex, final int ey, final int steps, final long msDelayBetweenSteps) {
        if (device.isAdbInputEnabled()) {
            try {
                // Example: drag(10, 20, 300, 400, 5, d) runs shell input swipe 10 20 300 400 5; a
                // failure is logged and not passed to the caller.
                device.executeCommand("shell", "input", "swipe", Integer.toString(sx), Integer.toString(sy), Integer.toString(ex),
                        Integer.toString(ey), Integer.toString(steps));
            } catch (Exception e) {
                _log.warn("failed to run adb swipe command");
            }
        } else {
            notSupported();
        }
    }

    public void onPress(final com.android.monkeyrunner.a pressMode, final String keyName, final int keyCode) {
       notSupported();
    }

    public void onType(final String text, final int keyTypeDelay, final int keyPressDelay, final boolean randomization) {
        if (device.isAdbInputEnabled()) {
            try {
                // The text is single-quoted so the device shell hands it to input as one argument.
                device.executeCommand("shell", "input", "text", quoteForDeviceShell(text));
            } catch (Exception e) {
                _log.warn("failed to run adb swipe command");
            }
        } else {
            notSupported();
        }
    }

    private static String quoteForDeviceShell(final String value) {
        if (value == null) {
            return null;
        }
        // Each ' ends the quoted part, adds an escaped quote and reopens it: it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public ScreenInjector2 getMinicap() {
        return minicap;
    }

    /**
     * Whether the device is in landscape; set by the device on orientation changes and read when
     * gestures are sent.
     */
    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(final boolean landscape) {
        this.landscape = landscape;
    }

    @Override
    public Screen getCurrentScreen(final boolean base64Image) {
        // Null when no streamer exists; base64Image is passed on as includeImageBytes.
        return captureFrame(base64Image);
    }

    /**
     * The streamer's current frame, so that a DeviceScreen can be taken from the injector.
     */
    @Override
    public Screen getScreen(final boolean refresh) {
        // refresh reaches captureFrame as its includeImageBytes flag.
        return getCurrentScreen(refresh);
    }
}
