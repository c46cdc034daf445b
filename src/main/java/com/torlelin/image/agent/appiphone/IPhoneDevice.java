/*
 * Drives an iOS device through an IphoneInjector held in the inherited agent field, with a
 * DeviceBridge as the control object and a DeviceScreenController watchdog that is woken before
 * input. reconnect is the hub: the touch, text, screen and orientation methods call it first, and
 * it either reuses an open injector or builds, connects and registers a new one, then starts a
 * watchdog if none is running. isReady opens the screen, can fall back to installing the launch
 * agent, and then builds the screen dialog and waits for a first frame. In landscape, touch
 * coordinates are rotated with the injector's screenHight before they are sent, and element frames
 * are rotated back. Text input is parsed for brace tokens that select replay, keyboard tapping, or
 * special keys. Element trees come either from the superclass or from UI automation JSON parsed
 * with Gson.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ImageSetting;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.NativeElementNode;
import com.torlelin.device.DeviceScreenController;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.device.RotatingScaleTransform;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.instrumentation.ios.ProvisionProfileException;
import com.torlelin.device.ios.KeyboardCoordinates;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.image.Snapshot;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.NativeWebElement;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.StateConstants;
import com.torlelin.image.agent.iphone.IphoneAgent;
import com.torlelin.image.agent.iphone.SocketDeviceBase;
import com.torlelin.image.agent.iphone.IosDeviceModel;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.multiplier.MultiplierEvent;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.device.MockLocation;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import imagestudio.ImageStudioApp;
import com.torlelin.device.DeviceInfoImpl;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.Project;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * IPhone device controller based on a prepared iOS application.
 */
public class IPhoneDevice extends IosDeviceController implements ScreenViewProvider {
    /**
     * Shared by all instances; typeKeys logs unknown keys through KeyboardStateManager's own
     * logger instead.
     */
    private static Logger _log = Logger.getLogger(IPhoneDevice.class);

    /**
     * Created by isReady and set to null by close; disconnect keeps it but detaches its device and
     * view. getView and getAndroidScreen return null while it is null.
     */
    private AppIPhoneScreenDialog screenDialog = null;

    /**
     * Started by reconnect on the connected injector. disconnect, close and waitForBoot set its
     * stop flag, and reconnect starts a new one when it sees that flag. resetMonitor calls
     * wakeScreen on it before input.
     */
    private DeviceScreenController watchdog = null;

