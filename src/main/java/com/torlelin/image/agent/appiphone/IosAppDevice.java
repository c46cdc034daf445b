/*
 * Drives one iOS device through an IosInjector held in the inherited agent field, and routes taps,
 * drags, text, buttons, app launches, UI dumps, pickers and device properties through it. The
 * injector is built lazily: reboot() creates it through initInjector when it is missing or closed,
 * so most public operations call reboot() or prepareInput() before touching getInjector(). Screen
 * coordinates pass through toDevicePoint, which rotates them for landscape, before reaching the
 * injector. Remote devices are served by a management service client opened and closed per call
 * from the agent address, and local devices by AppLauncher and InstrumentsConnection. Many paths
 * branch on the iOS version number and on isNonInstrumentedEnabled() (full control without an
 * instrumented app) versus an instrumented app that answers a "version" dump.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.device.DeviceButton;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosDumpConstants;
import com.torlelin.device.IosSyslogCollector;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ScreenFactory;
import com.torlelin.device.ScreenSleepController;
import com.torlelin.device.TriState;
import com.torlelin.device.PickerInteraction;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.ProvisionProfileException;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.KeyboardCoordinates;
import com.torlelin.device.ios.screenshot.ScreenshotCache;
import com.torlelin.device.ios.connection.AlertRules;
import com.torlelin.device.ios.connection.ProcessNotRunningException;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.appiphone.alert.AlertAction;
import com.torlelin.image.agent.appiphone.alert.AlertHandler;
import com.torlelin.image.agent.appiphone.uinative.ElementClassIndex;
import com.torlelin.image.agent.appiphone.uinative.NativeUiElement;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.XCTestUIElement;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.iphone.SocketDeviceBase;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.agent.iphone.devices.IosDeviceManager;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagestudio.apps.BlacklistChecker;
import com.torlelin.imagestudio.apps.AppLaunchType;
import com.torlelin.imagestudio.apps.AppUsageTracker;
import com.torlelin.imagestudio.logcat.LogBuffer;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.ThrowingFunction;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;
import org.slf4j.LoggerFactory;

/**
 * State shared across the methods below is the inherited agent (the injector) and running flag,
 * plus wakeMonitor, inputBlocked, the property overrides map, the tap delay and the last seen
 * instrumented state; initInjector, close and disconnect are the only places that create or clear
 * the injector.
 */
public class IosAppDevice extends IosDeviceController implements InjectorContext {

    /**
     * Keys and values read from the JSON maps returned by UI automation: unlockDevice reads
     * STATE_KEY and PASSCODE_PROTECTED_KEY from the device model reply, and isKeyboardOpen reads
     * STATE_KEY from the keyboard state reply, so STATE_KEY serves both replies.
     */
    private static final String STATE_KEY = "state";
    private static final String UNLOCKED_VALUE = "unlocked";
    private static final String PASSCODE_PROTECTED_KEY = "passcode_protected";
    private static final String OPENED_VALUE = "opened";
    private static final String CLOSED_VALUE = "closed";

    /**
     * Does nothing until a device window exists; only then does nativeMode follow analogRecording.
     */
    @Override
    public void setInstrumented(boolean analogRecording) {
        if (getDeviceState() == null) {
            return;
        }
        if (getDeviceState().getScreen() == null) {
            return;
        }
        getDeviceState().getScreen().setAnalogRecording(analogRecording);
        nativeMode = analogRecording;
    }

    /**
     * Its handling action is switched by putProperty together with the injector's alert rule map,
     * so both move to DISMISS, ACCEPT or NONE at once.
     */
    private final AlertHandler alertHandler = new AlertHandler();
    private static final Logger _log = Logger.getLogger(IosAppDevice.class);

    /**
     * These five values are passed as one set to configureImageCache during initInjector;
     * CACHE_TIMEOUT_MS is used separately, by getPerformanceCounter, as the oldest age of a
     * monitor sample it will still report.
     */
    private static final double CACHE_AGING_FACTOR = 0.1;
    private static final int CACHE_X_SLICES = 10;
    private static final int CACHE_Y_SLICES = 5;
    private static final int MAX_SERVER_CACHE_SIZE = 10000;
    private static final int MAX_CLIENT_CACHE_SIZE = 5000;
    private static final int CACHE_TIMEOUT_MS = 10000;

    /**
     * Created in step 3.6 of initInjector only while null; close() stops it and sets it back to
     * null so a later initInjector can start a new one. wakeScreen() throws when it is null unless
     * AppConfig is disabled or the device is an emulator.
     */
    private ScreenSleepController wakeMonitor = null;
    /**
     * Holds the inverse of the argument given to setInputBlocked. While true, sendText never types
     * a value in one typeText call and always goes through its per-character loop.
     */
    private boolean inputBlocked = false;
    /**
     * Per-device values of project properties, set through setProperty; they win over the
     * configuration.
     */
    private final Map<ProjectProperty, String> focusProcessOverrides = new HashMap<>();

    /**
     * Delay between repeated taps, set through setTimeout
     */
    private int operationDelay = 0;

    /**
     * Remote descriptors keep whatever state the superclass set; local ones always end the
     * constructor as Ready or Offline.
     */
    public IosAppDevice(DeviceInfoImpl descriptor) {
        super(descriptor);

        // In the local branch every path finishes with Ready or Offline: a serial number looks up
        // the bridge device by serial and uses isUpdating() to choose Ready, and no serial number
        // means Offline.
        if (!descriptor.isRemote()) {
            if (!"usb".equals(descriptor.getHost())) {
                setState(DeviceStatus.Unknown);
            }

            if (descriptor.getSerialNumber() != null) {
                setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(descriptor.getSerialNumber()));
                if (isUpdating()) {
                    setState(DeviceStatus.Ready);
                } else {
                    setState(DeviceStatus.Offline);
                }
            } else {
                setState(DeviceStatus.Offline);
            }
        }

        // Force touch support comes from the descriptor's model; without a model the inherited
        // default is left as it is.
        if (descriptor.getIosModel() != null) {
            forceTouchSupported = descriptor.getIosModel().supportForceTouch();
        }

        _log.info("Device created: " + descriptor);
    }

    @Override
    public String getPlatformName() {
        return "IOS";
    }

    @Override
    public boolean isRooted() {
        // Open, Ready and Unknown count as true; Offline and Error, for example, give false.
        return getState() == DeviceStatus.Open || getState() == DeviceStatus.Ready || getState() == DeviceStatus.Unknown;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    /**
     * Replaces the control object and re-initializes the injector if it is running.
     *
     * @return false if the injector could not be re-initialized, true otherwise
     */
    @Override
    public boolean updateStatus(Object controlObject, boolean canRecover) {
        // The injector, when one exists, is handed the new bridge object right away so it does not
        // keep talking to the replaced one.
        setControlObject(controlObject);
        if (agent != null) {
            ((IosInjector) agent).setAgentBridge(getIphoneAgent());
        }
        // Only a running injector is re-initialized; the two second pause comes first, and
        // initInjector rebuilds only when the injector is null or closed. Any failure there is
        // logged and turns into a false result instead of an exception.
        if (running) {
            try {
                Waiter.sleep(2000);
                initInjector(canRecover);
            } catch (Exception e) {
                _log.warn("Could not init injector", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void disconnect() {
        // Teardown order: the superclass first, then the instruments connection for this serial,
        // then the injector socket, then state Offline and both references cleared; the wake
        // monitor is stopped last but kept in the field.
        super.disconnect();
        InstrumentsConnection.removeConnection(getDeviceInfo().getSerialNumber());
        if (getInjector() != null) {
            getInjector().close();
        }

        setState(DeviceStatus.Offline);
        setControlObject(null);
        agent = null;

        if (wakeMonitor != null) {
            wakeMonitor.stop();
        }
    }

    public IosInjector getInjector() {
        return (IosInjector) agent;
    }

    @Override
    public boolean isReady() {
        // The screen factory is created on every call. A device already Open with a window only
        // reopens its screen and reports ready.
        ScreenFactory screenFactory = UiPortRegistry.getInstance().createFactory(this);
        if (getState() == DeviceStatus.Open && getDeviceWindow() != null) {
            openScreen(screenFactory);
            return true;
        }

        // When checkItunesForUsb(host) gives false the device is marked Ready without opening any
        // screen.
        if (!checkItunesForUsb(deviceInfo.getHost())) {
            setState(DeviceStatus.Ready);
            return true;
        }

        // A true result from openScreen returns at once; a false one falls through to marking the
        // device Open and initializing its screen below.
        try {
            if (openScreen(screenFactory)) {
                return true;
            }
        } catch (Exception e) {
            // Every exception ends with false. A ProvisionProfileException cause shows a warning
            // dialog, an InternalException cause reports its message, and an InternalException
            // thrown directly reports its message and also closes the device when that message
            // matches the license pattern.
            if (e.getCause() != null && e.getCause() instanceof ProvisionProfileException) {
                Dialogs.showWarning("iOS SpringBoard configuration is invalid : "
                        + e.getCause().getMessage() + ", will launch iOSBridge", "Provision Profile Issue");
            }
            else if (e.getCause() != null && e.getCause() instanceof InternalException) {
                Dialogs.reportError(e.getCause().getMessage(), "Open device");
            }
            else if (e instanceof InternalException) {
                Dialogs.reportError(e.getMessage(), "Open device");
                // The bundle message is formatted with ".*" as its argument and prefixed with
                // ".*", so the regex matches any message that ends with the license text whatever
                // its argument was.
                String licenseError = ".*" + MessageBundle.getString("device.license.message", ".*");
                if (e.getMessage() != null && e.getMessage().matches(licenseError)) {
                    close();
                    return false;
                }
            }
            _log.warn("Failure. Could not open device " + getDeviceInfo(), e);
            return false;
        }

        // A failure while initializing the screen moves the state to Error, but the method still
        // returns true.
        try {
            setState(DeviceStatus.Open);
            getDeviceState().initScreen();
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            setState(DeviceStatus.Error);
        }

        IosDeviceController.loadClickInterval();
        return true;
    }

    @Override
    public boolean waitForBoot(long timeout) {
        // The superclass result decides whether anything else runs; when the home screen never
        // appeared the method returns false without unlocking or reconnecting.
        boolean isSpringboardDisplayed = false;
        long ts = System.currentTimeMillis();

        try {
            isSpringboardDisplayed = super.waitForBoot(timeout);
            if (wakeMonitor != null) {
                wakeMonitor.stop();
            }

            if (isSpringboardDisplayed) {
                // Full-control devices on iOS 9 or newer get an unlock loop followed by an
                // injector re-init; other devices get fixed waits and a home screen check instead.
                if (deviceInfo.getVersionNumber() >= 9  && isNonInstrumentedEnabled()) {
                    long unlockStart = System.currentTimeMillis();
                    boolean unlocked = false;
                    Exception reason = null;
                    // Tries to unlock every three seconds for at most thirty seconds, keeping the
                    // last exception as the reason. A positive overall timeout is checked on every
                    // pass: with timeout 60000 and a boot that took 50000, the loop stops and
                    // throws about ten seconds later.
                    while ((unlockStart + 30000) > System.currentTimeMillis()) {
                        if (timeout > 0 && (ts + timeout) < System.currentTimeMillis()) {
                            setState(DeviceStatus.Error);
                            throw new InternalException(null, "Reboot timed out.", "DEVICE_INTERACTION");
                        }

                        try {
                            if (unlockDevice()) {
                                unlocked = true;
                                break;
                            }
                        } catch (Exception e) {
                            reason = e;
                            _log.warn("Could not unlock device after reboot.", e);
                        }
                        Waiter.sleep(3000);
                    }

                    // reboot() here re-initializes the injector (or only wakes the screen). When
                    // it fails after no unlock succeeded, the device is set to Error and the
                    // stored unlock failure becomes the cause; after a successful unlock it is
                    // retried once after five seconds.
                    try {
                        reboot();
                    }
                    catch (Exception e) {
                        if (!unlocked) {
                            _log.fatal("Could not unlock device after reboot. Probably the device is passcode-locked.");
                            setState(DeviceStatus.Error);
                            throw new InternalException(reason, "Could not unlock device after reboot. Probably the device is passcode-locked.", "DEVICE_INTERACTION");
                        } else {
                            _log.warn("Could not init injector after reboot. Retry.", e);
                            Waiter.sleep(5000);
                            try {
                                reboot();
                            } catch (Exception ex) {
                                _log.fatal("Could not init injector after reboot. Setting device status to Error and re-throwing.", ex);
                                setState(DeviceStatus.Error);
                                throw new InternalException(ex, "Could not init injector after reboot.", "DEVICE_INTERACTION");
                            }
                        }
                    }
                    isOnSpringboard();
                }
                else {
                    // Waits thirty seconds, requires the home screen to be in front (throwing
                    // otherwise), then waits ten more seconds before re-initializing the injector.
                    TimeUnit.SECONDS.sleep(30);
                    isSpringboardDisplayed = isOnSpringboard();
                    if (!isSpringboardDisplayed) {
                        throw new RuntimeException("Failed to go to Springboard / Bridge");
                    }
                    TimeUnit.SECONDS.sleep(10);
                    reboot();
                }
            }
        } catch (InterruptedException e) {
            _log.error("Could not finish reboot sequence", e);
            isSpringboardDisplayed = false;
        }
        return isSpringboardDisplayed;
    }

    @Override
    public void close() {
        // The wake monitor is stopped and cleared before the injector closes, and the log
        // collector is cleaned and stopped with failures only logged, so one failing resource does
        // not stop the rest of the teardown.
        super.close();

        if (wakeMonitor != null) {
            wakeMonitor.stop();
            wakeMonitor = null;
        }

        if (logger != null) {
            try {
                logger.clean();
                logger.stopSource();
            } catch (Exception e) {
                _log.warn("Failed to close device logger", e);
            }
        }

        closeWebkitClient();
        if (getInjector() != null) {
            try {
                getInjector().close();
            } catch (Throwable e) {
                _log.warn("Socket already closed", e);
            }
        }
        // Clearing agent and running lets the next reboot() build a fresh injector through
        // initInjector.
        getDeviceState().setScreen(null);
        agent = null;
        running = false;
    }

    /**
     * Whether SpringBoard (the home screen) is the front application, as the injector reads it;
     * false while there is no injector.
     */
    private boolean isOnSpringboard() {
        IosInjector injector = getInjector();
        return injector != null && injector.isSpringboardFront();
    }

    /**
     * Non-instrumented (full control) devices take their frames from the screenshot supplier
     * rather than from the instrumentation socket.
     */
    @Override
    public boolean usesScreenshotSupplier() {
        return isNonInstrumentedEnabled();
    }

    /**
     * Reboots the device and waits for it as reboot(long) does, for the injector's recovery.
     */
    @Override
    public void rebootAndWait(long timeoutMillis) {
        reboot(timeoutMillis);
    }

    @Override
    public void setTimeout(long timeOutMilis) {
        // Math.toIntExact throws ArithmeticException when the value does not fit an int. The
        // stored value is read by tap(), where any positive value switches to the delayed tap
        // path.
        this.operationDelay = Math.toIntExact(timeOutMilis);
    }

    @Override
    public long getTimeout() {
        return this.operationDelay;
    }

    @Override
    public void tap(String objectId, int clientId, int x, int y, int count, boolean analog, int holdMillis) {
        // A count of three or more is treated as a long tap, but only on the delayed path; the
        // regular path always sends separate taps.
        boolean longTap = (count >= 3);

        // On the delayed path holdMillis doubles as the interval between clicks and operationDelay
        // is passed as the delay; the regular path uses an interval of 100 and no delay.
        if (operationDelay > 0) { //tap with a delay is requested
            performTapRepeated(objectId, clientId, x, y, count, analog, holdMillis, longTap, holdMillis, operationDelay);
        } else { //regular tap
            performTapRepeated(objectId, clientId, x, y, count, analog, holdMillis, false, 100, 0);
        }
    }

    public void performTapRepeated(String objectId, int clientId, int x, int y, int count, boolean analog, int holdMillis, boolean longTap, int clicksInterval, int delay) {
        // A count of zero returns before any preparation, so no reconnect, wake or click time
        // update happens.
        if (count == 0) {
            return;
        }

        // prepareInput waits for the click interval, re-initializes the injector if needed and
        // wakes the screen; the short sleep after it gives the device time before the first touch.
        prepareInput();
        Waiter.sleep(50);
        try {
            // Coordinates are converted to device orientation once, before the loop, so every
            // repeated tap lands on the same device point.
            Point point = toDevicePoint(x, y);
            x = point.x;
            y = point.y;
            // Holds longer than thirty seconds are cut to 30000.
            if (holdMillis > 30000) {
                holdMillis = 30000;
            }
            // The long tap path sends all taps in one touchAt call with its interval and delay.
            // Otherwise each tap is sent separately: a hold of exactly 100 uses hoverAt, any other
            // value pressAndRelease with that hold.
            if (longTap) {
                getInjector().touchAt(x, y, count, clicksInterval, delay);
            } else {
                for (int i = 0; i < count; i += 1) {
                    if (holdMillis != 100) {
                        getInjector().pressAndRelease(x, y, false, holdMillis);
                    } else {
                        getInjector().hoverAt(x, y);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an IOException from the socket, is rethrown as
            // RuntimeException, and the click time is then not updated.
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    public void typeRepeated(int typeRepeat, String content, int holdMillis, Point pt, int maxAttempts, boolean closeKeyboard) {
        // Builds one backspace per typeRepeat, then does maxAttempts minus one rounds of optional
        // keyboard dismissal, tap and delete. For example typeRepeat 2 and maxAttempts 3 give two
        // tap and delete rounds and then a final "\b\b" plus content without another tap; with
        // maxAttempts 1 or less the loop never runs, so a single tap is made before typing.
        IosInjector injector = getInjector();

        boolean clicked = false;
        StringBuilder deletes = new StringBuilder();
        for (int i = 0; i < typeRepeat; i++) {
            deletes.append('\b');
        }
        for (int i = 0; i < maxAttempts - 1; i += 1) {
            if (closeKeyboard) {
                dismissKeyboard();
            }
            tap(null, -1, pt.x, pt.y, 1, false, holdMillis);
            clicked = true;
            injector.getUiAutomation().type(deletes.toString());
        }
        if (!clicked) {
            if (closeKeyboard) {
                dismissKeyboard();
            }
            tap(null, -1, pt.x, pt.y, 1, false, holdMillis);
        }
        injector.getUiAutomation().type(deletes.toString() + content);
    }

    /**
     * Taps the given point, toggling the keyboard before and after the tap when requested.
     *
     * @param pt         point to tap.
     * @param toggle     whether to toggle the keyboard around the tap.
     * @param holdMillis how long to hold the tap.
     */
    public void tapWithToggle(Point pt, boolean toggle, int holdMillis) {
        // The toggle after the tap is in a finally block, so the keyboard is toggled back even
        // when the tap throws.
        IosInjector injector = getInjector();
        if (toggle) {
            injector.toggleKeyboard();
        }
        try {
            tap(null, -1, pt.x, pt.y, 1, false, holdMillis);
        } finally {
            if (toggle) {
                injector.toggleKeyboard();
            }
        }
    }

    @Override
    public void sendMultiGesture(int x, int y, int waitWithPress, int pctForce, int plusX, int plusY, int waitWithRelease) {
        // Only an instrumented app answering within three seconds can take a force touch;
        // otherwise an InternalException is thrown.
        if (waitForInstrumentedApp(3000)) {

            try {
                getAutomationInjector().ensureConnected();
            } catch (Exception e) {
                _log.warn("Force Touch failed to initiate the AppInjector" + e.getMessage());
                throw new InternalException(e, "Force Touch failed to initiate the AppInjector", "INTERNAL_ERROR");
            }

            // ensureConnected has already connected the injector, so preparation skips the re-init
            // step and only waits for the click interval and wakes the screen.
            prepareInjector(false);
            try {
                if (waitWithPress > 30000) {
                    waitWithPress = 30000;
                }
                // Force scales a 0..100 percentage to 0..400: pctForce 50 gives 400 * 50 / 100 =
                // 200. The press is capped at thirty seconds before that.
                int force = 400 * pctForce / 100;
                Point pt = toDevicePoint(x, y);
                getInjector().forceTouchBegin(pt.x, pt.y, force);

                Waiter.sleep(waitWithPress);

                //perform gesture with touch down
                int x2 = x + plusX;
                int y2 = y + plusY;

                // performDrag takes its end point as absolute coordinates, so x2 and y2 are
                // computed first; it is told not to press or release because the force touch began
                // above and ends below.
                performDrag(0, x, y, x2, y2, waitWithRelease, false, true, force);

                //perform touch up
                Point touchUpPoint = toDevicePoint(x2, y2);
                // The touch end is converted separately because x2 and y2 are still screen
                // coordinates.
                getInjector().touchEndAt(touchUpPoint.x, touchUpPoint.y);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            markClickTime();
        } else {
            throw new InternalException(null, "Force Touch is supported only in instrumented mode", "USER_INPUT_ERROR");
        }
    }


    private void prepareInput() {
        // The argument true makes prepareInjector re-initialize the injector when needed before
        // waking the screen.
        prepareInjector(true);
    }

    private void prepareInjector(boolean reboot) {
        // The click interval wait comes first, then the optional re-init, then waking the screen;
        // wakeScreen throws when there is no wake monitor outside disabled or emulator
        // configurations.
        waitBeforeClick();
        if (reboot) {
            reboot();
        }
        wakeScreen();
    }

    @Override
    public void sendGesture(int initialLocationX, int initialLocationY, int endLocationX, int endLocationY, int operationTime) {
        // operationTime must be positive, and values below 100 are raised to 100; the gesture
        // takes about twice operationTime, since the finger rests once after the press and once
        // after the move.
        Assertions.assertTrue(operationTime > 0, "operationTime must be posiitve value", LoggerFactory.getLogger(AbstractDevice.class));
        if (operationTime < 100) {
            operationTime = 100;
            _log.warn("Set operation time of flick to : " + operationTime + ".");
        }

        prepareInput();
        try {
            if (false) {
                throw (IOException) null;
            }
            // Both ends are converted to device orientation before the press.
            Point initialPoint = toDevicePoint(initialLocationX, initialLocationY);
            Point endPoint = toDevicePoint(endLocationX, endLocationY);

            //perform touch down
            getInjector().pressAt(initialPoint.x, initialPoint.y);
            Waiter.sleep(operationTime);

            //perform moving the finger from original point
            if (!isNonInstrumentedEnabled()) {
                if (waitForInstrumentedApp(1000)) {
                    getInjector().moveTo(endPoint.x, endPoint.y);
                }
            }

            Waiter.sleep(operationTime);

            //perform touch up
            getInjector().releaseAt(endPoint.x, endPoint.y);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    @Override
    public void drag(int waitWithPress, int x, int y, int plusX, int plusY, long totalTime) {
        // prepareInput runs before performDrag, which here presses and releases itself and does no
        // force touch.
        prepareInput();
        performDrag(waitWithPress, x, y, plusX, plusY, totalTime, true, false, 0);
    }

    private Point toDeviceCoordinates(Point pt) {
        // Used by handleMultiTouch to convert each touch event's points.
        return toDevicePoint(pt.x, pt.y);
    }

    private Point toDevicePoint(int x, int y) {
        // In landscape the axes are rotated: y becomes x and x becomes screen height minus y. With
        // screen height 750, point (100, 200) becomes (550, 100).
        if (getInjector().isLandscape()) {
            int tmp = y;
            y = x;
            x = getInjector().getScreenHeight() - tmp;
        }
        return new Point(x, y);
    }

    private void performDrag(int waitWithPress, int x, int y, int plusX, int plusY, long totalTime, boolean touchDown, boolean enableForceTouch, int force) {

        try {
            if (false) {
                throw (IOException) null;
            }
            // plusX and plusY are treated as the end point itself, not as offsets from x and y.
            Point initialDragPoint = toDevicePoint(x, y);
            Point endDragPoint = toDevicePoint(plusX, plusY);
            int fromX = initialDragPoint.x;
            int fromY = initialDragPoint.y;
            int toX = endDragPoint.x;
            int toY = endDragPoint.y;

            // A press wait on iOS 9 or newer in full-control mode turns the whole drag into one
            // swipe call and returns before the click time is marked; on other devices the wait is
            // a sleep before pressing.
            if (waitWithPress > 0) {
                if (deviceInfo.getVersionNumber() >= 9 && isNonInstrumentedEnabled()) {
                    getInjector().swipe(fromX, fromY, toX, toY, totalTime, waitWithPress);
                    return;
                } else {
                    Waiter.sleep(waitWithPress);
                }
            }
            if (touchDown) {
                getInjector().pressAt(fromX, fromY);
            }
            // Without force touch, in full-control mode or when no instrumented app answers within
            // a second, no intermediate moves are sent: the method only sleeps for totalTime and
            // the release lands on the end point.
            if (!enableForceTouch && (isNonInstrumentedEnabled() || !waitForInstrumentedApp(1000))) {
                Waiter.sleep(totalTime);
            } else {
                interpolateDrag(fromX, fromY, toX, toY, totalTime, enableForceTouch, force);
            }

            // The same press wait is repeated before releasing, so a held drag rests at both ends.
            if (waitWithPress > 0) {
                Waiter.sleep(waitWithPress);
            }
            if (touchDown) {
                getInjector().releaseAt(toX, toY);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    // Moves in growing steps over the first half, then closes in on the target over the second half.
    private void interpolateDrag(final int fromX, final int fromY, final int toX, final int toY, long totalTime, boolean enableForceTouch, int force) {
        float x = fromX;
        float y = fromY;
        // Steps are totalTime/100 rounded up, with at least seven: totalTime 1000 gives 10 steps
        // and 100 ms sleeps, while totalTime 300 still gives 7.
        int steps = (int) ((float) Math.ceil(Math.max(totalTime / 100.0f, 7.0f)));
        // With n = steps/2 this is 2^(n+1), and the first delta is the distance divided by 2^(n+1)
        // - 2. Doubling it over n steps sums to (2^n - 1) deltas, exactly half the distance: with
        // 10 steps, delta is d/62 and 1+2+4+8+16 = 31 deltas = d/2.
        float averagePointDistance = 2 << (steps / 2);
        float deltaX = (toX - x) / (averagePointDistance - 2);
        float deltaY = (toY - y) / (averagePointDistance - 2);
        int i = 1;
        for (; i <= steps / 2; i += 1) {
            x += deltaX;
            y += deltaY;
            // The delta is not doubled after the last step of the first half.
            if (i < steps / 2) {
                deltaX *= 2.0f;
                deltaY *= 2.0f;
            }

            sendMoveStep(enableForceTouch, force, Math.round(x), Math.round(y));
            Waiter.sleep(totalTime / steps);
        }
        // Each remaining step covers two thirds of what is left: after the first half of a 10 step
        // drag, 1/2 of the distance remains and five steps leave about 0.002 of it.
        for (; i <= steps; i += 1) {
            x += 0.66667f * (toX - x);
            y += 0.66667f * (toY - y);

            sendMoveStep(enableForceTouch, force, Math.round(x), Math.round(y));
            Waiter.sleep(totalTime / steps);
        }
        // The final move goes to the exact target so rounding and the geometric approach never
        // leave the finger short of it.
        sendMoveStep(enableForceTouch, force, toX, toY);
    }

    private void sendMoveStep(boolean enableForceTouch, int force, int x, int y) {
        // Force touch moves carry the force computed by sendMultiGesture; normal moves carry none.
        if (enableForceTouch) {
            getInjector().forceTouchMove(x, y, force);
        } else {
            getInjector().moveTo(x, y);
        }
    }

    @Override
    public ArrayList<String> listZoneNames() {
        return null;
    }

    @Override
    public void selectElement(String file, int timeout) {
        //not supported
    }

    private void sendKeysViaBridge(String text) {
        // Typing through the bridge keyboard needs UI automation; without it the call is rejected
        // as unsupported user input.
        if (!getAutomationInjector().isUiAutomationReady()) {
            throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
        }

        KeyboardController buttonKeys = new KeyboardController(this);
        buttonKeys.sendKeys(text);
    }

    private boolean performButton(DeviceButton button) {
        return pressButton(button.getName());
    }

    @Override
    public boolean pressButton(String text) {
        // Each recognized button returns true; text that matches no button falls through to false.
        try {
            if (DeviceButton.HOME.matchString(text)) {
                pressHomeButton();
                return true;
            } else if (DeviceButton.CHANGE_ORIENTATION.matchString(text)) {
                if (getInjector().isLandscape()) {
                    getInjector().setOrientation(0);
                } else {
                    getInjector().setOrientation(90);
                }
                Waiter.sleep(500);
                return true;
            } else if (DeviceButton.LANDSCAPE.matchString(text)) {
                getInjector().setOrientation(90);
                Waiter.sleep(500);
                return true;
            } else if (DeviceButton.PORTRAIT.matchString(text)) {
                getInjector().setOrientation(0);
                Waiter.sleep(500);
                return true;
            } else if (DeviceButton.RECENT_APPS.matchString(text)) {
                doubleHome();
                return true;
            } else if (DeviceButton.BACK.matchString(text)) {
                dismissKeyboard();
                return true;
            } else if (DeviceButton.POWER.matchString(text)) {
                getInjector().pressPower();
                return true;
            } else if (DeviceButton.MENU.matchString(text)) {
                _log.info("Operation MENU not supported on this device");
                throw new InternalException(null,"This option is not supported on this device","USER_INPUT_ERROR");
            } else if (DeviceButton.UNLOCK.matchString(text)
                    || DeviceButton.WAKE.matchString(text)) {
                unlockDevice();
                return true;
            } else if (DeviceButton.PASTE.matchString(text)) {
                _log.info("Operation PASTE is currently not supported on this device");
                throw new InternalException(null,"This option is not supported on this device","USER_INPUT_ERROR");
            } else if (DeviceButton.VOLUME_UP.matchString(text)) {
                getInjector().clickVolume(true);
                return true;
            } else if (DeviceButton.VOLUME_DOWN.matchString(text)) {
                getInjector().clickVolume(false);
                return true;
            }
            return false;
        }
        catch (InternalException e)
        {
            throw e;
        }
        catch (Exception e) {
            _log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sendText(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay) {
        // An empty value returns before any reconnect or screen wake.
        if (value.isEmpty()) {
            return;
        }

        // Re-initializes the injector if needed and wakes the screen before any kind of input.
        reboot();
        wakeScreen();
        // "{event:name}" replays events/name.event from the project directory; the last character
        // is cut off without checking that it is a closing brace, and a missing file fails.
        if (value.toLowerCase().startsWith("{event:")) {
            String event = value.substring("{event:".length(), value.length() - 1);
            File eventsDir = new File(DeviceSelection.getInstance().getProject().getDirectory(), "events");
            File file = new File(eventsDir, event + ".event");
            if (!file.exists()) {
                throw new RuntimeException("File: " + file.getAbsolutePath() + " is not found");
            }
            try {
                TouchRecorder.getInstance().replayEvents(file, agent);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        // "{keys_new:text}" sends text through the bridge keyboard, with the braces and prefix
        // removed.
        if (value.toLowerCase().startsWith("{keys_new:") && value.endsWith("}")) {
            sendKeysViaBridge(value.substring("{keys_new:".length(), value.length() - 1));
            return;
        } else if (value.toLowerCase().startsWith("{keys:")
                && value.endsWith("}")) {
            // "{keys:layout:text}" must split into exactly three parts on ':', so text that itself
            // contains ':' is rejected. The layout part and the screen size pick each key's
            // position.
            String[] split = value.substring(1, value.length() - 1).split(":");
            if (split.length != 3) {
                throw new RuntimeException("Can not process value: " + value);
            }
            String textToSend = split[2];
            Dimension screenSize = getAgentScreenSize();
            // Portrait orientation passes reverse as true to the key lookup.
            boolean reverse = !isLandscape();

            for (char c : textToSend.toCharArray()) {
                Point point = null;
                try {
                    point = KeyboardCoordinates.getInstance().findKeyPoint(split[1], screenSize, "ios", c, reverse);
                } catch (Exception e) {
                    _log.warn("couldn't get the " + c + " char coordinate", e);
                }
                // A character whose key position cannot be found is skipped; found keys are tapped
                // 400 ms apart.
                if (point != null) {
                    tap(null, -1, point.x, point.y, 1, false, 100);
                    Waiter.sleep(400);
                }
            }
            return;
        }

        TextCursor textCursor = new TextCursor(this, 0);
        String lowerCase = value.toLowerCase();
        // Plain text without special characters is typed in one typeText call, unless inputBlocked
        // forces the per-character loop below.
        if (!containsSpecialKeys(value) && !inputBlocked) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                getInjector().typeText(value, typingDelay);
            } catch (IOException ex) {
                Log.error(ex);
                throw new RuntimeException(ex);
            }
            return;
        }

        // Each pass waits 200 ms first. matchKeyword moves the cursor to the last character of a
        // matched keyword, and the loop's advance(1) then steps past it.
        for (; textCursor.get() < value.length(); textCursor.advance(1)) {
            Waiter.sleep(200);
            keywordParsing:
            try {
                if (value.charAt(textCursor.value) != '\uffff') {
                    if (matchKeyword(lowerCase, "{power}", textCursor)) {
                        performButton(DeviceButton.POWER);
                    } else if (matchKeyword(lowerCase, "{unlock}", textCursor) || matchKeyword(lowerCase, "{wake}", textCursor)) {

                        performButton(DeviceButton.UNLOCK);
                        break keywordParsing;
                    } else if (matchKeyword(lowerCase, "{esc}", textCursor)) {
                        performButton(DeviceButton.BACK);
                    } else if (matchKeyword(lowerCase,
                            SpecialKey.WEB_BACK.keyText.toLowerCase(),
                            textCursor)) {
                        goBack();
                        break keywordParsing;
                    } else if (matchKeyword(lowerCase, "{home}{home}", textCursor) || matchKeyword(lowerCase, "{recentapps}", textCursor)) {
                        performButton(DeviceButton.RECENT_APPS);
                        break keywordParsing;
                    } else if (matchKeyword(lowerCase, "{home}", textCursor)) {
                        performButton(DeviceButton.HOME);
                        break keywordParsing;
                    } else if (matchKeyword(lowerCase, "{landscape}", textCursor)) {
                        performButton(DeviceButton.LANDSCAPE);
                    } else if (matchKeyword(lowerCase, "{portrait}", textCursor)) {
                        performButton(DeviceButton.PORTRAIT);
                    } else if (matchKeyword(lowerCase, "{changeorientation}", textCursor)) {
                        performButton(DeviceButton.CHANGE_ORIENTATION);
                    } else if (matchKeyword(lowerCase, "{volume_up}", textCursor)) {
                        performButton(DeviceButton.VOLUME_UP);
                    } else if (matchKeyword(lowerCase, "{volume_down}", textCursor)) {
                        performButton(DeviceButton.VOLUME_DOWN);
                    } else if (matchKeyword(lowerCase, "{bksp}", textCursor)) {
                        // Backspace is typed as code 8 for both "{bksp}" and a literal '\b', and
                        // enter as code 10 for both "{enter}" and '\n'.
                        getInjector().typeChar(8);
                    } else if (lowerCase.charAt(textCursor.value) == '\b') {
                        getInjector().typeChar(8);
                    } else if (matchKeyword(lowerCase, "{enter}", textCursor)) {
                        getInjector().typeChar(10);
                    } else if (lowerCase.charAt(textCursor.value) == '\n') {
                        getInjector().typeChar(10);
                    } else if (matchKeyword(lowerCase, "{closekeyboard}", textCursor)) {
                        dismissKeyboard();
                    } else {
                        getInjector().typeChar(value.charAt(textCursor.value));
                    }

                    // A positive typingDelay is used as given; without it, iOS 9 or newer waits
                    // 300 ms after each key and older versions do not wait.
                    if (typingDelay > 0) {
                        Waiter.sleep(typingDelay);
                    }
                    else if (deviceInfo.getVersionNumber() >= 9) {
                        Waiter.sleep(300);
                    }
                }

            } catch (InternalException e) {
                throw e;
            } catch (Exception e) {
                _log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
    }

    public void pressHomeButton() {
        // Used by pressButton HOME and, during initInjector, around the alert handling.
        getInjector().simulateHomeShort();
    }

    @Override
    public String getOsVersion() {
        String iosVersion = null;

        // The version text comes from the instrumented app's "version" dump decoded as UTF-16;
        // without an instrumented app in front, or on an empty result, "UNKNOWN" is returned.
        if (waitForInstrumentedApp(3000)) {
            ByteArrayOutputStream byteArrayOutputStream = fetchInstrumentationInfo();
            if (byteArrayOutputStream != null) {
                try {
                    iosVersion = new String(byteArrayOutputStream.toByteArray(), "UTF-16");
                } catch (Exception e) {
                    _log.warn("Could not get instrumentation version", e);
                }
            }
        } else {
            _log.warn("The front most application is not instrumented application - Could not get instrumentation version");
        }

        if (iosVersion == null || iosVersion.isEmpty()) {
            iosVersion = "UNKNOWN";
        }

        return iosVersion;
    }

    @Override
    public String getBuildId() {
        String buildId = "UNKNOWN";
        // Only full-control devices on iOS 9 or newer ask UI automation; all others get "UNKNOWN".
        if (deviceInfo.getVersionNumber() >= 9  && isNonInstrumentedEnabled()) {
            buildId = getAutomationInjector().getUiAutomation().getVersion();
        }
        return buildId;
    }

    @Override
    public String getAppVersion(String bundleId) {
        String bundleVersion = null;

        if (waitForInstrumentedApp(3000)) {
            // The argument selects which key is read rather than which app: the short version key
            // reads BUNDLE_VERSION_STR and any other value reads BUNDLE_VERSION, both from the
            // instrumented app in front.
            if (IosDumpConstants.APP_SHORT_VERSION_KEY.equalsIgnoreCase(bundleId)) {
                bundleVersion = getAppProperty(AppInfoEndpoint.BUNDLE_VERSION_STR);
            }
            else {
                bundleVersion = getAppProperty(AppInfoEndpoint.BUNDLE_VERSION);
            }
        } else {
            _log.warn("get current application version ( " + bundleId + " ) is supported only on instrumented application");
        }

        if (bundleVersion == null || bundleVersion.isEmpty()) {
            bundleVersion = "UNKNOWN";
        }
        return bundleVersion;
    }

    private void doubleHome() {
        // The injector is read before the check, so both branches see the same state.
        IosInjector injector = getInjector();
        // Allowed only when getVersionNumber() is from 9 up to but not including 10.3 and the
        // device is web-ready; otherwise UnsupportedOperationException.
        if (deviceInfo.getVersionNumber() >= 9
                && deviceInfo.getVersionNumber() < 10.3 && isNonInstrumentedEnabled()) {
            injector.doubleHome();
        } else {
            throw new UnsupportedOperationException(" Unsupported operation since iOS 10.3");
        }
    }

    private boolean containsSpecialKeys(String value) {
        // Any of these four character codes routes a value through sendText's per-character loop;
        // 8 and 10 are the same codes that loop types for "{bksp}" and "{enter}".
        return value.indexOf(123) >= 0 || value.indexOf(125) >= 0 || value.indexOf(8) >= 0 || value.indexOf(10) >= 0;
    }

    private boolean matchKeyword(String lowercaseValue, String key, TextCursor textCursor) {
        // The value is matched at the cursor and the cursor moves to the keyword's last character.
        // For "{enter}" at index 3 it moves by 6 to index 9, and the caller's advance(1) reaches
        // 10.
        if (lowercaseValue.startsWith(key, textCursor.get())) {
            textCursor.advance(key.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    protected boolean unlockDevice() {
        // With live UI automation the device model reply is parsed when it is a JSON object; a
        // reply that does not start with "{" falls through to the remote or local paths below.
        if (getAutomationInjector() != null && getAutomationInjector().isUiAutomationAlive()) {
            String currentLockState = getAutomationInjector().getUiAutomation().getDeviceModel();
            if (currentLockState.startsWith("{")) {
                Gson gson = new Gson();
                Map<String, String> response = gson.fromJson(currentLockState, Map.class);
                // An already unlocked device returns true without sending any command.
                if (UNLOCKED_VALUE.equals(response.get(STATE_KEY))) {
                    return true;
                }

                Map<String, String> request = new HashMap<>();
                // A passcode protected device needs the PASSCODE property; an empty value fails
                // with OPERATION_FAILURE. The command is then sent with the passcode, or with an
                // empty map when no passcode is needed, and true is returned without checking the
                // outcome.
                if ("true".equals(response.get(PASSCODE_PROTECTED_KEY))) {
                    String passcode = getStringProperty(ProjectProperty.PASSCODE);
                    if ("".equals(passcode)) {
                        throw new InternalException(null, "Device is passcode-protected, and no passcode has been configured.", "OPERATION_FAILURE");
                    }
                    request.put("passcode", passcode);
                }

                getAutomationInjector().getUiAutomation().executeCommand(new HashMap<String, Object>(request));
                return true;
            }
        }

        if (deviceInfo.isRemote()) {
            // Remote devices ask the management service with a sixty second timeout; a failure
            // inside the call is logged and gives false, while a failure creating the client is
            // wrapped in InternalException by invokeOnServiceWithResult.
            return invokeOnServiceWithResult(service -> {
                try {
                    return service.unlockDevice(deviceInfo.getSerialNumber());
                } catch (Exception e) {
                    _log.warn("Failed to unlock " + deviceInfo.getSerialNumber() + " via debug server.", e);
                }
                return false;
            }, 60000);
        }

        // Local devices unlock through AppLauncher, and a result of 0 counts as unlocked.
        return AppLauncher
                .getInstance(deviceInfo.getSerialNumber())
                .unlockDevice()
                 == 0;
    }

    @Override
    public void setZoneRectangle(String objectId, int indexFrom, int count, int holdMillis, int repeat) {
    }

    public DeviceScreen getScreenCapture(boolean fastMode) {
        // The injector is ensured first, because the screen reads frames from it.
        reboot();
        try {
            return new DeviceScreen(getInjector(), fastMode, 2000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reboot() {
        try {
            // Does not restart the device: with full control and live UI automation it only turns
            // the screen on and runs the recorded wake step when the screen is off; otherwise it
            // calls initInjector, which rebuilds the injector only when it is missing or closed.
            if (getAutomationInjector() != null && isNonInstrumentedEnabled() && getAutomationInjector().isUiAutomationAlive()) {
                if (!getAutomationInjector().isScreenOn()) {
                    getAutomationInjector().turnScreenOn();
                    wake();
                }
            } else {
                initInjector(true);
            }
        } finally {
            // The initializing flag is cleared even when the re-init throws.
            setInitializing(false);
        }
    }

    /**
     * Synchronized so two callers cannot build two injectors. Each stage is recorded as a numbered
     * connection step, marked failed and rethrown on error.
     */
    private synchronized void initInjector(boolean canRecover) {
        if (agent == null || agent.closed()) {
            try {
                getConnectionState().startStep("\t3.1 Find Bridge");
                // A closed injector is released and running cleared before a new one is made.
                if (agent != null) {
                    agent.close();
                    agent = null;
                    running = false;
                }
                // Without a bridge object the device is looked up again by serial number.
                if (getIphoneAgent() == null) {
                    setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
                }
                getConnectionState().endStep("\t3.1 Find Bridge", "Success");
            } catch (Exception e) {
                getConnectionState().failStep("\t3.1 Find Bridge", "Failure", e);
                throw e;
            }

            try {
                getConnectionState().startStep("\t3.2 Get Host Properties");
                // Remote devices without a bridge object, or with an offline one, get a new
                // IosDevice built from the host, port and base path of the agent address.
                if (getDeviceInfo().isRemote()) {
                    if (getIphoneAgent() == null || getIphoneAgent().isOffline()) {
                        String[] rs = RemoteAgentManager.splitHostAndPort(getDeviceInfo().getAgentAddress());
                        String ip = rs[0];
                        int port = Integer.parseInt(rs[1]);
                        String basePath = rs[2];
                        IosDevice iosDevice = new IosDevice(0, 0, deviceInfo.getSerialNumber(), 0L, false);
                        iosDevice.setConnection(ip, port, basePath, getDeviceInfo().isSecured());
                        setControlObject(iosDevice);
                    }
                }
                getConnectionState().endStep("\t3.2 Get Host Properties", "Success");
            } catch (Exception e) {
                getConnectionState().failStep("\t3.2 Get Host Properties", "Failure", e);
                throw e;
            }

            // The injector is still null here, so setDeviceQuality goes through the management
            // service for remote devices, using the display width as the quality value.
            setDeviceQuality(Integer.valueOf(super.getDisplayWidth()).intValue());

            try {
                getConnectionState().startStep("\t3.3 Create Injector");
                // The image cache parameters are sent unless the OS is at least 9.0 and the
                // project's screenshotter property is on.
                if (!isOsAtLeast(9.0)
                        || !ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
                    configureImageCache(CACHE_AGING_FACTOR, CACHE_X_SLICES, CACHE_Y_SLICES, MAX_SERVER_CACHE_SIZE, MAX_CLIENT_CACHE_SIZE);
                }
                String disableScreenSwitch = getDeviceProperty("disable.screen.switch");
                // Only the literal "true" turns screen switching off; a missing property leaves
                // it on.
                boolean screenSwitchEnabled = !"true".equals(disableScreenSwitch);
                agent = new IosInjector(deviceInfo, this, isNonInstrumentedEnabled(), screenSwitchEnabled, canRecover);
                ((IosInjector) agent).setAgentBridge(getIphoneAgent());
                getConnectionState().endStep("\t3.3 Create Injector", "Success");
            } catch (Exception e) {
                getConnectionState().failStep("\t3.3 Create Injector", "Failure", e);
                throw e;
            }

            try {
                try {
                    getConnectionState().startStep("\t3.4 Run UI automation");
                    // UI automation is started with 3000 passed to init before the injector is
                    // marked running.
                    getInjector().init(3000);
                    getConnectionState().endStep("\t3.4 Run UI automation", "Success");
                } catch (Exception e) {
                    getConnectionState().failStep("\t3.4 Run UI automation", "Failure", e);
                    throw e;
                }

                getConnectionState().startStep("\t3.5 Run Injector");
                // running is set before the browser and alert steps so a failure in them still
                // sees a running injector, which the catch below closes and resets.
                running = true;

                initWebkitIfSafari();

                // Alert handling applies only to full-control devices on iOS 9 or newer.
                if (deviceInfo.getVersionNumber() >= 9
                        && isNonInstrumentedEnabled()) {
                    boolean isV520 = true;
                    boolean isV640 = false;
                    // Local devices keep isV520 true and isV640 false. Remote devices check their
                    // agent: at least 10.8 enables the home presses, and at least 11.2 replaces
                    // the forced alert handling with a check.
                    if (deviceInfo.isRemote()) {
                        CloudAgentClient client = RemoteAgentManager.getInstance().getAgent(deviceInfo.getAgentAddress());
                        isV520 = client.isVersionAtLeast(10, 8);
                        isV640 = client.isVersionAtLeast(11, 2);
                    }
                    // The first home press always comes first. Older agents then handle all alerts
                    // and press home again; newer ones press home again only when
                    // didHandleAllAlerts reports true.
                    if (isV520) {
                        pressHomeButton();
                        if (!isV640) {
                            getAutomationInjector().getUiAutomation().handleAllAlerts((Map) null);
                        }
                        if (!isV640 || getAutomationInjector().getUiAutomation().didHandleAllAlerts(null, DumpOptions.getDefaultInstance())) {
                            pressHomeButton();
                        }
                    }
                }
                getConnectionState().endStep("\t3.5 Run Injector", "Success");
            } catch (InternalException e) {
                throw e;
            } catch (Exception e) {
                // Other failures close the injector and clear agent and running so the next
                // reboot() starts over; PortNotFoundOnDeviceException is turned into a message
                // asking to deploy and launch the bridge.
                getInjector().close();
                agent = null;
                running = false;
                getConnectionState().failStep("\t3.5 Run Injector", "Failure", e);
                if (e instanceof PortNotFoundOnDeviceException) {
                    throw new RuntimeException("Failure. Cannot connect to iOS Bridge or an instrumented application.\nPlease deploy and launch the iOS bridge and then try again.");
                }
                if (e instanceof RuntimeException) {
                    throw ((RuntimeException) e);
                }
                throw new RuntimeException(e);
            }

            try {
                getConnectionState().startStep("\t3.6 Wake Monitor");
                // The wake monitor is created once, and not at all when AppConfig is disabled.
                if (wakeMonitor == null && !AppConfig.isDisabled()) {
                    wakeMonitor = new ScreenSleepController(deviceInfo.getName(), deviceInfo.getSerialNumber()).start(getInjector());
                }
                getConnectionState().endStep("\t3.6 Wake Monitor", "Success");
            } catch (Exception e) {
                getConnectionState().failStep("\t3.6 Wake Monitor", "Failure", e);
                throw e;
            }
        }
    }

    private void wake() {
        // Wraps wakeScreen as connection step 3.7, so a failed wake is recorded before it is
        // rethrown.
        try {
            getConnectionState().startStep("\t3.7 Wake Screen");
            wakeScreen();
            getConnectionState().endStep("\t3.7 Wake Screen", "Success");
        } catch (Exception e) {
            getConnectionState().failStep("\t3.7 Wake Screen", "Failure", e);
            throw e;
        }
    }

    @Override
    public void setScreenQuality(int quality) {
        // Remote devices route quality through setDeviceQuality, which only logs its own failures;
        // local devices set it on the injector, where a missing injector or a failure becomes an
        // InternalException.
        super.setScreenQuality(quality);
        try {
            if (getDeviceInfo().isRemote()) {
                setDeviceQuality(quality);
            } else {
                ((IosInjector) agent).setQuality(quality);
            }
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen quality", "INTERNAL_ERROR");
        }
    }

    @Override
    public void setScreenRefresh(int time) {
        // The override is stored before the injector call, so it stays set even when that call
        // fails.
        this.imageRateOverride = time;
        try {
            ((IosInjector) agent).setScreenTimeout(time);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen refresh", "INTERNAL_ERROR");
        }
    }

    private void configureImageCache(double agingFactor, int xSlices, int ySlices, int maxServerCacheSize, int maxClientCacheSize) {
        // Only remote devices take these parameters, through the management service with a thirty
        // second timeout; failures are logged and not thrown.
        if (getDeviceInfo().isRemote()) {
            _log.info("Set cache algorithm parameters. Aging factor: " + agingFactor + " X Slices: " + xSlices + " Y Slices: " + ySlices + " Max Server Cache Size: " + maxServerCacheSize + " Max Client Cache Size: " + maxClientCacheSize);
            try {
                invokeOnService(service -> {
                    service.setDeviceCachedImageParameters(deviceInfo.getSerialNumber(), agingFactor, xSlices, ySlices, maxServerCacheSize, maxClientCacheSize);
                }, 30000);
            } catch (Exception e) {
                _log.error("Fail to set cached algorithm parameters", e);
            }
        } else {
            _log.warn("set cached algorithm parameters is not supported for local ios device");
        }
    }

    private void setDeviceQuality(int quality) {
        // Remote devices with an injector on iOS 9 or newer set quality through it; otherwise a
        // service client is opened with a thirty second timeout and always closed. Errors are
        // logged only, and local devices only log a warning.
        if (getDeviceInfo().isRemote()) {
            _log.info("Set the device quality to " + quality);
            IosDevicesService client = null;
            try {
                if (getInjector() != null && deviceInfo.getVersionNumber() >= 9) {
                    getInjector().setQuality(quality);
                } else {
                    try {
                        String[] parts = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentAddress());
                        client = AgentManagementClientFactory.createIosService(parts[0], Integer.parseInt(parts[1]), parts[2], 30000, deviceInfo.isSecured());
                        client.setDeviceQuality(quality, deviceInfo.getSerialNumber());
                    } finally {
                        if (client != null) {
                            AgentManagementClientFactory.closeClient(client);
                        }
                    }
                }
            } catch (Exception e) {
                _log.error("Fail to set device quality", e);
            }
        } else {
            _log.warn("set device quality is not supported for local ios device");
        }
    }

    @Override
    public boolean accept(String controls) {
        // The prefix test ignores case, so "IOS_APP:..." is accepted as well.
        return controls != null && controls.toLowerCase().startsWith("ios_app:");
    }


    @Override
    public Dimension getAgentScreenSize() {
        // Null until initInjector has created the injector.
        if (agent != null) {
            return getInjector().getPreferredSize();
        }
        return null;
    }

    @Override
    public void sendTouchDown(int x, int y) {
        // The touch point is recorded only after the injector accepts the press, and cleared on
        // any failure, so touchUp() only acts on a press that reached the device.
        if (waitForInstrumentedApp(3000)) {
            try {
                getAutomationInjector().ensureConnected();

                prepareInjector(false);
                getInjector().touchDownInstrumented(x, y);
                setTouchPoint(new Point(x, y));

            } catch (Exception e) {
                setTouchPoint((Point) null);
                _log.warn("touchDown is supported only in instrumented application");
                throw e;
            }
        } else {
            setTouchPoint((Point) null);
            throw new InternalException(null, "touchDown is supported only in instrumented application", "USER_INPUT_ERROR");
        }
    }

    @Override
    public void sendTouchMove(int x, int y) {
        // ensureConnected runs outside the try here, so its failure leaves the recorded touch
        // point unchanged.
        if (waitForInstrumentedApp(3000)) {

            getAutomationInjector().ensureConnected();
            prepareInjector(false);
            try {
                getInjector().touchMoveInstrumented(x, y);
                setTouchPoint(new Point(x, y));
            } catch (Exception e) {
                setTouchPoint((Point) null);
                throw e;
            }
        } else {
            setTouchPoint((Point) null);
            _log.warn("touchMove is supported only in instrumented application");
            throw new InternalException(null, "touchMove is supported only in instrumented application", "USER_INPUT_ERROR");
        }
    }

    @Override
    public void sendTouchUp(int x, int y) {
        // The recorded touch point is cleared in finally, even when the release fails.
        try {
            getAutomationInjector().ensureConnected();
            prepareInjector(false);
            getInjector().touchUpInstrumented(x, y);
        } finally {
            setTouchPoint((Point) null);
        }
    }

    @Override
    public void touchUp() {
        // Releases at the point recorded by the last successful touch down or move.
        if (isTouchDown()) {
            Point point = getTouchPoint();
            sendTouchUp(point.x, point.y);
        }
    }

    private IosDeviceModel getDeviceModelInfo() {
        return deviceInfo.getIosModel();
    }

    @Override
    public Originator getOriginator() {
        return Originator.IPHONE;
    }

    @Override
    public String getDeviceLog(long msgId) {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public void clearAllSms() {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public boolean supportsSms() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.IOS_APP;
    }

    @Override
    public boolean isLandscape() {
        // The injector is ensured first, because orientation is read from it.
        reboot();
        return getInjector().isLandscape();
    }

    @Override
    public IosInjector getAutomationInjector() {
        return getInjector();
    }

    @Override
    public boolean isCloudDevice() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public void tapOnNode(ViewNode node, String text) {
        if (!getAutomationInjector().isUiAutomationReady()) {
            throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
        }

        // Node bounds are in dump pixels and are divided by the scale factor: x 200 with scale 2
        // is sent as 100.
        double scale = getScaleFactor();
        getAutomationInjector().tapElement(node.getPropertyValue("class"),
                (int) (node.getBounds().x / scale),
                (int) (node.getBounds().y / scale),
                (int) (node.getBounds().width / scale),
                (int) (node.getBounds().height / scale),
                text);
    }
    public void longPressOnNode(ViewNode node, String text) {
        if (!getAutomationInjector().isUiAutomationReady()) {
            throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
        }
        double scale = getScaleFactor();
        getAutomationInjector().longPressElement(node.getPropertyValue("class"),
                (int) (node.getBounds().x / scale),
                (int) (node.getBounds().y / scale),
                (int) (node.getBounds().width / scale),
                (int) (node.getBounds().height / scale),
                text);
    }

    @Override
    public void selectPickerRow(ViewNode node, String rowAndWheelNumber, boolean index) {
        if (!getAutomationInjector().isUiAutomationReady()) {
            throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
        }

        // The argument is "row" or "row,wheel", with wheel 0 by default; "3,1" selects row 3 on
        // wheel 1.
        String wheelNumberStr = "0";
        String[] tokens = rowAndWheelNumber.split(",");
        if (tokens.length > 1) {
            wheelNumberStr = tokens[1];
            rowAndWheelNumber = tokens[0];
        }

        // Validation runs before any device call, so bad input never reaches the injector.
        validateScrollArgs(tokens, wheelNumberStr, rowAndWheelNumber, index);

        String type = node.getPropertyValue("class");
        // A generic UIAView node is reported by its knownSuperClass, and the name is then mapped
        // for the automation layer.
        type = mapUiClassName(type != null && type.equalsIgnoreCase(ElementClassIndex.UIAView.toString()) ? node.getPropertyValue("knownSuperClass") : type);
        if (getInjector().isUiAutomationReady()) {
            getInjector().getUiAutomation()
                    .runApp(type,
                            node.getBounds().x,
                            node.getBounds().y,
                            node.getBounds().width,
                            node.getBounds().height,
                            wheelNumberStr,
                            rowAndWheelNumber,
                            index,
                            getInjector().isLandscape(),
                            DumpOptions.getDefaultInstance());
        }
    }

    private void validateScrollArgs(String[] tokens, String wheelNumberStr, String rowAndWheelNumber, boolean index) {
        // More than two tokens fail. A wheel, when given, must be a non-empty integer. When index
        // is false the row must parse as an integer, and an empty row always fails.
        if (tokens.length > 2) {
            throw new InternalException(null, "Too many arguments, the format is: [row] {,wheelNumber}.", "USER_INPUT_ERROR");
        }


        if (tokens.length > 1) {
            if (wheelNumberStr.isEmpty()) {
                throw new InternalException(null, "The 'row' argument is empty", "USER_INPUT_ERROR");
            }
            try {
                Integer.parseInt(wheelNumberStr);
            } catch (NumberFormatException ex) {
                throw new InternalException(null, "The 'wheel Number' argument must be an integer", "USER_INPUT_ERROR");
            }
        }

        if (!index) {
            try {
                Integer.parseInt(rowAndWheelNumber);
            } catch (NumberFormatException ex) {
                throw new InternalException(null, "The 'index' argument must be an integer", "USER_INPUT_ERROR");
            }
        }

        if (rowAndWheelNumber.isEmpty()) {
            throw new InternalException(null, "The 'row' argument is empty", "USER_INPUT_ERROR");
        }
    }

    @Override
    public void launchApplication(String app, ArgumentMap args) {
        registerCommandHandler(app, args);
    }

    @Override
    public void registerCommandHandler(String app, ArgumentMap args) {
        // Blacklisted apps are started directly by bundle id; the relaunch and instrumented
        // arguments must be present in the map, because they are unboxed.
        if (BlacklistChecker.isBlacklisted(app)) {
            Boolean relaunch = args.getBoolean("relaunch");
            Boolean launchCore = args.getBoolean("instrumented");
            launchBuiltInApp(app, relaunch.booleanValue(), launchCore.booleanValue());
            return;
        } else {
            startApplication(app, args);
        }
    }

    @Override
    public boolean isInjectorMode() {
        // Only full-control devices on iOS 9 or newer qualify. Local ones always do; remote ones
        // register their agent when it is missing and then depend on isVersionAbove9_5, with a
        // failed registration leaving the result false.
        boolean enableBetaFeatures = false;

        if (deviceInfo.getVersionNumber() >= 9  && isNonInstrumentedEnabled()) {
            if (!deviceInfo.isRemote()) {
                enableBetaFeatures = true;
            } else {
                CloudAgentClient agent = RemoteAgentManager.getInstance().getAgent(deviceInfo.getAgentAddress());
                try {
                    if (agent == null) {
                        RemoteAgentManager.getInstance().addAgent(deviceInfo.getAgentAddress(), deviceInfo.isSecured());
                        agent = RemoteAgentManager.getInstance().getAgent(deviceInfo.getAgentAddress());
                    }
                } catch (Exception e) {
                    _log.error("Cannot add remomte agent for device: " + deviceInfo.getSerialNumber());
                }

                if (agent != null) {
                    enableBetaFeatures = agent.isVersionAbove9_5();
                }
            }
        }

        return enableBetaFeatures;
    }

    private void startApplication(String nameOrId, ArgumentMap args) {
        Boolean relaunch = args.getBoolean("relaunch");
        Boolean launchCore = args.getBoolean("instrumented");
        boolean launched = false;
        // "cloud:" names are resolved to a bundle id before any other prefix check.
        if (nameOrId != null) {
            if (nameOrId.startsWith("cloud:")) {
                nameOrId = getCloudBundleId(stripCloudPrefix(nameOrId));
            }
        }
        if (getInjector() != null) {
            getInjector().prepareForLaunch();
        }
        // Launch preparation on the injector and closing the web client happen before either
        // launch path.
        closeWebkitClient();
        boolean launchByLabel = isLaunchByLabel(nameOrId);

        // In injector mode the injector launch is tried first; any exception from it is swallowed
        // and the path below runs instead.
        if (!launchByLabel && isInjectorMode()) {
            try {
                launchApp(nameOrId, args);
                return;
            } catch (Exception e) {
            }
        }

        // With relaunch the app is closed first through applicationClose.
        if (relaunch) {
            applicationClose(nameOrId);
        }

        try {
            // Screenshot mode is off during the launch and turned back on in finally, whatever the
            // outcome.
            if (getInjector() != null) {
                getInjector().setScreenshotMode(false);
            }

            // "l:" and "task:" names lose their prefix and are launched and verified.
            if (launchByLabel) {
                nameOrId = stripSchemePrefix(nameOrId);
                launched = launchAndVerify(nameOrId, launchCore);
            }
            // "scheme:" names open a URL through launchApplication and return; iOS 9 or newer
            // refuses them.
            if (isLaunchByScheme(nameOrId)) {
                if (deviceInfo.getVersionNumber() >= 9) {
                    throw new InternalException(null, "Launch using scheme is not supported on iOS 9.", "DEVICE_INTERACTION");
                }
                launchApplication(stripSchemePrefix(nameOrId));
                return;
            }

            waitRemoteDelay();

            // Devices not on USB that have not started the app yet get another attempt through
            // tryLaunch.
            if (!launched && !deviceInfo.isUsbConnected()) {
                launched = tryLaunch(nameOrId);
            }

            if (!launched) {
                throw new InternalException(null, "Failed to launch application " + nameOrId + " on " + deviceInfo, "DEVICE_INTERACTION");
            }
            AppLaunchType launchcore = AppLaunchType.LAUNCH;
            AppUsageTracker.track(nameOrId, getPlatformName(), launchcore, 2);
        } finally {
            // Only a successful launch waits the configured time and resets the instrumented state
            // to unknown.
            if (launched) {
                waitAfterLaunch();
                setInstrumentedState(TriState.UN_KNOWN);
            }
            if (getInjector() != null) {
                getInjector().setScreenshotMode(true);
            }
        }
    }

    private String stripSchemePrefix(String nameOrId) {
        // Returns everything after the first ':'. "task:com.a" gives "com.a", "scheme:x:y" gives
        // "x:y", and a name without ':' comes back whole, since indexOf gives -1.
        return nameOrId.substring(nameOrId.indexOf(":") + 1);
    }

    @Override
    public void launchApplication(String url) {
        // The injector is ensured first; the injector's launch is then tried up to twice.
        reboot();
        try {
            try {
                ((IosInjector) agent).launchApplication(url);
            } catch (LaunchFailException e) {
                // After a LaunchFailException the browser is relaunched without killing it and the
                // launch retried after a second.
                relaunchBrowser(false);
                Waiter.sleep(1000);
                try {
                    ((IosInjector) agent).launchApplication(url);
                } catch (Exception e2) {
                    // A second failure is ignored when the foreground package name contains the
                    // URL, ignoring case.
                    if (!getForegroundPackage().getPackageName().toLowerCase().toLowerCase().contains(url.toLowerCase())) {
                        throw e2;
                    }
                }
            }
        } catch (Exception e) {
            // The injector's socket writes throw IOException undeclared; anything else passes.
            if (!(e instanceof IOException)) {
                throw e;
            }
            _log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    private boolean tryLaunch(String nameOrId) {
        // An InternalException from the launch is rethrown; any other failure is logged and
        // reported as false.
        boolean launched = false;
        try {
            launched = launchApp(nameOrId);
            if (launched)
                _log.info("Started application " + nameOrId + " on " + deviceInfo);
        } catch (Exception e) {
            _log.info("Failed to launch application " + nameOrId + " on " + deviceInfo, e);
            if (e instanceof InternalException) {
                throw ((InternalException) e);
            }
        }
        return launched;
    }

    private void waitAfterLaunch() {
        // Zero or a negative configured value skips the wait.
        int ms = ImageStudioConfiguration.getInstance2().getInt(ProjectProperty.LAUNCH_WAIT_FOR_APP_IN_MILLISECONDS);
        if (ms > 0) {
            _log.debug("waiting after launch: " + ms + " millis");
            Waiter.sleep(ms);
        }
    }

    @Override
    public void launchApp(String bundleorId, ArgumentMap args) {
        // Apps whose bundle id starts with "com.apple." are never marked instrumented; others are
        // marked YES when an instrumented app answers within 1500 ms remote or 1000 ms local.
        super.launchApp(bundleorId, args);

        waitAfterLaunch();

        if (bundleorId.startsWith("com.apple.") == false && waitForInstrumentedApp(getLaunchWaitMillis())) {
            setInstrumentedState(TriState.YES);
        }
    }

    private int getLaunchWaitMillis() {
        return deviceInfo.isRemote() ? 1500 : 1000;
    }

    private boolean isLaunchByLabel(String nameOrId) {
        // Both prefixes are matched without regard to case.
        return nameOrId.toLowerCase().startsWith("l:") || nameOrId.toLowerCase().startsWith("task:");
    }

    private boolean isLaunchByScheme(String nameOrId) {
        return nameOrId.toLowerCase().startsWith("scheme:");
    }

    private boolean launchAndVerify(String bundleOrId, boolean launchInstruemntedly) {
        // The result depends only on launchApp; the instrumentation probe changes only how long
        // the method waits.
        boolean launched = false;
        if (launchApp(bundleOrId)) {
            launched = true;
            // iOS 7 or newer tells an existing injector that an app was launched.
            if (deviceInfo.getVersionNumber() >= 7) {
                if (null != agent) {
                    ((IosInjector) agent).onAppLaunched();
                }
            }
            // Non-instrumented launches and the launch agent bundle return right away; others wait
            // 1.5 seconds, probe for instrumentation and wait 1.5 more when it answers.
            if (!launchInstruemntedly || "com.torlelin.LaunchAgent".equals(bundleOrId)) {
                return launched;
            }
            try {
                Waiter.sleep(1500);
                if (fetchInstrumentationInfo() != null) {
                    Waiter.sleep(1500);
                    return launched;
                }
            } catch (Exception e) {
                Waiter.sleep(2000);
            }
        } else {
            // A failed launch waits two seconds before reporting false.
            Waiter.sleep(2000);
        }
        return launched;
    }


    private ByteArrayOutputStream fetchInstrumentationInfo() {
        // Failures are logged at debug level and give null, which callers read as "no instrumented
        // app in front".
        ByteArrayOutputStream bout = null;
        try {
            bout = dumpBridge("version", Collections.emptyMap());
        } catch (Exception e) {
            if (e.getMessage() != null) {
                _log.debug(e.getMessage());
            } else {
                _log.debug(e);
            }
        }
        return bout;
    }

    private boolean waitForInstrumentedApp(int timeMillis) {
        // The timeout is raised to at least 50 ms. The probe returns a Boolean for every completed
        // dump attempt, so the loop ends after the first probe that finishes; it repeats only when
        // a probe times out or fails, and each wait may take the full timeMillis, which can run
        // past the deadline.
        Callable<Boolean> waitForInstrumented = () -> fetchInstrumentationInfo() != null;
        Boolean instrumented = false;
        if (timeMillis < 50) {
            timeMillis = 50;
        }
        long waitUntil = System.currentTimeMillis() + timeMillis;
        while (System.currentTimeMillis() < waitUntil) {
            try {
                instrumented = (Boolean) BackgroundExecutor.getInstance().submitNamedCallable("InstrumentedAliveSubmit", waitForInstrumented).get(timeMillis, TimeUnit.MILLISECONDS);
                if (instrumented != null) {
                    break;
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                _log.info("Couldn't find instrumented app in foreground");
            }
        }
        return instrumented != null ? instrumented.booleanValue() : false;
    }

    @Override
    public void waitForAppReady(long milliToWait, TriState isInstruemnted) {
        // An unknown state is probed first; only a confirmed instrumented app is then polled.
        if (isInstruemnted == TriState.UN_KNOWN) {
            if (waitForInstrumentedApp(getLaunchWaitMillis())) {
                isInstruemnted = TriState.YES;
            }
        }

        long endTime = System.currentTimeMillis() + milliToWait;

        if (isInstruemnted == TriState.YES) {
            // Polls the dump every 500 ms and returns as soon as the instrumented placeholder text
            // is not found as exactly one element; after milliToWait it returns without error.
            while (System.currentTimeMillis() < endTime) {
                ViewNode dump = getDump(DumpOptions.getDefaultInstance());
                String searchText = "//*[contains(@text,'Instrumented iOS application')]";
                ViewNode[] elements = ElementLocator.getInstance().findElements(searchText, dump, true, false);
                if (elements == null || elements.length != 1) {
                    return;
                }
                Waiter.sleep(500);
            }
        }
    }

    private void waitRemoteDelay() {
        // Remote devices wait one second before the launch attempt in startApplication.
        if (getDeviceInfo().isRemote()) {
            Waiter.sleep(1000);
        }
    }

    @Override
    public void setScreenRunMode(ScreenRunMode screenRunMode) {
        if (getInjector() != null) {
            getInjector().onScreenRunMode(screenRunMode);
        }
    }


    @Override
    public void loadAppInfo(String infoFilePath) {
    }

    public boolean restartSpringBoard() {
        IosDevicesService client = null;
        // Only full-control devices not on USB are handled; others get false without any call.
        if (!deviceInfo.isUsbConnected() && isNonInstrumentedEnabled()) {
            try {
                // Remote devices kill SpringBoard through the service with a two minute timeout
                // and set it as the front app; the kill result is not checked. Local devices log
                // the stop result and set SpringBoard as both the current and target bundle id.
                if (deviceInfo.isRemote()) {
                    String[] tokens = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentAddress());
                    int port = Integer.parseInt(tokens[1]);
                    client = AgentManagementClientFactory.createIosService(tokens[0], port, tokens[2], 120000, deviceInfo.isSecured());
                    client.killApplication("com.apple.springboard", deviceInfo.getSerialNumber());
                    client.setCurrentFrontMostApp(deviceInfo.getSerialNumber(), "com.apple.springboard");
                } else {
                    boolean killResult = AppLauncher.getInstance(deviceInfo.getSerialNumber()).stopApp("com.apple.springboard");
                    _log.warn("reSpring: got " + killResult + " result from kill(" + "com.apple.springboard" + ")");
                    InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).setCurrentBundleId("com.apple.springboard");
                    InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).setTargetBundleId("com.apple.springboard");
                }
                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                if (client != null) {
                    AgentManagementClientFactory.closeClient(client);
                }
            }
        }
        return false;
    }

    @Override
    public boolean applicationClose(String frontMostApp) {
        // The injector is ensured first; any exception below is logged and gives false.
        try {
            reboot();
            String bundleId = frontMostApp;
            // With no name the foreground app is closed, and false is returned when none is known.
            if (Strings.isNullOrEmpty(frontMostApp)) {
                bundleId = getForegroundApp();

                if (Strings.isNullOrEmpty(bundleId)) {
                    return false;
                }
            } else if (frontMostApp.startsWith("cloud:")) {
                bundleId = getCloudBundleId(stripCloudPrefix(frontMostApp));
            } else {
                // SpringBoard's own bundle id is refused, while the alias "SPRINGBOARD" is mapped
                // to that bundle id and is closed.
                if ("com.apple.springboard".equals(frontMostApp)) {
                    return false;
                }

                if ("SPRINGBOARD".equals(frontMostApp)) {
                    bundleId = "com.apple.springboard";
                }
            }
            _log.info("application close - killing app with bundleId: " + bundleId);
            // On iOS 11 or newer, phones that are neither pads nor Plus models and are in
            // landscape get a home press before the kill when the target is the foreground app.
            if ((isOsAtLeast(11.0)) &&
                    !deviceInfo.getIosModel().isPad() && !deviceInfo.getIosModel().isPlusModel()
                    && isLandscape() && (Strings.isNullOrEmpty(frontMostApp) || bundleId.equals(getForegroundApp()))) {

                getInjector().simulateHomeShort();
            }
            return killApplication(bundleId);
        } catch (Exception e) {
            _log.error("could not close application " + frontMostApp + " on " + deviceInfo.getSerialNumber() + " at " + deviceInfo.getAgentAddress(), e);
            return false;
        }

    }


    private boolean killApplication(String nameOrId) {
        // Devices with a provisioning profile use the retry that resolves the bundle id; others
        // with a newer injector kill through UI automation and report true.
        if (hasProvisioningProfile()) {
            return killFreeProvisionedApp(nameOrId);
        }

        if (!isLaunchByLabel(nameOrId)) {
            if (getInjector().isVersionSupported(11, 4)) {
                getInjector().getUiAutomation().killApp(nameOrId);
                return true;
            }
        }

        // Label names have their prefix stripped before the bundle is killed.
        return killBundle(stripSchemePrefix(nameOrId));
    }

    private boolean killBundle(String bundleOrId) {
        // Remote kills use a two minute service client that is always closed; local kills go
        // through AppLauncher.
        if (Strings.isNullOrEmpty(bundleOrId)) {
            throw new InternalException(null, "bundleId is null or empty", "INTERNAL_ERROR");
        }

        if (deviceInfo.isRemote()) {
            IosDevicesService client = null;
            try {
                String[] tokens = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentAddress());
                int port = Integer.parseInt(tokens[1]);
                client = AgentManagementClientFactory.createIosService(tokens[0], port, tokens[2], 120000, deviceInfo.isSecured());
                return client.killApplication(bundleOrId, deviceInfo.getSerialNumber());
            } finally {
                if (client != null) {
                    AgentManagementClientFactory.closeClient(client);
                }
            }
        }
        return AppLauncher.getInstance(deviceInfo.getSerialNumber()).stopApp(bundleOrId);
    }

    /** Whether a provisioning profile is set up for this device; none when the lookup fails. */
    private boolean hasProvisioningProfile() {
        try {
            return ProfileInstaller.getInstance().getProfile(deviceInfo.getSerialNumber(), false) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The bundle id of the installed application with this id or URL scheme, or null. */
    private String resolveBundleId(String nameOrId) {
        com.torlelin.device.ios.AppInfo app = AppLauncher.getInstance(deviceInfo.getSerialNumber()).findApp(nameOrId);
        return app != null ? app.getBundleId() : null;
    }

    /** Starts the installed application; false when it is not installed or does not start. */
    private boolean installAndStart(String bundleId, boolean relaunch) {
        if (relaunch) {
            killBundle(bundleId);
        }
        return AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(bundleId);
    }

    /** A built-in application is started by its bundle id; it cannot be instrumented. */
    private void launchBuiltInApp(String app, boolean relaunch, boolean instrumented) {
        if (!installAndStart(stripSchemePrefix(app), relaunch)) {
            throw new InternalException(null, "Failed to launch application: " + app, "OPERATION_FAILURE");
        }
    }

    /** Whether the application in front is instrumented, as last seen at a launch. */
    private TriState instrumentedState = TriState.UN_KNOWN;

    private void setInstrumentedState(TriState state) {
        instrumentedState = state;
    }

    private boolean killFreeProvisionedApp(String nameOrId) {
        // When the name does not kill anything, it is resolved through the installed apps and the
        // resulting bundle id is tried once.
        boolean closed = killBundle(nameOrId);

        if (!closed) {
            String bundleId = resolveBundleId(nameOrId);
            if (bundleId != null) {
                _log.warn("Free provisioning program, will try to close the app: " + bundleId);
                closed = killBundle(bundleId);
            }
        }
        return closed;
    }

    @Override
    public void clearAllSmsNotSupported() {
        // Remote devices kill all running apps only when the injector supports version 11.5, and
        // otherwise do nothing; local devices always go through the instruments connection.
        if (deviceInfo.isRemote()) {
            if (getAutomationInjector().isVersionSupported(11, 5)) {
                invokeOnService(service -> {
                    service.killAllRunningApps(deviceInfo.getSerialNumber());
                }, 120000);
            }
        } else {
            InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).killAllRunningApps();
        }
    }

    private void invokeOnService(ServiceConsumer<IosDevicesService> consumer, int timoutMillis) {
        // The agent address splits into host, port and base path, and a client is opened per call
        // with the given timeout and closed in finally. Any failure, including from the consumer,
        // becomes an InternalException.
        String[] tokens = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentAddress());
        int port = Integer.parseInt(tokens[1]);
        IosDevicesService client = null;
        try {
            client = AgentManagementClientFactory.createIosService(tokens[0], port, tokens[2], timoutMillis, deviceInfo.isSecured());

            consumer.accept(client);
        } catch (Exception e) {
            throw new InternalException(e, "Calling invokeOnIOSService has thrown an exception", "INTERNAL_ERROR");
        } finally {
            if (null != client) {
                AgentManagementClientFactory.closeClient(client);
            }
        }
    }

    /**
     * Same as invokeOnService but returns the consumer's result.
     */
    private <T> T invokeOnServiceWithResult(ThrowingFunction<IosDevicesService, T, Exception> consumer, int timoutMillis) {
        String[] tokens = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentAddress());
        int port = Integer.parseInt(tokens[1]);
        IosDevicesService client = null;
        try {
            client = AgentManagementClientFactory.createIosService(tokens[0], port, tokens[2], timoutMillis, deviceInfo.isSecured());

            return consumer.apply(client);
        } catch (Exception e) {
            throw new InternalException(e, "Calling invokeOnIOSService has thrown an exception", "INTERNAL_ERROR");
        } finally {
            if (null != client) {
                AgentManagementClientFactory.closeClient(client);
            }
        }
    }

    @Override
    public String getDevicePrefix() {
        return "ios_app:";
    }

    @Override
    public IosDevice getIphoneAgent() {
        return (IosDevice) controlObject;
    }

    /**
     * Returns the list of the values of a picker wheel
     *
     * @param node      the picker element
     * @param wheelId the id of the wheel to read values from
     * @return the list of values
     */
    private String[] getPickerValues(ViewNode node, int wheelId) {
        try {
            PickerInteraction locator = new PickerInteraction(this, node);
            // The reply is one string split on ";;;", after one leading delimiter is removed:
            // ";;;a;;;b" gives ["a", "b"]. A null or empty reply gives an empty array, and any
            // failure becomes an InternalException naming the node.
            String values = locator.send("getListdOfValues:" + wheelId);
            String delimiter = ";;;";
            if (values == null || values.isEmpty()) {
                return new String[0];
            }

            if (values.startsWith(delimiter)) {
                values = values.substring(delimiter.length());
            }
            String[] valArray = values.split(delimiter);
            return valArray;
        } catch (Exception e) {
            throw new InternalException(e, "Failed to get all values for picker: " + node, "OPERATION_FAILURE");
        }
    }

    /**
     * Selects a value at the required row and wheel of the iOS picker
     *
     * @param node          the picker element
     * @param row           the row of the element
     * @param indexOrValue  the index or value to select
     * @param wheelNumber   the wheel to rotate
     */
    @Override
    public void scrollPickerWheel(ViewNode node, int row, String indexOrValue, int wheelNumber) {
        // A null node is an error. Nodes not from the automation dump go to the superclass;
        // automation nodes are moved through UI automation with their mapped class and unscaled
        // bounds.
        if (node == null) {
            throw new InternalException(null, "Picker element is missing", "INTERNAL_ERROR");
        }

        if (!node.isAutomator()) {
            _log.debug("Got instrumented element for move picker wheel");
            super.scrollPickerWheel(node, row, indexOrValue, wheelNumber);
            return;
        }

        String type = node.getPropertyValue("class");
        type = mapUiClassName(type != null && type.equalsIgnoreCase(ElementClassIndex.UIAView.toString()) ? node.getPropertyValue("knownSuperClass") : type);
        getInjector().getUiAutomation()
                .moveWheel(type,
                        node.getBounds().x,
                        node.getBounds().y,
                        node.getBounds().width,
                        node.getBounds().height,
                        String.valueOf(row),
                        wheelNumber, indexOrValue, DumpOptions.getDefaultInstance());
    }

    @Override
    public String[] getPickerOptions(ViewNode node, int wheelId) {
        // A null node gives an empty array; automation nodes are read through UI automation and
        // others through the picker bridge.
        if (node == null) {
            return new String[0];
        }
        if (node.isAutomator()) {
            String type = node.getPropertyValue("class");
            type = mapUiClassName(type != null && type.equalsIgnoreCase(ElementClassIndex.UIAView.toString()) ? node.getPropertyValue("knownSuperClass") : type);
            return getInjector().getUiAutomation().findElements(
                    type,
                    node.getBounds().x,
                    node.getBounds().y,
                    node.getBounds().width,
                    node.getBounds().height,
                    wheelId,
                    DumpOptions.getDefaultInstance());
        }

        return getPickerValues(node, wheelId);
    }

    private String mapUiClassName(String className) {
        // An empty or null name falls back to the UIAView name, and "UIDatePicker" becomes
        // "UIADatePicker"; other names pass through.
        className = Funcs.defaultIfEmpty(className, ElementClassIndex.UIAView.toString());
        if (className.equals("UIDatePicker")) {
            className = "UIADatePicker";
        }
        return className;
    }

    @Override
    public String getElementProperty(String name, String params) {
        // "uiautomation" evaluates params as a script on the injector, and gives "" when there is
        // none.
        if ("uiautomation".equalsIgnoreCase(name)) {
            return getInjector() == null ? "" : getInjector().evaluateUiScript(params);
        }

        boolean isPickerView = false;

        // Only "text" and "index" on elements whose type name contains "PickerView" scroll the
        // picker, after the property has been read.
        if (name.equals("text") || name.equals("index")) {
            if (((NativeUiElement) webElement).getTypeName() != null) {
                isPickerView = ((NativeUiElement) webElement).getTypeName().contains("PickerView");
            }
        }

        String prop = super.readProperty(name, params);


        Point location = new Point(webElement.getLocation().getX(), webElement.getLocation().getY());
        Dimension size = new Dimension(webElement.getSize().getWidth(), webElement.getSize().getHeight());

        // The property value is passed as the scroll option, with wheel 2 and no scaling.
        if (isPickerView) {
            final boolean scrollWithSpring = false;
            scrollPickerTo(prop, new Rectangle(location, size), 2, scrollWithSpring);
        }

        return prop;
    }

    /**
     * Scrolls a picker view by dragging around the middle of its bounding rectangle.
     *
     * @param optionToScrollTo - comma separated "key:value" tokens; the first holds the index, the third the x offset.
     * @param rect             - The rectangle bounding the picker select view.
     * @param wheel            - the drag distance in percent of the screen height.
     * @param scrollWithSpring - whether to scale the coordinates.
     */
    @Override
    public void scrollPickerTo(String optionToScrollTo, Rectangle rect, int wheel, boolean scrollWithSpring) {

        // Fewer than three comma tokens do nothing. The first token's value after ':' is the
        // index, and the third token's value is added to the rect's x.
        String[] tokens = optionToScrollTo.split(",");
        double scale = scrollWithSpring ? getScaleFactor() : 1;

        if (tokens.length >= 3) {
            Waiter.sleep(500);
            String yoffsetportions[] = tokens[2].split(":");
            Float yOffset = Float.valueOf(yoffsetportions[1].trim());

            // The drag runs vertically through the middle of the rect: rect y 300 and height 200
            // give locationY 400.
            int locationX = (int) (scale * (rect.getLocation().getX() + yOffset.intValue()));
            int locationY = (int) (scale * (rect.getLocation().getY() + (int) (rect.getSize().getHeight() / 2.0)));

            // In landscape the drag distance grows by 1 percent on pads and 3 on other models.
            if (isLandscape()) {
                wheel += getDeviceModelInfo().isPad() ? 1 : 3;
            }
            // wheel is a percentage of the agent screen height: 2 percent of 1000 puts the other
            // end 20 pixels above, at 380.
            int startLocationY = locationY - (int) (getAgentScreenSize().getHeight() * (wheel / 100.0));

            int index = Integer.parseInt(tokens[0].split(":")[1].trim());
            long dragTime = TimeUnit.SECONDS.toMillis(1);

            // Index 0 drags up and then back down; a positive index drags down and then back up; a
            // negative index fails.
            if (index == 0) {
                drag(0, locationX, locationY, locationX, startLocationY, dragTime);

                drag(0, locationX, startLocationY, locationX, locationY, dragTime);
            } else if (index > 0) {
                drag(0, locationX, startLocationY, locationX, locationY, dragTime);

                drag(0, locationX, locationY, locationX, startLocationY, dragTime);
            } else {
                throw new InternalException(null, "The Picker doesn't contain the index/text", "USER_INPUT_ERROR");
            }
        }
    }

    @Override
    public String getPerformanceCounter(String type) {
        // A null type gives "-1". "cpu:com.app" reads the package "com.app", and without ':' the
        // "total" measurements are used.
        if (type == null) {
            return "-1";
        }

        String[] tokens = type.split(":", 2);
        String packageName = "total";

        if (tokens.length > 1) {
            type = tokens[0].toLowerCase();
            packageName = tokens[1];
        }
        boolean cpu = type.toLowerCase().startsWith("cpu".toLowerCase());
        boolean memory = type.toLowerCase().startsWith("memory".toLowerCase());

        if (cpu || memory) {
            Double value = 0D;
            DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor(deviceInfo.getSerialNumber());
            // Without a monitor, cpu and memory report "0.0". Without a sample, or with one older
            // than CACHE_TIMEOUT_MS, they report "-1"; a missing package or counter gives "0.0".
            if (monitor != null) {
                long now = new Date().getTime();
                DeviceMonitorSample sample = monitor.getLastSample();
                if (sample == null) {
                    return "-1";
                }
                long time = sample.getTime().getTime();
                if (now - time > CACHE_TIMEOUT_MS) {
                    _log.debug("Last device monitor sample time is too old.");
                    return "-1";
                }
                Map<DeviceMonitorSampleType, Double> counterValues = sample.getPackageMeasurements(packageName);
                if (counterValues != null) {
                    value = counterValues.get(cpu ? DeviceMonitorSampleType.CPU : DeviceMonitorSampleType.MEMORY);
                }
                if (value == null) {
                    value = 0D;
                }
            }
            return value.toString();
        } else if ("battery".equalsIgnoreCase(type)) {
            // Instrumentation newer than 330 defers to the superclass; otherwise the first two
            // monitor values are joined with a tab.
            if (getInjector().getInstrumentationVersion() > 330) {
                return super.getPerformanceCounter(type);
            }
            try {
                Number[] batteryStats = getInjector().requestMonitorData();
                return "" + batteryStats[0] + "\t" + batteryStats[1];
            } catch (Exception e) {
                throw new RuntimeException("Could not get monitor data", e);
            }
        } else {
            // Any other counter type fails as user input.
            throw new InternalException(null, "Supports only the following counter format: (cpu|memory|battery)[:<packageName>]", "USER_INPUT_ERROR");
        }
    }

    @Override
    public UIElement[] getUiElements(int count, int holdMillis, boolean ai, boolean a11yNodes, DumpOptions options, String[] subtreeId) {
        // Options that ask for a non-instrumented dump skip the instrumented path when UI
        // automation is ready.
        if (options.isNonInstrumentedOnly()) {
            if (getAutomationInjector().isUiAutomationReady()) {
                return dumpNonInstrumented(a11yNodes, options, subtreeId);
            }
        }

        try {
            // Without ai, count and holdMillis are passed through as they are; with ai they are
            // treated as a point and converted to device orientation.
            if (ai == false) {
                return super.getUiElements(count, holdMillis, ai, a11yNodes, options, subtreeId);
            }

            Point pt = toDevicePoint(count, holdMillis);
            int x = pt.x;
            int y = pt.y;
            UIElement[] elements = super.getUiElements(x, y, ai, a11yNodes, options, subtreeId);

            // rotate the frames of a landscape dump into portrait coordinates
            if (getInjector().isLandscape() && elements != null) {
                for (UIElement element : elements) {
                    // Landscape frames are rotated: y becomes the view height minus (x + width), x
                    // becomes the old y, and width and height swap. With height 375, frame (10,
                    // 20, 100, 40) becomes (20, 265, 40, 100).
                    double originY = element.getAccessibilityFrame().origin.y;
                    double parentViewHeight = getInjector().getScreenHeight() / getScaleFactor();
                    element.getAccessibilityFrame().origin.y = parentViewHeight - (element.getAccessibilityFrame().origin.x + element.getAccessibilityFrame().size.width);
                    element.getAccessibilityFrame().origin.x = originY;

                    double height = element.getAccessibilityFrame().size.height;
                    element.getAccessibilityFrame().size.height = element.getAccessibilityFrame().size.width;
                    element.getAccessibilityFrame().size.width = height;

                }
            }
            return elements;
        } catch (RuntimeException e) {
            // Any runtime failure, with parse errors logged specially, falls back to the
            // non-instrumented dump when UI automation is ready, and is otherwise rethrown.
            if (e instanceof JsonSyntaxException) {
                _log.error("BUG - Failed to get instrumented dump due to parsing error. Will get non-instrumented dump instead." + e.getMessage());
            }

            long start = System.currentTimeMillis();
            if (getAutomationInjector().isUiAutomationReady()) {
                UIElement[] elements = dumpNonInstrumented(a11yNodes, options, subtreeId);
                _log.debug("Ui automation dump time: " + (System.currentTimeMillis() - start));
                return elements;
            }
            throw e;
        }
    }

    protected UIElement[] dumpNonInstrumented(boolean a11yNodes, DumpOptions options, String[] subtreeId) {
        // Up to five attempts a second apart; the fifth failure is thrown.
        long start = System.currentTimeMillis();
        String str = null;

        for (int i = 0; i < 5; i++) {
            try {
                str = getAutomationInjector().dumpUi(options);
                // An empty "[]" dump kills and relaunches the app named by getDeviceUdid, unless
                // it is SpringBoard or the bridge helper, and dumps again.
                if (str != null && str.trim().equals("[]")) {
                    String bundleId = getAutomationInjector().getUiAutomation().getDeviceUdid();
                    if (bundleId != null && !"com.apple.springboard".equals(bundleId) && !"com.torlelin.Paltiel".equals(bundleId)) {
                        if (InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).killApp(bundleId)) {
                            if (launchApp(bundleId)) {
                                str = getAutomationInjector().dumpUi(options);
                            }
                        }
                    }
                }
                // The raw JSON is handed back through the first slot of subtreeId when the caller
                // supplies one.
                if (subtreeId != null && subtreeId.length > 0) {
                    subtreeId[0] = str;
                }
                break;
            } catch (DeviceNeedsRecoveryException re) {
                throw re;
            } catch (ProcessNotRunningException cnre) {
                throw cnre;
            } catch (Exception e) {
                String error = e.getMessage();
                // A "Can not retrieve screen size" error also relaunches the app before the next
                // attempt.
                if (error != null && error.contains("Could not perform operation: Can not retrieve screen size.")) {
                    String bundleId = getAutomationInjector().getUiAutomation().getDeviceUdid();
                    if (bundleId != null && !"com.apple.springboard".equals(bundleId) && !"com.torlelin.Paltiel".equals(bundleId)) {
                        InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).killApp(bundleId);
                        launchApp(bundleId);
                    }
                }
                _log.error("Cannot create dump: " + e.getMessage() + " will retry");
                Waiter.sleep(1000);
                // If the last retry failed, fail the test.
                if (i == 4) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        JsonParser parser = new JsonParser();
        _log.debug(str);
        if (str == null) {
            return null;
        }

        JsonReader jr = new JsonReader(new StringReader(str));
        UIElement[] elements = null;
        Gson gson = new Gson();
        JsonElement jsonTree = parser.parse(jr);

        // iOS 9 or newer returns a single root object that is converted; older versions return an
        // array.
        if (deviceInfo.getVersionNumber() >= 9) {
            XCTestUIElement element = gson.fromJson(jsonTree, XCTestUIElement.class);
            elements = new UIElement[]{element.getAsUIElement()};
        } else {
            elements = gson.fromJson(jsonTree, UIElement[].class);
        }
        markAutomator(elements);

        // Without a11yNodes the roots are returned; with it the tree is flattened into one list
        // through collectElementIn.
        if (a11yNodes == false) {
            return elements;
        }
        _log.debug("gson object size: " + elements.length);

        ArrayList list = new ArrayList<UIElement>();
        for (UIElement element : elements) {
            UIElement.collectElementIn(-1, -1, element, list);
        }
        long finish = System.currentTimeMillis();
        _log.debug("UI grap " + (finish - start) + " element count = " + list.size());
        return (UIElement[]) list.toArray(new UIElement[0]);
    }

    private void markAutomator(UIElement... elements) {
        // Marks every element and, recursively, its subviews as coming from the automation dump;
        // scrollPickerWheel and getPickerOptions branch on that mark.
        if (elements == null) {
            return;
        }
        for (UIElement element : elements) {
            element.setAutomator(true);
            if (element.getSubviews() != null) {
                for (UIElement subview : element.getSubviews()) {
                    markAutomator(subview);
                }
            }

        }
    }

    @Override
    public SocketDeviceBase getAgent() {
        return agent;
    }

    @Override
    public String[] getDeviceLogLines(long timeoutMillis) {
        return null;
    }

    @Override
    protected void relaunchBrowser(boolean killFirst) {
        ArgumentMap args = ArgumentMap.empty();
        args.put("relaunch", killFirst);
        String simplebrowser = DeviceUtils.BROWSER_PACKAGE;
        // From OS 8.41 the browser bundle id is read from the bundled Browser.ipa through the
        // device profile, falling back to the default package when that fails.
        if (isOsAtLeast(8.41)) {
            try {
                simplebrowser = IosInstrumentation.readBundleId(ProfileInstaller.getInstance()
                        .getProfile(deviceInfo.getSerialNumber(), true)
                        .getBundledAppForInstall(new File(new File(new File(System.getProperty("user.dir"), "bin"), "ipas"), "Browser.ipa"), "Browser"));
            } catch (Exception e) {
                simplebrowser = DeviceUtils.BROWSER_PACKAGE;
            }

            // A browser already running is simply brought to the front unless killFirst was
            // requested.
            boolean isRunning = launchAppByName("Browser", true);
            if (!killFirst && isRunning) {
                launchApp(simplebrowser);
                return;
            }
            // Failing to start the browser throws; on success the injector checks below still run.
            if (!installAndStart(simplebrowser, false)) {
                throw new RuntimeException("Could not start Simple Browser - please start it manually.");
            }
        }
        try {
            IosInjector injector = (IosInjector) agent;
            if (injector != null) {
                // The browser is launched by bundle id either when SpringBoard is in front with
                // the helper present and the screen off, or when another app is in front and the
                // injector is connected; failures are logged.
                boolean reinstall = injector.isSpringboardFront() && !injector.isPaltielAbsent() && !injector.isScreenOn();
                boolean restartWithPaltiel = !injector.isSpringboardFront() && injector.connected;
                if (reinstall || restartWithPaltiel) {
                    registerCommandHandler(simplebrowser, args);
                    return;
                }
            }

        } catch (Exception ex) {
            _log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.", ex);
        }
        // Otherwise the browser is launched by label with the "task:" prefix, and failures are
        // only logged.
        try {
            registerCommandHandler("task:" + simplebrowser, args);
        } catch (Exception ex) {
            _log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.", ex);
        }
    }

    @Override
    public boolean appendWith(DeviceKey key) {
        // On iOS 9 or newer the recent apps view is opened; the result is always true.
        if (deviceInfo.getVersionNumber() >= 9) {
            doubleHome();
        }
        return true;
    }

    @Override
    public boolean pinch(boolean pinchIn, int x, int y, int spread, boolean horizontal) {
        // Only full-control mode pinches. iOS 9 or newer uses two-finger spread; older versions
        // reject horizontal pinches and use the radius form.
        if (isNonInstrumentedEnabled()) {
            boolean status = false;
            Point pt = new Point(x, y);
            if (deviceInfo.getVersionNumber() >= 9) {
                status = pinchWithSpread(pinchIn, x, y, spread, pt, horizontal);
            } else {
                if (horizontal) {
                    throw new InternalException(null, "horizontal pinch is only supported on iOS 9 and above", "USER_INPUT_ERROR");
                }
                status = pinchWithRadius(pinchIn, x, y, spread, pt);
            }
            return status;
        } else {
            throw new InternalException(null, "Pinch is supported only in full control mode", "INTERNAL_ERROR");
        }

    }

    private boolean pinchWithRadius(boolean pinchIn, int x, int y, int spread, Point pt) {
        // Pinching in needs the point plus spread inside the screen; pinching out needs the point
        // minus spread to be non-negative.
        if (pinchIn) {
            if ((pt.x + spread) > getAgentScreenSize().getWidth() ||
                    (pt.y + spread) > getAgentScreenSize().getHeight()) {
                throw new RuntimeException("the radius is out of the screen");
            }
        } else {
            if ((pt.x - spread) < 0 || (pt.y - spread) < 0) {
                throw new RuntimeException("the radius is out of the screen");
            }
        }

        // The second point lies spread pixels straight above the start; an injector failure gives
        // false.
        Point endPoint = new Point(x, y - spread);
        try {
            getInjector().pinchLegacy(pinchIn, pt, endPoint);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    private boolean pinchWithSpread(boolean isFrom, int x, int y, int spread, Point pt, boolean horizontal) {

        long totalTime = 1500;
        int defaultRadius = 100;

        // A negative spread fails, and the pinch axis with its spread must stay inside the agent
        // screen.
        if (spread < 0) {
            throw new InternalException(null, "Radius parameter should be positive value.", "USER_INPUT_ERROR");
        }

        if (horizontal) {
            if (pt.y > getAgentScreenSize().getHeight() || pt.x + spread > getAgentScreenSize().getWidth()
                    || pt.y < 0 || pt.x - spread < 0) {
                throw new InternalException(null, "pinch is too close to screen bound", "USER_INPUT_ERROR");
            }
        } else {
            if (pt.x > getAgentScreenSize().getWidth() || pt.y + spread > getAgentScreenSize().getHeight()
                    || pt.x < 0 || pt.y - spread < 0) {
                throw new InternalException(null, "pinch is too close to screen bound", "USER_INPUT_ERROR");
            }
        }

        // Spread is scaled to device pixels and added beyond a fixed radius of 100. With x 200, y
        // 400, spread 50 and scale 2, a vertical pinch in moves one finger from (200, 600) to
        // (200, 500) and the other from (200, 200) to (200, 300).
        int delta = (int) (spread * getScaleFactor());
        Point startPoint1;
        Point endPoint1;
        Point startPoint2;
        Point endPoint2;

        // isFrom moves both fingers from radius plus delta to radius, toward each other; otherwise
        // they move outward. Every point is clamped to the screen.
        if (isFrom) {
            if (horizontal) {
                startPoint1 = clampPoint(new Point(x + defaultRadius + delta, y));
                endPoint1 = clampPoint(new Point(x + defaultRadius, y));
                startPoint2 = clampPoint(new Point(x - defaultRadius - delta, y));
                endPoint2 = clampPoint(new Point(x - defaultRadius, y));

            } else {
                startPoint1 = clampPoint(new Point(x, y + defaultRadius + delta));
                endPoint1 = clampPoint(new Point(x, y + defaultRadius));
                startPoint2 = clampPoint(new Point(x, y - defaultRadius - delta));
                endPoint2 = clampPoint(new Point(x, y - defaultRadius));
            }
        } else {
            if (horizontal) {
                startPoint1 = clampPoint(new Point(x + defaultRadius, y));
                endPoint1 = clampPoint(new Point(x + defaultRadius + delta, y));
                startPoint2 = clampPoint(new Point(x - defaultRadius, y));
                endPoint2 = clampPoint(new Point(x - defaultRadius - delta, y));
            } else {
                startPoint1 = clampPoint(new Point(x, y + defaultRadius));
                endPoint1 = clampPoint(new Point(x, y + defaultRadius + delta));
                startPoint2 = clampPoint(new Point(x, y - defaultRadius));
                endPoint2 = clampPoint(new Point(x, y - defaultRadius - delta));
            }
        }

        // The pinch takes 1500 ms; an injector failure gives false.
        try {
            getInjector().pinch(startPoint1, endPoint1, startPoint2, endPoint2, totalTime);
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Returns a copy limited to [0, width] x [0, height] of getAgentScreenSize and leaves the input as
     * it is. Null is rejected.
     */
    private Point clampPoint(Point point) {
        if (point != null) {
            Point clampedPoint = new Point(point);
            if (point.x > getAgentScreenSize().getWidth()) {
                clampedPoint.x = (int) getAgentScreenSize().getWidth();
            }
            if (point.x < 0) {
                clampedPoint.x = 0;
            }
            if (point.y > getAgentScreenSize().getHeight()) {
                clampedPoint.y = (int) getAgentScreenSize().getHeight();
            }
            if (point.y < 0) {
                clampedPoint.y = 0;
            }
            return clampedPoint;
        } else {
            throw new InternalException(null,"Point must't be null", "INTERNAL_ERROR");
        }
    }

    @Override
    public boolean isEmulator2() {
        // True for version numbers up to 8.
        return deviceInfo.getVersionNumber() <= 8;
    }

    @Override
    public boolean isSimulator() {
        return true;
    }

    @Override
    public void shake() {
        try {
            getInjector().shake();
        } catch (Exception e) {
            throw new InternalException(null, "Failed to simulate Shake operation on the device:" + e.getMessage(), "INTERNAL_ERROR");
        }
    }

    private void wakeScreen() {
        // Without a wake monitor this throws "connection lost" unless AppConfig is disabled or the
        // device is an emulator, so input methods that wake the screen fail there.
        if (wakeMonitor != null) {
            wakeMonitor.wakeScreen();
        }
        else if (!AppConfig.isDisabled() && !isEmulator()) {
            throw new RuntimeException("The connection to the device was lost");
        }
    }

    @Override
    public OperationResult scrollTableElement(String elementClassName, int indexFromTop, int indexFromBouttom, WebElement nativeWebElement) {
        // The matching table is found by equal location and size among the UITableView elements,
        // and its position in that list is passed to scrollToRow; no match returns a result with
        // an explanatory message.
        List elements = findElements("class", "UITableView");
        int iterator = 0;
        for (WebElement el: (List<WebElement>) elements)
        {
            if (el.getLocation().equals(nativeWebElement.getLocation()) && el.getSize().equals(nativeWebElement.getSize()))
                return scrollToRow("view:'UITableView'", iterator, indexFromBouttom);
            iterator++;
        }
        return new OperationResult("the element must have the property class \"UITableView\"", true);
    }

    @Override
    public void putProperty(String name, String value) {
        // Both alert properties need iOS 9 or newer and accept only "true" or "false"; "false" on
        // either clears the injector rule map and sets the handler to NONE.
        if ("ios.auto.dismiss.alerts".equals(name)) {
            if (deviceInfo.getVersionNumber() <= 8) {
                _log.warn("Dismiss alert handling is only supported from iOS 9");
                return;
            }
            if ("true".equals(value)) {
                getInjector().setDeviceMapAlt(AlertRules.dismissAlertsRules);
                alertHandler.changeHandlingAction(AlertAction.DISMISS);
            } else if ("false".equals(value)) {
                getInjector().setDeviceMapAlt(Collections.emptyMap());
                alertHandler.changeHandlingAction(AlertAction.NONE);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, "USER_INPUT_ERROR");
            }
        } else if ("ios.auto.accept.alerts".equals(name)) {
            if (deviceInfo.getVersionNumber() <= 8) {
                _log.warn("Dismiss alert handling is only supported from iOS 9");
                return;
            }
            if ("true".equals(value)) {
                getInjector().setDeviceMapAlt(AlertRules.acceptAlertsRules);
                alertHandler.changeHandlingAction(AlertAction.ACCEPT);
            } else if ("false".equals(value)) {
                getInjector().setDeviceMapAlt(Collections.emptyMap());
                alertHandler.changeHandlingAction(AlertAction.NONE);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, "USER_INPUT_ERROR");
            }
        } else if (ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED.toString().equals(name)) {
            if (deviceInfo.getVersionNumber() <= 8) {
                _log.warn("Forced  is only supported from iOS 9");
                return;
            }
            // The two override properties store "true" or "false" and drop the override on "null";
            // isPropertyEnabled then reads the override before the configuration.
            if ("true".equals(value) || "false".equals(value)) {
                focusProcessOverrides.put(ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED, value);
            } else if ("null".equals(value)) {
                focusProcessOverrides.remove(ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, "USER_INPUT_ERROR");
            }
        } else if (ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR.toString().equals(name)) {
            if ("true".equals(value) || "false".equals(value)) {
                focusProcessOverrides.put(ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR, value);
            } else if ("null".equals(value)) {
                focusProcessOverrides.remove(ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, "USER_INPUT_ERROR");
            }
        } else {
            _log.debug("Property " + name + " will be handled generically");
            super.putProperty(name, value);
        }
    }

    @Override
    public void activateVoiceAssistance(String command) {
        getInjector().activateVoiceAssistance(command);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public void setInputBlocked(boolean enable) {
        // true allows input and false blocks it.
        inputBlocked = !enable;
    }

    @Override
    public boolean isInputAllowed() {
        return !inputBlocked;
    }

    @Override
    public InetAddress getIpAddress() {
        // The name from UI automation is resolved with InetAddress.getByName; an unresolvable name
        // becomes an InternalException.
        if (!getAutomationInjector().isUiAutomationReady()) {
            throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
        }

        String address = getAutomationInjector().getUiAutomation().getDeviceName();
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            _log.warn("Failed to get local WiFi address", e);
            throw new InternalException(e, "This option is not supported on this device", "UNKNOWN");
        }
    }

    @Override
    public void setAutomationFlag(boolean state) {
        getAutomationInjector().setEscapeDumpAttributes(state);
    }

    @Override
    public void setDeviceFeature(String text) {
        getAutomationInjector().setUiScript(text);
    }


    @Override
    public String getManufacturer() {
        final String manufacturer;
        // Full-control devices on iOS 9 or newer ask UI automation; others use the superclass.
        if (deviceInfo.getVersionNumber() >= 9 && isNonInstrumentedEnabled()) {
            manufacturer = getAutomationInjector().getUiAutomation().getManufacturer();
        } else {
            manufacturer = super.getManufacturer();
        }
        return manufacturer;
    }

    @Override
    public boolean writeWith(DeviceKey key) {
        // Home does nothing, and RecentApps goes through clearState to the recent apps view;
        // unsupported keys throw, and all handled keys return true.
        if (key == DeviceKey.ChangeOrientation) {
            if (getInjector().isLandscape()) {
                getInjector().setOrientation(0);
            } else {
                getInjector().setOrientation(90);
            }
        } else if (key == DeviceKey.Landscape) {
            getInjector().setOrientation(90);
        } else if (key == DeviceKey.Portrait) {
            getInjector().setOrientation(0);
        } else if (key == DeviceKey.Unlock) {
            unlockScreen();
        } else if (key == DeviceKey.CloseKeyboard) {
            dismissKeyboard();
        } else if (key == DeviceKey.RecentApps) {
            clearState();
        } else if (key == DeviceKey.Home) {
            // nop
        } else {
            throw new InternalException(null,"Button Click is not supported for button: " + key,"INTERNAL_ERROR");
        }
        return true;
    }

    private void unlockScreen() {
        // Goes through sendText, so it re-initializes the injector and wakes the screen before the
        // keyword loop reaches unlockDevice.
        sendText("{unlock}", null, -1, false, -1, -1);
    }

    @Override
    public boolean sendKey(KeyEvent keyEvent) {
        return getInjector().sendKeyEvent(keyEvent);
    }

    @Override
    public boolean isKeyboardOpen() {
        IosInjector injector = getInjector();

        // With OS 9 or newer and injector version 11.5, the JSON state must be "opened" or
        // "closed"; any other reply is an error.
        if (isOsAtLeast(9.0) && injector.isVersionSupported(11, 5)) {
            Gson gson = new Gson();
            String keyboardState = getAutomationInjector().getUiAutomation().getKeyboardState();
            Map<String, String> response = gson.fromJson(keyboardState, Map.class);
            if (OPENED_VALUE.equals(response.get(STATE_KEY))) {
                return true;
            } else if (CLOSED_VALUE.equals(response.get(STATE_KEY))) {
                return false;
            } else {
                throw new InternalException(null, "Could not determine keyboard state.", "INTERNAL_ERROR");
            }
        } else {
            return super.isKeyboardOpen();
        }
    }

    @Override
    public void dismissKeyboard() {
        IosInjector injector = getInjector();
        // UI automation closes the keyboard first; its OperationFailureException falls back to the
        // paths below.
        if (isOsAtLeast(9.0) && injector.isVersionSupported(11, 5)) {
            try
            {
                getAutomationInjector().getUiAutomation().closeKeyboard();
                return;
            }
            catch (OperationFailureException ignore)
            {
                _log.warn("Closing keyboard with UiAutomation has thrown \"Closing keyboard timed out.\".\nWill try to close with legacy code.", ignore);
            }
        }

        // With version 11.0 and the forced property on (the override first), the keyboard is
        // toggled; otherwise the superclass closes it.
        if (isOsAtLeast(9.0) && injector.isVersionSupported(11, 0) && isPropertyEnabled(ProjectProperty.IOS_CLOSE_KEYBOARD_SHOULD_BE_FORCED)) {
            _log.info("iOS close keyboard behaviour changed by property - will toggle keyboard");
            injector.toggleKeyboard();
        } else {
            super.dismissKeyboard();
        }
    }

    @Override
    public LogBuffer getLogger() {
        // A running collector is reused; otherwise a new one replaces it.
        if (logger != null && logger.isRunning()) {
            return logger;
        }
        logger = new IosSyslogCollector(1000, this);
        return logger;
    }

    @Override
    public void startRecording() {
        // The injector is ensured first; recording starts only on iOS 9 or newer.
        reboot();
        if (getAutomationInjector() != null) {
            if (deviceInfo.getVersionNumber() >= 9) {
                getAutomationInjector().getUiAutomation().startRecording();
            }
        }
    }

    @Override
    public void stopRecording() {
        _log.info("Restarting Automation for device: " + getDeviceInfo().getSerialNumber());
        // Cached screenshots for the device are evicted before UI automation is closed and fetched
        // again.
        ScreenshotCache.evict(getDeviceInfo());
        getAutomationInjector().getUiAutomation().close();
        getAutomationInjector().getUiAutomation();
    }

    @Override
    public Date getLastUsedDate() {
        // Null until an injector exists.
        return agent == null ? null : agent.getLastUsedDate();
    }

    @Override
    public void handleAuthentication(MockAuthenticationResponse mockAuthenticationResponse, int msTimeout) {
        try {
            getAutomationInjector().setAuthResult(mockAuthenticationResponse, msTimeout);
        } catch (Exception e) {
            throw new InternalException(e, "Failed to set authentication request reply", "DEVICE_INTERACTION");
        }
    }

    @Override
    public void clearState() {
        try {
            if (false) {
                throw (IOException) null;
            }
            // Opens the recent apps view, which throws on versions doubleHome does not support.
            doubleHome();
        } catch (IOException ex) {
            _log.warn("Double home failed", ex);
        }

    }

    @Override
    public void handleMultiTouch(List<TouchEvent> events) {
        // An empty list does nothing. Only full-control devices on iOS 9 or newer are supported,
        // with every event point converted to device orientation.
        if (events.isEmpty()) {
            _log.debug("Won't perform gesture, since no events for gesture were received");
            return;
        }
        if (deviceInfo.getVersionNumber() >= 9 && isNonInstrumentedEnabled()) {
            _log.debug("Perform gesture - fix coordinates if necessary.");
            List fixedEvents = events.stream().map(e -> e.convert(this::toDeviceCoordinates)).collect(Collectors.toList());
            getInjector().handleMultiTouch(fixedEvents);
        } else {
            throw new UnsupportedOperationException("Gesture supported only on iOS 9 and up, in Full-control mode.");
        }
    }


    @Override
    public AbstractDevice getDump() {
        return this;
    }

    public String getPropertyOverride(ProjectProperty property)
    {
        return focusProcessOverrides.get(property);
    }

    private boolean isPropertyEnabled(ProjectProperty property) {
        // An override is read with Boolean.parseBoolean, so only "true" ignoring case enables it.
        if (focusProcessOverrides.containsKey(property)) {
            return Boolean.parseBoolean(focusProcessOverrides.get(property));
        }
        return ImageStudioConfiguration.getInstance2().getBoolean(property);
    }

    @Override
    public SocketDeviceBase getWebSession() {
        return getInjector();
    }

    @Override
    public InputDevice getLogWriter() {
        return getAgent();
    }

    @Override
    public Object getControlObject() {
        return getIphoneAgent();
    }

    @Override
    public Screen getScreen(boolean fastMode) {
        // Each call re-ensures the injector and builds a new DeviceScreen.
        return getScreenCapture(fastMode);
    }
}