    /**
     * The state starts as Offline, changes to Unknown for any host other than "usb", and changes
     * to Ready only when a serial is set and the manager returns a connected bridge for it. The
     * Ready check runs last, so it overrides Unknown.
     */
    public IPhoneDevice(DeviceInfoImpl device) {
        super(device);
        setState(DeviceStatus.Offline);
        boolean findDevice = "usb".equals(device.getHost());
        if (!findDevice) {
            setState(DeviceStatus.Unknown);
        }
        if (device.getSerialNumber() != null) {
            // The lookup can return null, and the next condition checks for null before it reads
            // connected.
            setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(device.getSerialNumber()));
            if ((DeviceBridge) controlObject != null && ((DeviceBridge) controlObject).connected) {
                setState(DeviceStatus.Ready);
            }
        }
        _log.info("Device created: " + device);
    }

    @Override
    public final String getPlatformName() {
        return "IOS";
    }

    /**
     * Unknown counts as online, so a non-USB device built without a connected bridge is still
     * reported as online.
     */
    @Override
    public final boolean isOnline() {
        return getState() == DeviceStatus.Open || getState() == DeviceStatus.Ready
                || getState() == DeviceStatus.Unknown;
    }

    /**
     * Always true, whatever the bridge or injector state.
     */
    @Override
    public final boolean isConnected() {
        return true;
    }

    /**
     * Stores the new bridge and also gives it to the current injector, so both refer to the same
     * DeviceBridge. Only a running device reconnects: it waits 2 s first. If that fails and
     * non-instrumented mode is off, it installs the launch agent and tries once more. The method
     * returns false only when the second attempt throws. An install that reports false without
     * throwing still returns true.
     */
    @Override
    public final boolean updateStatus(Object o, boolean canRecover) {
        setControlObject(o);
        if (agent != null) {
            ((IphoneInjector) agent).bridgeManager = (DeviceBridge) controlObject;
        }
        // When running is false, only the bridge is swapped, and the next call that needs the
        // injector reconnects on its own.
        if (running) {
            try {
                ImageStudioHelpers.sleep(2000);
                reconnect();
            } catch (Exception e) {
                try {
                    if (!isNonInstrumentedEnabled() && installLaunchAgent()) {
                        reconnect();
                    }
                } catch (Exception e1) {
                    _log.warn("Could not init injector", e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Teardown order: the superclass, then the cached instruments connection for this serial, then
     * the injector socket, then the local fields. The watchdog reference is kept with stop set, so
     * the next reconnect sees stop and starts a new watchdog.
     */
    @Override
    public final void disconnect() {
        super.disconnect();
        InstrumentsConnection.removeConnection(getDeviceInfo().getSerialNumber());
        if ((IphoneInjector) agent != null) {
            ((IphoneInjector) agent).close();
        }
        setState(DeviceStatus.Offline);
        setControlObject(null);
        agent = null;
        running = false;
        if (screenDialog != null) {
            screenDialog.setDeviceAndView(null, null);
        }
        if (watchdog != null) {
            watchdog.stop = true;
        }
    }

    /**
     * Returns true on every path except one: opening throws while non-instrumented mode is on, and
     * then it returns false. A failure while building the window sets the state to Error but still
     * returns true.
     */
    @Override
    public final boolean isReady() {
        // An already open device with a window only reopens the screen, and is not rebuilt.
        if (getState() == DeviceStatus.Open && getDeviceWindow() != null) {
            openScreen(UiPortRegistry.getInstance().createFactory(this));
            return true;
        }
        // The host value, not the serial, is passed to checkItunesForUsb.
        final String usbSerial = deviceInfo.getHost();
        // When checkItunesForUsb returns false, the device is marked Ready and reported ready
        // without opening any window.
        if (!checkItunesForUsb(usbSerial)) {
            setState(DeviceStatus.Ready);
            return true;
        }
        try {
            // A true result returns at once, so the dialog below is built only when openScreen
            // returns false or throws.
            if (openScreen(UiPortRegistry.getInstance().createFactory(this))) {
                return true;
            }
        } catch (Exception e) {
            // The cause is checked before the exception itself. A provisioning problem is only
            // logged as info. An InternalException, as the cause or as the exception, is reported
            // as an error. Anything else is only written to the log.
            if (e.getCause() instanceof ProvisionProfileException) {
                ImageStudioHelpers.logInfo("iOS SpringBoard configuration is invalid : " + e.getCause().getMessage() + ", will launch iOSBridge", "Provision Profile Issue");
            } else if (e.getCause() instanceof InternalException) {
                ImageStudioHelpers.reportError(e.getCause().getMessage(), "Open device");
            } else if (e instanceof InternalException) {
                ImageStudioHelpers.reportError(e.getMessage(), "Open device");
            }
            _log.warn("Failure. Could not open device " + getDeviceInfo(), e);
            if (isNonInstrumentedEnabled()) {
                return false;
            }

            // A second openScreen runs only when the install reports success. An exception from
            // that second call is not caught here and leaves the method.
            boolean launchAgentInstalled = installLaunchAgent();
            if (launchAgentInstalled) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                openScreen(UiPortRegistry.getInstance().createFactory(this));
            }
        }
        try {
            initWebkitIfSafari();
            setState(DeviceStatus.Open);
            screenDialog = new AppIPhoneScreenDialog(this);
            screenDialog.setDeviceAndView((IphoneInjector) agent, this);
            screenDialog.setTitle(deviceInfo.toString());

            setWindow(screenDialog);
            screenDialog.registerDevice(this);
            // The window is shown unless headless mode is on. Even in headless mode it is shown
            // when showDeviceWindow is set.
            if (!ImageStudioApp.headlessMode || ImageStudioApp.showDeviceWindow) {
                screenDialog.setVisible(true);
            }
            // Polls every 200 ms for up to 10 s until the dialog has a screen. Running out of time
            // is not an error, and the method goes on to loadClickInterval.
            long t = System.currentTimeMillis();
            while ((System.currentTimeMillis() - t) < 10000) {
                if (screenDialog != null && screenDialog.hasScreen) {
                    break;
                } else {
                    Thread.sleep(200);
                }
            }
        } catch (Exception ex) {
            _log.error(ex.getMessage(), ex);
            setState(DeviceStatus.Error);
        }

        loadClickInterval();

        return true;
    }

    /**
     * After the superclass wait, the watchdog is stopped and a fixed 30 s pause runs, whether or
     * not the boot succeeded. Only a successful boot then starts the agent, waits 10 s and
     * reconnects. An interrupted sleep returns false. The RuntimeException for an agent that
     * cannot start is not caught, because only InterruptedException is handled.
     */
    @Override
    public final boolean waitForBoot(final long timeout) {
        boolean success = false;
        try {
            success = super.waitForBoot(timeout);

            if (watchdog != null) {
                watchdog.stop = true;
            }
            TimeUnit.SECONDS.sleep(30);
            if (success) {
                // launchApp is tried first, and installLaunchAgent runs only when launchApp
                // returns false.
                success = launchApp(launchAgentBundle) || installLaunchAgent();
                if (!success) {
                    throw new RuntimeException("Could not start iOS Agent on the device");
                }
                TimeUnit.SECONDS.sleep(10);
                reconnect();
            }
        } catch (InterruptedException e) {
            _log.error("Could not finish reboot sequence", e);
            success = false;
        }
        return success;
    }

    @SneakyThrows
    private boolean installLaunchAgent() {
        // Resolves against the working directory. With user.dir set to /work, the path is
        // /work/bin/native/LaunchAgent.ipa.
        File agentFile = new File(new File(new File(System.getProperty("user.dir"), "bin"), "native"), "LaunchAgent.ipa");
        String agentPath = agentFile.getAbsolutePath();
        boolean success = false;

        installApplication(agentPath, false);

        reinstallBrowser();
        success = launchApp(browserBundle);
        if (success) {
            Thread.sleep(3000);

            applicationClose(browserBundle);
        }
        return success;
    }

    /**
     * Unlike disconnect, this drops the watchdog and dialog references completely and leaves the
     * state and control object as they are. A failure while closing the socket is only logged.
     */
    @Override
    public final void close() {
        super.close();

        if (watchdog != null) {
            watchdog.stop = true;
            watchdog = null;
        }

        closeWebkitClient();
        if ((IphoneInjector) agent != null) {
            try {
                ((IphoneInjector) agent).close();
            } catch (Throwable e) {
                _log.warn("Socket already closed", e);
            }
        }
        screenDialog = null;
        agent = null;
        running = false;
    }

    @Override
    public final void tap(String PlatformDataObject, int deviceObject, int x1Local, int y1Local, int count, boolean isWeb, int duration) {
        if (count == 0) {
            return;
        }
        waitBeforeClick();
        // Must come before the casts below, because agent is null after close or disconnect until
        // reconnect builds a new injector.
        reconnect();
        resetMonitor();
        try {
            int xnew;
            int ynew;
            // Landscape rotation: x becomes screenHight minus y, and y becomes x. With screenHight
            // 1136, the point (100, 200) becomes (936, 100).
            if (((IphoneInjector) agent).landscape) {
                xnew = ((IphoneInjector) agent).screenHight - y1Local;
                ynew = x1Local;
            } else {
                xnew = x1Local;
                ynew = y1Local;
            }
            // A duration of exactly 100 uses the injector's single tap. Any other value, capped at
            // 4000 ms, holds a touch-begin and touch-end pair for that many milliseconds. Either
            // form repeats count times.
            if (duration > 4000) {
                duration = 4000;
            }
            for (int i = 0; i < count; i++) {
                if (duration == 100) {
                    ((IphoneInjector) agent).tap(xnew, ynew);
                } else {
                    ((IphoneInjector) agent).sendTouchBegin(xnew, ynew);
                    Thread.sleep(duration);
                    ((IphoneInjector) agent).sendTouchEnd(xnew, ynew);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    @Override
    public final void sendGesture(int x1Local, int y1Local, int x2Local, int y2Local, int operationTime) {
        ImageStudioHelpers.requireTrue(true, "operationTime nust be posiitve value", _log);
        waitBeforeClick();
        reconnect();
        resetMonitor();

        try {
            int xStartNew;
            int yStartNew;
            int xEndNew;
            int yEndNew;

            if (((IphoneInjector) agent).landscape) {
                xStartNew = ((IphoneInjector) agent).screenHight - y1Local;
                yStartNew = x1Local;
                xEndNew = ((IphoneInjector) agent).screenHight - y2Local;
                yEndNew = x2Local;
                _log.debug(xStartNew + "," + yStartNew + "->" + xEndNew + "," + yEndNew);
            } else {
                xStartNew = x1Local;
                yStartNew = y1Local;
                xEndNew = x2Local;
                yEndNew = y2Local;
            }

            ((IphoneInjector) agent).sendTouchBegin(xStartNew, yStartNew);

            ((IphoneInjector) agent).sendTouchMove(xEndNew, yEndNew);
            ((IphoneInjector) agent).sendTouchEnd(xEndNew, yEndNew);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    @Override
    public final void drag(int duration, int xStart, int yStart, int xEnd, int yEnd, long time) {
        waitBeforeClick();
        reconnect();
        resetMonitor();
        try {
            if (((IphoneInjector) agent).landscape) {
                int xnew = ((IphoneInjector) agent).screenHight - yStart;
                int ynew = xStart;
                xStart = xnew;
                yStart = ynew;
                xnew = ((IphoneInjector) agent).screenHight - yEnd;
                ynew = xEnd;
                xEnd = xnew;
                yEnd = ynew;
                _log.debug(xStart + "," + yStart + "->" + xEnd + "," + yEnd);
            }
            // When steps is 0 or 1, the divisor below is 0, but the first loop does not run, so
            // the resulting infinite or NaN step is never used.
            int steps = (int) Math.ceil(time / 100.0f);
            if (duration > 0) {
                steps = Math.max(steps, 7);
                ImageStudioHelpers.sleep(duration);
            }
            float startX = xStart;
            float startY = yStart;
            ((IphoneInjector) agent).sendTouchBegin(xStart, yStart);
            // The divisor 2 << (steps/2), minus 2, equals twice the sum of the doubling
            // increments, so the first half of the steps covers exactly half the distance. With
            // time 1000, steps is 10 and the divisor is 62. For a distance of 620, the moves are
            // 10, 20, 40, 80 and 160, which add up to 310.
            float iStep = (xEnd - startX) / ((2 << (steps / 2)) - 2);
            float jStep = (yEnd - startY) / ((2 << (steps / 2)) - 2);

            int i = 1;
            for (; i <= (steps >> 1); i++) {
                startX += iStep;
                startY += jStep;
                if (i < (steps >> 1)) {
                    iStep *= 2;
                    jStep *= 2;
                }
                ((IphoneInjector) agent).sendTouchMove(Math.round(startX), Math.round(startY));
                ImageStudioHelpers.sleep(time / steps);
            }

            // In the second half, each move covers two thirds of the remaining distance. From 310
            // left, five moves leave about 1.3, and the final move sends the exact end point. With
            // time 100 there is one step: one two-thirds move, then the end point.
            iStep = 0.66667f;
            jStep = 0.66667f;
            for (; i <= steps; i++) {
                startX += (xEnd - startX) * iStep;
                startY += (yEnd - startY) * jStep;
                ((IphoneInjector) agent).sendTouchMove(Math.round(startX), Math.round(startY));
                ImageStudioHelpers.sleep(time / steps);
            }
            ((IphoneInjector) agent).sendTouchMove(xEnd, yEnd);
            if (duration > 0) {
                ImageStudioHelpers.sleep(duration);
            }
            ((IphoneInjector) agent).sendTouchEnd(xEnd, yEnd);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    /**
     * Zone names are not supported here, and null is returned.
     */
    @Override
    public final ArrayList<String> listZoneNames() {
        return null;
    }

    public final int getElementCount() {
        return -1;
    }

    @Override
    public final void selectElement(String application, int keyCode) {
    }

    @Override
    public final String getElementProperty(String command, String parameters) {
        return "";
    }

    /**
     * Needs UI automation. For each character, it picks the keyboard mode, switches the on-screen
     * keyboard to it, makes sure a layout is cached for that mode, and then taps the matching key
     * through an XPath over that layout.
     */
    private void typeKeys(String text) {
        if (!((IphoneInjector) agent).hasUiAutomation()) {
            throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
        }
        KeyboardStateManager keyboardManager = new KeyboardStateManager(this);
        keyboardManager.currentState = keyboardManager.detectKeyboardState();
        /* Sendkey text (adaptive) */
        for (int k = 0; k < text.length(); k++) {
            String key = "";// a key that is being sent
            char c = 0;
            // Tokens are matched case-insensitively at position k. The index moves ahead by the
            // token length minus one, because the loop adds one more. For "a{bksp}" at k=1, k
            // becomes 6, and the loop then ends at 7.
            if (text.substring(k).toLowerCase().startsWith("{bksp}")) {
                c = 8;
                k = k + "{bksp}".length() - 1;
            } else if (text.substring(k).toLowerCase().startsWith("\r\n")) {
                c = '\n';
                k = k + 1;
            } else if (text.substring(k).toLowerCase().startsWith("\r")) {
                c = '\n';
            } else if (text.substring(k).toLowerCase().startsWith("{enter}")) {
                c = '\n';
                k = k + "{enter}".length() - 1;
            } else {
                c = text.charAt(k);
            }
            KeyboardMode keyboard = null;
            /* detect which keyboard is required for current character */
            if (c == ' ' || c == 8 || c == '\n') {
                keyboard = KeyboardMode.ENGLISH;
            } else {
                key = String.valueOf(c);
                boolean keyFound = false;
                for (String keyFromList : keyboardManager.keysLetters) {
                    if (key.equals(keyFromList)) {
                        keyboard = KeyboardMode.ENGLISH;
                        keyFound = true;
                        break;
                    }
                }
                // A character found only after lowercasing selects ENGLISH_CAP. An uppercase
                // letter falls here when the letters list holds its lowercase form.
                if (!keyFound) {
                    for (String keyFromList : keyboardManager.keysLetters) {
                        if (key.toLowerCase().equals(keyFromList)) {
                            keyboard = KeyboardMode.ENGLISH_CAP;
                            keyFound = true;
                            break;
                        }
                    }
                }
                if (!keyFound) {
                    for (String keyFromList : keyboardManager.keysNumbers) {
                        if (key.equals(keyFromList)) {
                            keyboard = KeyboardMode.NUMBERS;
                            keyFound = true;
                            break;
                        }
                    }
                }
                if (!keyFound) {
                    for (String keyFromList : keyboardManager.keysSymbols) {
                        if (key.equals(keyFromList)) {
                            keyboard = KeyboardMode.SYMBOLS;
                            keyFound = true;
                            break;
                        }
                    }
                }
                // Characters in none of the lists still go on, using the UNKNOWN layout.
                if (!keyFound) {
                    KeyboardStateManager._log.debug("Unknown key: " + c);
                    keyboard = KeyboardMode.UNKNOWN;
                }
            }
            /* switch to the keyboard required for the current character */
            keyboardManager.switchKeyboardState(keyboardManager.currentState, keyboard);
            // Stored after switching, so the next character switches from this mode.
            keyboardManager.currentState = keyboard;
            /* fetched keyboard is detected? if not - dump it. */
            if ((keyboard == KeyboardMode.ENGLISH || keyboard == KeyboardMode.ENGLISH_CAP)
                    && !keyboardManager.keyboardLayouts.containsKey(KeyboardMode.ENGLISH)) {
                keyboardManager.detectKeyboardState();
            }
            if (keyboard == KeyboardMode.NUMBERS
                    && !keyboardManager.keyboardLayouts.containsKey(KeyboardMode.NUMBERS)) {
                keyboardManager.detectKeyboardState();
            }
            if (keyboard == KeyboardMode.SYMBOLS
                    && !keyboardManager.keyboardLayouts.containsKey(KeyboardMode.SYMBOLS)) {
                keyboardManager.detectKeyboardState();
            }
            if (keyboard == KeyboardMode.UNKNOWN
                    && !keyboardManager.keyboardLayouts.containsKey(KeyboardMode.UNKNOWN)) {
                keyboardManager.detectKeyboardState();
            }
            /* fetch layout matching current keyboard. */
            UiNode currentLayout = null;
            switch (keyboard) {
                case ENGLISH:
                case ENGLISH_CAP:
                    currentLayout = keyboardManager.keyboardLayouts.get(KeyboardMode.ENGLISH);
                    break;
                case NUMBERS:
                    currentLayout = keyboardManager.keyboardLayouts.get(KeyboardMode.NUMBERS);
                    break;
                case SYMBOLS:
                    currentLayout = keyboardManager.keyboardLayouts.get(KeyboardMode.SYMBOLS);
                    break;
                case UNKNOWN:
                    currentLayout = keyboardManager.keyboardLayouts.get(KeyboardMode.UNKNOWN);
                    break;
                default:
                    break;
            }
            /* tap required key */
            if (c == '\n') {
                keyboardManager.tapKeyByXPath(currentLayout,
                        "//*[@class='UIAKeyboard']/*[@text='go' or @text='next' or @text='done']",
                        true);
            } else if (c == ' ') {
                keyboardManager.tapKeyByXPath(currentLayout,
                        "//*[@class='UIAKeyboard']/*[@text='space']",
                        true);
            } else if (c == 8) {
                keyboardManager.tapKeyByXPath(currentLayout,
                        "//*[@class='UIAKeyboard']/*[@text='Delete']",
                        true);
            } else {
                // The XPath accepts either case of the character, because a key's label may show
                // either case. An apostrophe is quoted with double quotes.
                String q = c == '\'' ? "\"" : "'";
                keyboardManager.tapKeyByXPath(currentLayout,
                        "//*[@class='UIAKeyboard']/*[@text=" + q + Character.toUpperCase(c) + q + " or @text=" + q + Character.toLowerCase(c) + q + "]",
                        true);
            }
            /*
             * key was pressed;
             * if a capital character was pressed - return to
             * the lowercase english state.
             */
            if (keyboardManager.currentState == KeyboardMode.ENGLISH_CAP) {
                keyboardManager.currentState = KeyboardMode.ENGLISH;
            }
        }
    }

    @Override
    public final void sendText(String mode, final String to, int cap, boolean count, int encrypt, int duration) {
        if (mode.isEmpty()) {
            return;
        }
        reconnect();
        resetMonitor();
        if (mode.toLowerCase().startsWith("{event:")) {
            // "{event:login}" gives the name "login" and the file events/login.event under the
            // active project directory. The last character is dropped whether or not it is a
            // closing brace.
            String name = mode.substring("{event:".length(), mode.length() - 1);
            Project prj = AppSettings.getInstance().getActiveProject();
            File fileToUse = new File(new File(prj.getProjectDir(), "events"), name + ".event");
            if (!fileToUse.exists()) {
                throw new RuntimeException("File: " + fileToUse.getAbsolutePath() + " is not found");
            }
            try {
                TouchRecorder.getInstance().replayEvents(fileToUse, agent);
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (mode.toLowerCase().startsWith("{keys_new:") && mode.endsWith("}")) {
            typeKeys(mode.substring("{keys_new:".length(), mode.length() - 1));
            return;
        } else if (mode.toLowerCase().startsWith("{keys:") && mode.endsWith("}")) {
            // "{keys:qwerty:abc}" is split into keys, qwerty and abc. The middle part goes to
            // findKeyPoint as its first argument, and the last part is the text. A colon inside
            // the text makes more than three parts and throws.
            String stringValue = mode.substring(1, mode.length() - 1);
            String[] parts = stringValue.split(":");
            if (parts.length != 3) {
                throw new RuntimeException("Can not process value: " + mode);
            }
            String text2send = parts[2];
            Dimension screenSize = getAgentScreenSize();
            boolean isPortrait = !isLandscape();
            for (char ch : text2send.toCharArray()) {
                Point coord = null;
                try {
                    coord = KeyboardCoordinates.getInstance().findKeyPoint(parts[1], screenSize, "ios", ch, isPortrait);
                } catch (Exception ex) {
                    _log.warn("couldn't get the " + ch + " char coordinate", ex);
                }
                // Characters without a coordinate, either null or after an exception, are skipped.
                // Each found key is tapped with duration 100, so it uses a single injector tap,
                // followed by a 400 ms pause.
                if (coord != null) {
                    tap(null, -1, coord.x, coord.y, 1, false, 100);
                    ImageStudioHelpers.sleep(400);
                }
            }
            return;
        }
        // Tokens are matched against the lowercased copy, so they ignore case. Ordinary characters
        // are sent from mode, so their case is kept. Each position waits 200 ms first, even ones
        // that are then skipped.
        String lowerMode = mode.toLowerCase();
        for (int s = 0; s < mode.length(); s++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                _log.warn(ex.getMessage(), ex);
            }
            try {
                // skip the non-character marker
                if (mode.charAt(s) == '\uffff') {
                    continue;
                }
                // The power token is consumed and nothing is sent for it.
                if (lowerMode.startsWith("{power}", s)) {
                    s = s + "{power}".length() - 1;
                    continue;
                }
                IphoneInjector il = ((IphoneInjector) agent);
                if (lowerMode.startsWith("{unlock}", s) || lowerMode.startsWith("{wake}", s)) {
                    // Moves ahead by the length of whichever of the two tokens matched.
                    s = s + (lowerMode.startsWith("{unlock}", s) ? "{unlock}" : "{wake}").length() - 1;
                    unlockScreen(il);
                    continue;
                } else if (lowerMode.startsWith("{esc}", s)) {
                    stopAll();
                    s = s + "{esc}".length() - 1;
                } else if (lowerMode.startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase(), s)) {
                    goBack();
                    SpecialKey wkey = SpecialKey.WEB_BACK;
                    s = s + wkey.keyText.length() - 1;
                } else if (lowerMode.startsWith("{home}", s)) {
                    if (!isLegacyVersion() && il.instrumentationEnabled) {
                        il.pressHome();
                        il.releaseHome();
                    } else if (isNonInstrumentedEnabled() && isLegacyVersion()) {
                        il.simulateHome();
                        if (hasKeyboard(null)) {
                            il.goHomeFallback();
                        }
                    }
                    s = s + "{home}".length() - 1;
                    continue;
                } else if (lowerMode.startsWith("{landscape}", s)) {
                    ((IphoneInjector) agent).setOrientation(90);
                    ImageStudioHelpers.sleep(500);
                    return;
                } else if (lowerMode.startsWith("{portrait}", s)) {
                    ((IphoneInjector) agent).setOrientation(0);
                    ImageStudioHelpers.sleep(500);
                    return;
                } else if (lowerMode.startsWith("{bksp}", s)) {// check for a few special keys
                    ((IphoneInjector) agent).sendKey('\b');
                    s = s + "{bksp}".length() - 1;
                } else if (lowerMode.charAt(s) == '\b') {
                    ((IphoneInjector) agent).sendKey('\b');
                } else if (lowerMode.startsWith("{enter}", s)) {
                    ((IphoneInjector) agent).sendKey('\n');
                    s = s + "{enter}".length() - 1;
                } else if (lowerMode.charAt(s) == '\n') {// check for legacy newline
                    ((IphoneInjector) agent).sendKey('\n');
                } else if (lowerMode.startsWith("{closekeyboard}", s)) {
                    stopAll();
                    s = s + "{closekeyboard}".length() - 1;
                } else {
                    ((IphoneInjector) agent).sendKey(mode.charAt(s));
                }
                // The pause after a key applies only to branches that reach here. The marker,
                // power, unlock and home branches use continue and skip it.
                if (duration > 0) {
                    Thread.sleep(duration);
                }
            } catch (Exception ex) {
                // Any failure stops the rest of the text and is rethrown, wrapped in a
                // RuntimeException.
                _log.error(ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * On a legacy version with non-instrumented mode, it notes the foreground app name and goes
     * home through the fallback. If springboard was in front, it first waits up to 3000 ms for a
     * fixed app bundle, then up to 3000 ms for springboard, and then sleeps 3 s. Otherwise it
     * installs the launch agent, waits 2 s, and presses home only when instrumentation is enabled.
     */
    public final void unlockScreen(IphoneInjector il) {
        if (isLegacyVersion() && isNonInstrumentedEnabled()) {
            String before = il.getUiAutomation().getDeviceName();
            il.goHomeFallback();

            if (before != null && before.equals("com.apple.springboard")) {
                il.waitForForegroundApp(3000, "com.torlelin.Mayfly");
            }
            il.waitForForegroundApp(3000, "com.apple.springboard");

            ImageStudioHelpers.sleep(3000);
        } else {
            installLaunchAgent();
            ImageStudioHelpers.sleep(2000);
            if (il.instrumentationEnabled) {
                il.pressHome();
                il.releaseHome();
            }
        }
    }

    @Override
    public final void setZoneRectangle(String deviceObject, int deviceProps, int x, int y, int buttons) {
    }

    @Override
    public final Snapshot getScreen(boolean save) {
        reconnect();
        try {
            return new Snapshot(((IphoneInjector) agent), save, 2000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized, so concurrent calls on one device run one at a time. An open injector only
     * gets its watchdog woken. A closed injector is closed, dropped and replaced. On failure, the
     * new injector is closed and agent is left null before the exception is thrown.
     */
    public final synchronized void reconnect() {
        if (agent != null && !agent.closed()) {
            resetMonitor();
            return;
        }
        if (agent != null) {
            agent.close();
            agent = null;
            running = false;
        }
        // The bridge is looked up by serial only when none is set.
        if ((DeviceBridge) controlObject == null) {
            setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
        }
        // In cloud mode, a remote device that has no bridge, or only a local one, gets a bridge
        // pointed at its agent address.
        if (CloudDevice.CLOUD_MODE == StateConstants.STATE_1 && getDeviceInfo().isRemote()
                && ((DeviceBridge) controlObject == null || ((DeviceBridge) controlObject).isLocal())) {
            String str = getDeviceInfo().getAgentAddress();
            // An address such as "devhost:7100" gives host "devhost" and port 7100.
            String host = str.split(":")[0];
            int port = Integer.parseInt(str.split(":")[1]);
            DeviceBridge bridge = new DeviceBridge(0, 0, deviceInfo.getSerialNumber(), 0, false);
            bridge.setAddress(host, port);
            setControlObject(bridge);
        }
        setDeviceQuality(ImageSetting.QUALITY.getValueAsInt(deviceInfo));
        String intervalStr = getSetting("disable.screen.switch");
        // Only the exact, case-sensitive string "false" keeps screen switching on. Any other
        // value, including an unset setting, disables it.
        boolean disableScreenSwitching = !"false".equals(intervalStr);
        agent = new IphoneInjector(deviceInfo, this, this, isLegacyVersion(), isNonInstrumentedEnabled(), disableScreenSwitching);
        ((IphoneInjector) agent).bridgeManager = (DeviceBridge) controlObject;
        try {
            ((IphoneInjector) agent).connect(3000);
            if (screenDialog != null) {
                screenDialog.setDeviceAndView((IphoneInjector) agent, this);
            }
            // The state becomes Open when the device window is visible, otherwise Ready.
            running = true;
            if (isWindowVisible()) {
                setState(DeviceStatus.Open);
            } else {
                setState(DeviceStatus.Ready);
            }
            requestDumpIfEnabled();
        } catch (Exception e) {
            ((IphoneInjector) agent).close();
            agent = null;
            running = false;
            // A missing port becomes a user-facing message. Other runtime exceptions pass through
            // unchanged, and checked exceptions are wrapped.
            if (e instanceof PortNotFoundOnDeviceException) {
                throw new RuntimeException("Failure. Cannot connect to iOS Bridge or an instrumented application.\nPlease deploy and launch the iOS bridge and then try again.");
            } else {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }
        // A new watchdog is started when none exists or the previous one was stopped, so the
        // next reconnect after a close, disconnect or reboot starts a new one.
        if (watchdog == null || watchdog.stop) {
            watchdog = (new DeviceScreenController((IphoneInjector) agent, deviceInfo)).start();
        }

    }

    @Override
    public final void setScreenQuality(final int quality) {
        super.setScreenQuality(quality);
        try {
            if (CloudDevice.CLOUD_MODE == StateConstants.STATE_1 && getDeviceInfo().isRemote()) {
                setDeviceQuality(quality);
            } else
                _log.warn("set device quality is not supported for local ios device");
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public final void setScreenRefresh(int intervalSeconds) {
        // The interval is passed to the connection's setDelay unchanged. A missing injector fails
        // inside the try and becomes an InternalException.
        try {
            long delay = intervalSeconds;
            ((IphoneInjector) agent).getTitanConnection().setDelay(delay);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen refresh", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Opens a management client for each call, with a 30000 timeout, and always closes it in
     * finally. Every failure is only logged, so reconnect, which calls this for each new injector,
     * never fails because of quality settings.
     */
    private void setDeviceQuality(final int quality) {
        if (CloudDevice.CLOUD_MODE == StateConstants.STATE_1 && getDeviceInfo().isRemote()) {
            _log.info("Set the device quality to " + quality);
            IosDevicesService client = null;
            try {
                try {
                    final String str = deviceInfo.getAgentAddress();
                    final String host = str.split(":")[0];
                    final int port = Integer.parseInt(str.split(":")[1]);
                    client = AgentManagementClientFactory.createIosService(host, port, 30000);
                    client.setDeviceQuality(quality, deviceInfo.getSerialNumber());
                } finally {
                    if (client != null) {
                        AgentManagementClientFactory.closeClient(client);
                    }
                }
            } catch (Exception e) {
                _log.error("Fail to set device quality", e);
            }
        } else
            _log.warn("set device quality is not supported for local ios device");
    }

    @Override
    public final boolean accept(String url) {
        // A null URL is rejected. The prefix check ignores case and matches getDevicePrefix.
        if (url == null) {
            return false;
        }
        if (url.toLowerCase().startsWith("ios_app:")) {
            return true;
        }
        return false;
    }

    /**
     * Forwards the bundle as the text of sendText, so it goes through the same token handling. The
     * other arguments fill sendText's parameters in order, with -1 and a duration of 0.
     */
    public final void launchApp(String bundle, String ip, int magnificationFactor, boolean realMobile) {
        sendText(bundle, ip, magnificationFactor, realMobile, -1, 0);
    }

    @Override
    public final Dimension getAgentScreenSize() {
        // Does not reconnect, and stays null until an injector exists.
        if (agent != null) {
            return ((IphoneInjector) agent).getPreferredSize();
        }
        return null;
    }

    public final DeviceModel getIosDevice() {
        return DeviceModel.parse(deviceInfo.getModel());
    }

    @Override
    public final Originator getOriginator() {
        return Originator.IPHONE;
    }

    public final InetSocketAddress createForwardAddress(int devicePort, int timeoutMillis, String resourceName) {
        return null;
    }

    @Override
    public final String getDeviceLog(long deviceObject) {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public final void clearAllSms() {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public final boolean supportsSms() {
        return false;
    }

    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.IOS_APP;
    }

    @Override
    public final boolean isLandscape() {
        reconnect();
        return ((IphoneInjector) agent).landscape;
    }

    public final IphoneInjector getBridge() {
        return (IphoneInjector) agent;
    }

    public final boolean isConfigured() {
        return true;
    }

    @Override
    public final void setInstrumented(boolean enabled) {
        // Both the repack flag and nativeMode are set only when a dialog exists.
        if (screenDialog != null) {
            screenDialog.needsRepack = enabled;
            this.nativeMode = enabled;
        }
    }

    /**
     * The row argument has the form "row" or "row,wheel", and the wheel defaults to "0". "Blue,1"
     * selects row Blue on wheel 1. Java's split drops trailing empty strings, so "Blue," is taken
     * as a bare row on wheel 0.
     */
    public final void selectPickerValue(UiNode picker, String row, boolean performPick) {
        if (!getBridge().hasUiAutomation()) {
            throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
        }
        String wheelIndex;
        String[] parts = row.split(",");
        wheelIndex = "0";
        if (parts.length > 1) {
            wheelIndex = parts[1];
            row = parts[0];
        }
        if (parts.length > 2) {
            throw new InternalException(null, "Too manny arguments, the format is: [row] {,wheelNumber}.", InternalException.USER_INPUT_ERROR);
        }
        if (parts.length > 1 && wheelIndex.isEmpty()) {
            throw new InternalException(null, "The 'row' argument is empty", InternalException.USER_INPUT_ERROR);
        }
        if (row.isEmpty()) {
            throw new InternalException(null, "The 'row' argument is empty", InternalException.USER_INPUT_ERROR);
        }

        // Screen bounds are divided by the scale factor before they reach UI automation. With a
        // scale of 2.0, an x of 300 is sent as 150.
        double scale = getScaleFactor();
        ((IphoneInjector) agent).getUiAutomation().launchApp(picker.getPropertyValue("class"), (int)(picker.getBounds().x / scale), (int)(picker.getBounds().y / scale), (int)(picker.getBounds().width/ scale), (int)(picker.getBounds().height / scale), wheelIndex, row, performPick);
    }

    /**
     * Closes the webkit client and, when resetFlow is set, the current app. Monitoring is turned
     * off for the launch and turned back on in finally when an injector exists. The "l:" and
     * "task:" prefixes go to an instrumented launch. "scheme:" opens the URL and returns.
     * Otherwise, on a physical device, a plain launch is tried when the earlier ones did not
     * succeed.
     */
    public final void setMonitoring(String PlatformDataObject, boolean monitor, boolean resetFlow) {
        if (PlatformDataObject != null && PlatformDataObject.startsWith("cloud:")) {
            PlatformDataObject = getCloudBundleId(stripCloudPrefix(PlatformDataObject));
        }
        closeWebkitClient();
        if (resetFlow) {
            String localBundle = PlatformDataObject;
            try {
                ((IphoneInjector) agent).closeApplication();
                ImageStudioHelpers.sleep(1000);
            } catch (Exception e) {
                _log.warn("Failed to close app: " + localBundle, e);
            }
        }
        boolean success = false;
        try {
            if (agent != null) {
                ((IphoneInjector) agent).setMonitorActive(false);
            }
            // Prefix checks ignore case. After stripping, the rest is checked again for "scheme:",
            // so "l:scheme:x" becomes "scheme:x".
            boolean isLaunch = PlatformDataObject.toLowerCase().startsWith("l:");
            boolean isTask = PlatformDataObject.toLowerCase().startsWith("task:");
            boolean launchInstrumented = isLaunch || isTask;
            if (launchInstrumented) {
                PlatformDataObject = stripPrefix(PlatformDataObject);
                success = launchInstrumented(PlatformDataObject, monitor);
            }
            if (PlatformDataObject.toLowerCase().startsWith("scheme:")) {
                String bs = stripPrefix(PlatformDataObject);
                reconnect();
                try {
                    // A LaunchFailException gets one retry. When instrumentation is enabled, the
                    // bridge app is restarted, or on legacy versions the browser is relaunched,
                    // before the URL is opened again.
                    try {
                        ((IphoneInjector) agent).openApplication(bs);
                    } catch (LaunchFailException e) {
                        if (((IphoneInjector) agent).instrumentationEnabled) {
                            // try to restart it one more time...
                            if (!isLegacyVersion()) {
                                launchAppByName("iOSBridge", true);
                            } else {
                                relaunchBrowser(false);
                            }
                        }
                        waitIfRemote();
                        ((IphoneInjector) agent).openApplication(bs);
                    }
                } catch (Exception e) {
                    // The injector's socket IOException arrives undeclared (sneakyThrow); anything
                    // else passes through unchanged.
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                    _log.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage());
                }
                return;
            }
            // Emulators get no second attempt, so a failed or skipped instrumented launch on an
            // emulator throws below.
            waitIfRemote();
            if (!success && !deviceInfo.isEmulator()) {
                success = tryLaunchApplication(PlatformDataObject);
            }
            if (!success) {
                throw new InternalException(null, "Failed to launch application " + PlatformDataObject + " on " + deviceInfo, InternalException.DEVICE_INTERACTION);
            }
        } finally {
            if (agent != null) {
                ((IphoneInjector) agent).setMonitorActive(true);
            }
        }

    }

    /**
     * Returns the text after the first colon. "task:com.x" gives "com.x". A string without a colon
     * is returned whole, because indexOf gives -1.
     */
    private static String stripPrefix(String ph) {
        String mp = ph.substring(ph.indexOf(":") + 1);
        return mp;
    }

    /**
     * Exceptions count as failure and are logged at info level.
     */
    private boolean tryLaunchApplication(String PlatformDataObject) {
        boolean success = false;
        try {
            success = launchApp(PlatformDataObject);
            if (success) {
                _log.info("Started application " + PlatformDataObject + " on " + deviceInfo);
            }
        } catch (Exception ex) {
            _log.info("Failed to launch application " + PlatformDataObject + " on " + deviceInfo);
        }
        return success;
    }

    /**
     * Only the launch result is returned; the version dump never changes it. A failed launch waits
     * 2 s before returning.
     */
    private boolean launchInstrumented(String bundle, boolean monitor) {
        boolean launchInstrumented = false;

        launchInstrumented = launchApp(bundle);
        if (launchInstrumented) {

            if (isLegacyVersion()) {
                if (agent != null) {
                    ((IphoneInjector) agent).resetForAppsChange();
                }
            }
            // When monitoring is requested for anything other than the launch agent, it waits 1.5
            // s and requests a version dump. It waits another 1.5 s when the dump returned data,
            // or 2 s when the request threw.
            if (monitor && !"com.torlelin.LaunchAgent".equals(bundle)) {
                try {
                    ImageStudioHelpers.sleep(1500);
                    ByteArrayOutputStream writer = dumpBridge("version", Collections.emptyMap());
                    if (writer != null) {
                        ImageStudioHelpers.sleep(1500);
                    }
                } catch (Exception ex) {
                    ImageStudioHelpers.sleep(2000);
                }
            }
        }
        if (!launchInstrumented) {
            ImageStudioHelpers.sleep(2000);
        }
        return launchInstrumented;
    }

    private void waitIfRemote() {
        if (getDeviceInfo().isRemote()) {
            ImageStudioHelpers.sleep(1000);
        }
    }

    @Override
    public final void setScreenRunMode(ScreenRunMode listener) {
        if ((IphoneInjector) agent != null) {
            ((IphoneInjector) agent).setScreenRate(listener);
        }
    }

    @Override
    public final void launchApplication(String PlatformDataObject) {
    }

    /**
     * With a known frontmost bundle, the app is closed through the injector only when the name is
     * empty or equal to it. For example, "com.b" while "com.a" is in front returns false and
     * closes nothing. With no frontmost bundle, on a physical device, a local device stops the app
     * by serial and a remote one asks the agent service, with a 120000 timeout. Any other case
     * returns false.
     */
    @Override
    public final boolean applicationClose(String PlatformDataObject) {
        try {
            reconnect();
            if (PlatformDataObject != null && PlatformDataObject.startsWith("cloud:")) {
                PlatformDataObject = getCloudBundleId(stripCloudPrefix(PlatformDataObject));
            }
            String bundle = null;
            try {
                bundle = getAppProperty(AppInfoEndpoint.BUNDLE_IDENTIFIER);
            } catch (Exception e) {
                _log.warn("Could not retrieve current frontmost application bundle id.");
            }

            if (bundle != null && PlatformDataObject != null) {
                boolean ok = (PlatformDataObject.isEmpty() || PlatformDataObject.equals(bundle));
                if (ok) {
                    ((IphoneInjector) agent).closeApplication();
                }
                return ok;
            } else if (bundle == null && PlatformDataObject != null && !deviceInfo.isEmulator()) {
                if (!deviceInfo.isRemote()) {
                    AppLauncher am = AppLauncher.getInstance(deviceInfo.getSerialNumber());
                    return am.stopApp(PlatformDataObject);
                } else {
                    IosDevicesService client = null;
                    try {
                        final String str = deviceInfo.getAgentAddress();
                        final int port = Integer.parseInt(str.split(":")[1]);
                        final String host = str.split(":")[0];
                        client = AgentManagementClientFactory.createIosService(host, port, 120000);
                        return client.killApplication(PlatformDataObject, deviceInfo.getSerialNumber());
                    } catch (Exception e) {
                        // A failure of the remote kill is only logged, and the method then returns
                        // false below.
                        _log.error("could not close application " + PlatformDataObject + " on " + deviceInfo.getSerialNumber() + " at " + deviceInfo.getAgentAddress(), e);
                    } finally {
                        if (client != null) {
                            AgentManagementClientFactory.closeClient(client);
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // The injector's socket IOException arrives undeclared (sneakyThrow); anything else
            // passes through unchanged.
            if (!(e instanceof IOException)) {
                throw e;
            }
            _log.error(e.getMessage(), e);
            return false;
        }
    }

    public final void onBrowserLost() {
    }

    /** Reconnects to the device. */
    @Override
    public void reboot() {
        // Because reconnect returns early while the injector is open, this only wakes the screen
        // in that case.
        reconnect();
    }

    public final String getDevicePrefix() {
        return "ios_app:";
    }

    @Override
    public final ScreenView getView() {
        // Null before isReady builds the dialog and after close.
        return screenDialog;
    }

    @Override
    public final String readProperty(String localname, String keyElementId) {
        // The key name is matched ignoring case. It returns an empty string with no injector, and
        // a fixed message when UI automation is absent.
        if ("uiautomation".equalsIgnoreCase(localname)) {
            if ((IphoneInjector) agent == null) {
                return "";
            }
            IphoneInjector injector = (IphoneInjector) agent;
            if (injector.hasUiAutomation()) {
                return injector.getUiAutomation().getProperty(keyElementId);
            }
            return "UIAutomation not available.";
        } else {
            // For text or index reads on an element whose identifier contains UIPickerView, the
            // picker is scrolled after the superclass value is read, using 2 percent of the screen
            // height.
            boolean isPickerValue = false;
            if ((localname.equals("text") || localname.equals("index"))) {
                if (((NativeWebElement) webElement).identifier != null) {
                    isPickerValue = ((NativeWebElement) webElement).identifier.contains("UIPickerView");
                }
            }
            //get the row value
            String value = super.readProperty(localname, keyElementId);
            Point loc = new Point(webElement.getLocation().getX(), webElement.getLocation().getY());
            Dimension size = new Dimension(webElement.getSize().getWidth(), webElement.getSize().getHeight());
            if (isPickerValue) {
                scrollPicker(value, new Rectangle(loc, size), 2);
            }
            return value;
        }
    }

    /**
     * Does nothing unless the value has at least three comma-separated parts, each of the form
     * "label:number". The third number, scaled for the current orientation, is added to the bounds
     * x to give the drag column. The first number selects the order of the two drags, and a
     * negative number throws.
     */
    public final void scrollPicker(String value, final Rectangle bounds, final int percent) {
        int x;
        int y1;
        int y2;
        int wheelIndex;
        Float rawRowHigh;
        IosDeviceModel iosModel;
        String[] rawValueParts = value.split(",");
        if (rawValueParts.length >= 3) {
            ImageStudioHelpers.sleep(500);
            rawRowHigh = Float.valueOf(rawValueParts[2].split(":")[1].trim());
            iosModel = getBridge().detectDeviceModel();
            x = (int) (bounds.getLocation().getX() + iosModel.getScaleX(getBridge().landscape) * rawRowHigh.intValue());
            y1 = (int) bounds.getLocation().getY() + (int) (bounds.getSize().getHeight() / 2);
            // With a bounds y of 400, a height of 200, a screen height of 1136 and percent 2, y1
            // is 500 and y2 is 500 minus 22, which is 478.
            y2 = y1 - (int) (getAgentScreenSize().getHeight() * (percent / 100.0));
            wheelIndex = Integer.parseInt(rawValueParts[0].split(":")[1].trim());
            // A wheel of 0 drags up and then back down, and a positive wheel drags down and then
            // back up. Each drag uses time 100, so it makes a single two-thirds move before the
            // end point.
            if (wheelIndex == 0) {
                drag(0, x, y1, x, y2, 100);
                drag(0, x, y2, x, y1, 100);
            } else if (wheelIndex > 0) {
                drag(0, x, y2, x, y1, 100);
                drag(0, x, y1, x, y2, 100);
            } else {
                throw new InternalException(null, "The Picker doesn't contain the index/text", InternalException.USER_INPUT_ERROR);
            }
        }
    }

    @Override
    public final String getAppVersion(String type) {
        // Only cpu, memory and battery are accepted, ignoring case. Instrumentation versions above
        // 330 use the superclass. Older ones request monitor data over the socket and return two
        // tab-separated values, whatever the type.
        if (!"cpu".equalsIgnoreCase(type) && !"memory".equalsIgnoreCase(type) && !"battery".equalsIgnoreCase(type)) {
            throw new RuntimeException("Unknown counter: " + type + ", (try cpu or memory)");
        }
        if (((IphoneInjector) agent).instrumentationVersion > 330) {
            return super.getAppVersion(type);
        } else {
            try {
                IphoneInjector il = ((IphoneInjector) agent);
                // A fresh semaphore with 0 permits means tryAcquire succeeds only after something
                // releases this one. A permit left from an earlier request is not counted. The
                // wait lasts up to 10 s.
                il.frameSemaphore = new Semaphore(0);
                il.sendCommand(ProtocolCommand.RequestMonitorData, null, true, il.getOut());
                Number data[] = null;
                if (il.frameSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    data = new Number[]{il.sizeValues[0], il.sizeValues[1]};
                }
                return data[0] + "\t" + data[1];
            } catch (Exception e) {
                throw new RuntimeException("Could not get monitor data", e);
            }
        }
    }

    @Override
    public final UIElement[] dumpElements(int searchLimit, int haystackIndex, boolean boundsOrArea, boolean indexValues, boolean groupOrType, boolean minimumOr, boolean isNative, String[] rawTypesValue) {
        // With groupOrType set and UI automation available, the dump is read directly. In that
        // case rawTypesValue acts as the container for the raw JSON.
        if (groupOrType && getBridge().hasUiAutomation()) {
            return readUiElements(indexValues, minimumOr, isNative, rawTypesValue);
        }
        try {
            if (!boundsOrArea) {
                return super.dumpElements(searchLimit, haystackIndex, boundsOrArea, indexValues, groupOrType, minimumOr, isNative, rawTypesValue);
            }
            int x, y;
            // The height in points is the injector's screenHight divided by the scale factor. In
            // landscape, the first two arguments are swapped, and the limit becomes that height
            // minus the old index.
            y = (int) (((IphoneInjector) agent).screenHight / getScaleFactor());
            if (((IphoneInjector) agent).landscape) {
                x = haystackIndex;
                haystackIndex = searchLimit;
                searchLimit = y - x;
            }
            UIElement[] result = super.dumpElements(searchLimit, haystackIndex, boundsOrArea, indexValues, groupOrType, minimumOr, isNative, rawTypesValue);
            if (((IphoneInjector) agent).landscape && result != null) {
                // Each frame is rotated back to portrait. With a height of 568, an origin of (100,
                // 50) and a size of 200x40, the origin becomes (50, 268) and the size 40x200.
                for (UIElement el : result) {
                    double newX = el.accessibilityFrame.origin.y;
                    double newY = ((IphoneInjector) agent).screenHight / getScaleFactor() - (el.accessibilityFrame.origin.x + el.accessibilityFrame.size.width);
                    el.accessibilityFrame.origin.y = newY;
                    el.accessibilityFrame.origin.x = newX;
                    double ch = el.accessibilityFrame.size.height;
                    double chi = el.accessibilityFrame.size.width;
                    el.accessibilityFrame.size.height = chi;
                    el.accessibilityFrame.size.width = ch;
                }
            }
            return result;
        } catch (RuntimeException ex) {
            // When the superclass throws and UI automation is available, the automation dump is
            // returned instead. Otherwise the original exception is rethrown.
            long start = System.currentTimeMillis();
            if (getBridge().hasUiAutomation()) {
                UIElement[] result = readUiElements(indexValues, minimumOr, isNative, rawTypesValue);
                _log.debug("Ui automation dump time: " + (System.currentTimeMillis() - start));
                return result;
            }
            throw ex;
        }
    }

    /**
     * Without the automator, this returns getFrame2(false). With it, UI automation is required.
     * The raw JSON goes into dump[0], and a failed read is logged and gives null. Elements become
     * children of an ignored root, the first element sets the activity, and the hidden, on-screen
     * and top-element flags are computed over the tree.
     */
    public final UiNode captureFrame(boolean useAutomator, boolean indexValues, boolean groupOrType, boolean minimumOr) {
        if (!useAutomator) {
            return getFrame2(false);
        }
        if (!getBridge().hasUiAutomation()) {
            throw new InternalException(null, "Non instrumented native is not supported", InternalException.USER_INPUT_ERROR);
        }
        UIElement[] uiElements = null;
        String[] dump = new String[1];
        try {
            // matchEnds is false, so the elements stay as the top-level array and are not
            // flattened.
            uiElements = readUiElements(false, indexValues, groupOrType, dump);
        } catch (Exception e) {
            _log.error("Exception caught", e);
        }
        if (uiElements != null) {
            Rectangle paintingRect = getScreenBounds();
            double layoutWidth = computeZoom(uiElements, paintingRect);
            RotatingScaleTransform newModel = new RotatingScaleTransform(layoutWidth, isLandscape(), getAgentScreenSize(), isIpad(), version);
            DeviceUiNode rootNode = new DeviceUiNode(null, newModel, dump[0]);
            rootNode.setIgnored(true);
            for (UIElement el : uiElements) {
                NativeElementNode node = new NativeElementNode(el, rootNode, newModel, dump[0]);
                rootNode.addChild(node);
                // readUiElements marks every element as automator, so the root ends up true
                // whenever there is at least one element, and markTopElements then receives false.
                rootNode.isAutomator = el.isAutomator;
            }
            if (uiElements.length > 0) {//determine the app activity name
                setActivityFromElement(rootNode, uiElements[0]);
            }
            launchAppOrFallback(rootNode.getActivity());
            NativeElementNode.propagateHidden(rootNode, false);
            NativeElementNode.updateOnScreen(rootNode, paintingRect);
            NativeElementNode.markTopElements(rootNode, !rootNode.isAutomator);
            return rootNode;
        }
        return null;
    }

    /**
     * Tries up to five times, with 1 s between failures, and the fifth failure throws. The first
     * successful read ends the loop. A null dump returns null. The JSON is parsed with Gson and
     * every element is marked as automator. With matchEnds set, the nested elements are flattened
     * into one array through collectElementIn.
     */
    private UIElement[] readUiElements(boolean matchEnds, boolean searchParents, boolean excludeNotFound, String[] dumpContainer) {
        long t = System.currentTimeMillis();
        String json = null;
        for (int i = 0; i < 5; i++) {
            try {
                // The dump counts as empty only when its trimmed text is "[]". Then the foreground
                // app, other than springboard and one other fixed bundle, is killed, relaunched
                // and dumped once more.
                if ((json = getBridge().getDump(searchParents, excludeNotFound)) != null && json.trim().equals("[]")) {
                    String appBundle = getBridge().getUiAutomation().getDeviceName();
                    if (appBundle != null && !"com.apple.springboard".equals(appBundle) && !"com.torlelin.Paltiel".equals(appBundle)) {
                        if (InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber()).killApp(appBundle)) {
                            boolean ret = launchApp(appBundle);
                            if (ret) {
                                json = getBridge().getDump(searchParents, excludeNotFound);
                            }
                        }
                    }
                }
                // The raw JSON is stored only when a non-empty container is passed.
                if (dumpContainer != null && dumpContainer.length > 0) {
                    dumpContainer[0] = json;
                }
                break;
            } catch (Exception ex) {
                _log.error("Cannot create dump: " + ex.getMessage() + " will retry");
                ImageStudioHelpers.sleep(1000);
                if (i == 4) {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            }
        }
        JsonParser parser = new JsonParser();
        _log.debug(json);
        if (json == null) {
            return null;
        }
        JsonReader reader = new JsonReader(new StringReader(json));
        Gson gson = new Gson();
        UIElement[] gsonObj = gson.fromJson(parser.parse(reader), UIElement[].class);
        markAutomator(gsonObj);
        if (!matchEnds) {
            return gsonObj;
        }
        _log.debug("gson object size: " + gsonObj.length);
        List<UIElement> target = new ArrayList<UIElement>();
        for (UIElement uiElement : gsonObj) {
            UIElement.collectElementIn(-1, -1, uiElement, target);
        }
        _log.debug("UI grap " + (System.currentTimeMillis() - t) + " element count = " + target.size());
        return (UIElement[]) target.toArray(new UIElement[]{});
    }

    /**
     * Recurses through subviews. A null array is ignored.
     */
    private void markAutomator(UIElement... elements) {
        if (elements == null) {
            return;
        }
        for (UIElement element : elements) {
            element.isAutomator = true;
            if (element.subviews != null) {
                for (UIElement sub : element.subviews) {
                    markAutomator(sub);
                }
            }
        }
    }

    @Override
    public final SocketDeviceBase getAgent() {
        return agent;
    }

    @Override
    public final String[] getDeviceLogLines(long messagesSince) {
        return null;
    }

    /**
     * When an injector exists and is either instrumented, in the foreground and without a Titan
     * connection, or non-instrumented and connected, the browser bundle is launched directly.
     * Otherwise, or if that throws, it is launched with the "task:" prefix. A failure of either
     * attempt is only logged.
     */
    @Override
    protected final void relaunchBrowser(boolean mode) {
        try {
            if (agent != null) {
                boolean hasBrowser = ((IphoneInjector) agent).instrumentationEnabled && !((IphoneInjector) agent).inBackground && !((IphoneInjector) agent).isTitanConnected();
                boolean hasBrowser2 = !((IphoneInjector) agent).instrumentationEnabled && ((IphoneInjector) agent).connected;
                if (hasBrowser || hasBrowser2) {
                    setMonitoring(browserBundle, false, mode);
                    return;
                }
            }
        } catch (Exception e) {
            _log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.", e);
        }
        //try to launch regular.
        try {
            setMonitoring("task:" + browserBundle, false, mode);
            return;
        } catch (Exception e) {
            _log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.", e);
        }
    }

    @Override
    public final void setRole(Role role) {
        // The role is always stored. The sync state and window title change only when a device
        // window exists.
        this.role = role;

        if (getDeviceWindow() != null) {
            syncState = MultiplierEvent.LEADER_SET;
            getDeviceWindow().setTitle(getStatusLabel());
        }
    }

    @Override
    public final ScreenImagePanel getAndroidScreen() {
        if (screenDialog == null) {
            return null;
        }
        return screenDialog.getScreenPanel();
    }

    /**
     * The first point is (checkBounds, duration), and the second is x above it. A pinchOrZoom of
     * true requires the point plus x to stay within the screen size. False requires the point
     * minus x to stay at or above zero. Both points are converted to device coordinates and
     * dragged for 1500. Any failure inside the try, including the mode check, returns false.
     */
    public final boolean pinch(boolean pinchOrZoom, int checkBounds, int duration, int x) {
        Point edge = new Point(checkBounds, duration);
        if (pinchOrZoom) {
            if (edge.x + x > getAgentScreenSize().getWidth() || edge.y + x > getAgentScreenSize().getHeight()) {
                throw new RuntimeException("the radios is out of the screen");
            }
        } else {
            if (edge.x - x < 0 || edge.y - x < 0) {
                throw new RuntimeException("the radios is out of the screen");
            }
        }
        // With the point (200, 300) and x equal to 50, the second point is (200, 250).
        Point second = new Point(checkBounds, duration - x);
        try {
            IphoneInjector il = ((IphoneInjector) agent);
            if (!il.uiAutomationMode) {
                throw new InternalException(null, "This operation supported only in non-instrumented mode", InternalException.DEVICE_INTERACTION);
            }
            IosDeviceModel model = il.detectDeviceModel();
            edge.x = model.toDeviceX(il.landscape, edge.x);
            edge.y = model.toDeviceY(il.landscape, edge.y);
            second.x = model.toDeviceX(il.landscape, second.x);
            second.y = model.toDeviceY(il.landscape, second.y);
            il.getUiAutomation().drag(pinchOrZoom, edge, second, 1500);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    public final boolean isSimulated() {
        return true;
    }

    @Override
    public final void shake() {
        // Needs UI automation mode. The original failure is kept only as text in the new message.
        try {
            IphoneInjector il = ((IphoneInjector) agent);
            if (!il.uiAutomationMode) {
                throw new InternalException(null, "This operation supported only in non-instrumented mode", InternalException.DEVICE_INTERACTION);
            }
            il.getUiAutomation().shake();
        } catch (Exception e) {
            throw new InternalException(null, "Failed to simulate Shake operation on the device:" + e.getMessage(), InternalException.INTERNAL_ERROR);
        }
    }

    private void resetMonitor() {
        if (watchdog != null) {
            watchdog.wakeScreen();
        }
    }

    @Override
    public final OperationResult scrollTableElement(String element, int x, int y, WebElement rawElement) {
        List<WebElement> list = findElements("class", "UITableView");
        int tableIndex = 0;
        for (WebElement el : list) {
            if (el.getLocation().equals(rawElement.getLocation()) && el.getSize().equals(rawElement.getSize())) {
                return scrollToRow("view:'UITableView'", tableIndex, y);
            }
            tableIndex++;
        }
        return new OperationResult("the element must have the property class \"UITableView\"", true);
    }

    public final void setMockLocation(MockLocation location) {
        throw new InternalException(null, "This option is not supported on this device", InternalException.OPERATION_FAILURE);
    }

    public final IphoneAgent getInjector() {
        return (IphoneInjector) agent;
    }

    @Override
    public final Object getControlObject() {
        // The cast means a control object that is not a DeviceBridge throws a ClassCastException.
        return (DeviceBridge) controlObject;
    }

    /**
     * A key event goes to the device through the injector.
     */
    @Override
    public final boolean sendKey(KeyEvent e) {
        // Does not call reconnect, so an injector must already exist.
        return ((IphoneInjector) agent).sendKey(e);
    }

}
