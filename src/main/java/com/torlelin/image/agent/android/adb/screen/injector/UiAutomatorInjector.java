/*
 * Drives an Android device through a UiAutomator-based automator object behind the
 * AutomatorInjector interface. Most operations first call init(), which lazily builds the
 * automator under automatorLock and then attaches the data monitor, registers the forward listener
 * and starts the screen monitor. close() undoes these steps and sets automator back to null, so
 * the next init() builds a new one. Battery monitoring runs either inside the automator or in a
 * standalone monitor from BatteryMonitorFactory, depending on the device's battery setting. A
 * keyboard socket client is opened on demand and dropped when sending fails.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.MockLocation;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidWebElement;
import com.torlelin.device.android.ImageInfo;
import com.torlelin.device.android.KeyboardSocketClient;
import com.torlelin.device.android.OldUiAutomatorDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenImageListener;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.UiAutomatorDevice;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.android.battery.BatteryMonitorRegistry;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.Orientation;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Ternary;

import java.awt.Dimension;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

class UiAutomatorInjector extends BaseAutomatorInjector implements AutomatorInjector {

    static final Logger _log = Logger.getLogger(UiAutomatorInjector.class);

    /**
     * Passed to every automator this injector builds. Its threshold also configures
     * screenListener.
     */
    private final StreamSettings hostConnection;
    private final HashMap<String, String> settings;
    /**
     * Opened lazily by setCustomKeyboard. It goes back to null after a failed send or on close, so
     * the next call reconnects.
     */
    private KeyboardSocketClient keyboardClient = null;
    private final ForwardListener screenConfig;
    protected DeviceMonitorInterface dataMonitor;

    private final PortForwarder portForwarder;
    private final StepReporter reporter;
    /**
     * Written by setBatteryReportInPercents and read by startBatteryMonitor as the
     * fixedPercentUnit argument for a standalone monitor.
     */
    private final AtomicBoolean batteryUiAutomatorFlag;
    private final ScreenListener screenListener;
    private final AndroidDevice device;
    private final ShellRunner shellRunner;
    /**
     * Null until init() succeeds and again after terminateAutomator. Methods that skip init() rely
     * on an earlier call having created it.
     */
    private OldUiAutomatorDevice automator = null;
    /**
     * Guards creation and teardown of automator. It is reentrant, so close() can take it again
     * from inside init() on the same thread.
     */
    private final Lock automatorLock = new ReentrantLock();
    /**
     * Set by init(Boolean, boolean) and read only when createAutomator builds a new automator.
     * Changing it has no effect until the automator is closed and rebuilt.
     */
    private boolean legacyMode;
    /**
     * Volatile, so the unlocked check in init() sees a value another thread wrote while holding
     * the lock.
     */
    private volatile boolean automatorReady = false;

    UiAutomatorInjector(DeviceInfoImpl deviceInfo,
                        PortForwarder portForwarder,
                        StreamSettings hostConnection,
                        HashMap<String, String> settings,
                        StepReporter reporter,
                        ForwardListener myScreenConfig,
                        DeviceMonitorInterface dataMonitor,
                        AndroidDevice device,
                        ShellRunner shellRunner) {
        this.hostConnection = hostConnection;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
        this.portForwarder = portForwarder;
        this.reporter = reporter;
        this.screenConfig = myScreenConfig;
        this.dataMonitor = dataMonitor;
        this.shellRunner = shellRunner;
        this.device = device;
        // The same listener instance is added and removed across start, stop and close, so the
        // remove calls match what was added.
        screenListener = new ScreenImageListener(deviceInfo.getSerialNumber(), hostConnection.getThreshold());
        batteryUiAutomatorFlag = new AtomicBoolean(false);
    }

    /**
     * Double-checked creation: the outer check skips the lock once an automator is fully
     * initialized, and the
     * inner check stops a second thread from building another one after waiting on the lock. A
     * failed attempt is torn down with close() and tried exactly once more. If that also fails,
     * the state is closed again and InternalException is thrown.
     */
    private void init() {
        if (!automatorReady) {
            try {
                // checked again under the lock
                automatorLock.lock();
                if (automator == null) {
                    try {
                        _log.info("try to init automator");

                        // The automator has to exist before the following three steps, since each
                        // of them uses it.
                        createAutomator();
                        startDataMonitor();
                        registerListener(screenConfig);
                        startScreenMonitor();
                    } catch (Exception e) {
                        _log.warn("initAutomator: Failed to init automator. Retrying..", e);
                        // close() also clears automator through terminateAutomator. The retry's
                        // createAutomator therefore builds a new object instead of reusing the
                        // half-initialized one.
                        close();

                        // one retry after cleaning up
                        try {
                            createAutomator();
                            startDataMonitor();
                            registerListener(screenConfig);
                            startScreenMonitor();
                        } catch (Exception e2) {
                            String errMsg = "Failed to init automator";
                            _log.error(errMsg, e2);
                            close();
                            throw new InternalException(e2, errMsg, "DEVICE_INTERACTION");
                        } // catch (Exception e2)
                    } //catch (Exception e)
                    // The flag turns true only after every setup step has finished.
                    // terminateAutomator clears it together with automator.
                    automatorReady = automator != null;
                    _log.info("initAutomator: automator = " + (automator != null));
                } //if (automator == null)
            } finally {
                automatorLock.unlock();
            }
        } //if (!automatorReady)
    } // init()

    @Override
    public synchronized void startScreenListening() {
        // The listener is added only while the screen is not running, so repeated calls do not
        // stack listeners.
        if (automator != null && !automator.isScreenRunning()) {
            automator.addScreenListener(screenListener);
        }
    }

    @Override
    public void disableWakeMonitor() {
        // The mirror of startScreenListening: the listener is removed only while the screen is
        // running.
        if (automator != null && automator.isScreenRunning()) {
            automator.removeScreenListener(screenListener);
        }
    }

    @Override
    public void setCustomKeyboard(String text) {
        if (keyboardClient == null) {
            try {
                // The forward is opened only once per client. The client connects to the address
                // that the forward returns.
                InetSocketAddress socket = this.portForwarder.openForward(-1, 7365, "keyboard");
                keyboardClient = new KeyboardSocketClient(socket, SocketFactory.getDefault());
            } catch (Exception e) {
                throw new InternalException(e, "Unable to forward to keyboard", "INTERNAL_ERROR");
            }
        } //if (keyboardClient == null)

        try {
            keyboardClient.sendText(text);
        } catch (InternalException e) {
            keyboardClient.close();
            keyboardClient = null;
            throw e;
        }
    }

    /**
     * Close errors are ignored so that close() can carry on with its remaining steps.
     */
    private void closeKeyboard() {
        if (keyboardClient != null) {
            try {
                keyboardClient.close();
            } catch (Exception ignored) {
            }
            keyboardClient = null;
        } //if (keyboardClient != null)
    }

    /**
     * Runs two reported steps: build the automator if none exists, then call its init(). A failure
     * is reported and then rethrown, so the caller can clean up and retry.
     */
    private void createAutomator() {
        try {
            reporter.startStep("\t \t3.5.1 Create Automator" + " - 1st try");
            if (automator == null) {
                // legacyMode true builds a UiAutomatorDevice and false builds an
                // OldUiAutomatorDevice. Both receive the same arguments.
                automator = this.legacyMode ? new UiAutomatorDevice(this.deviceInfo, this.portForwarder, this.shellRunner, this.reporter, this.settings, this.device, this.hostConnection) : new OldUiAutomatorDevice(this.deviceInfo, this.portForwarder, this.shellRunner, this.reporter, this.settings, this.device, this.hostConnection);
            } // if (automator == null)
            reporter.reportStep("\t \t3.5.1 Create Automator - 1st try", "Success");
            reporter.reportStep("Device Host Machine Connectivity", "Success");
        } catch (Exception e) {
            reporter.reportStepFailure("\t \t3.5.1 Create Automator - 1st try", "Failure", e);
            throw e;
        }

        try {
            reporter.startStep("\t \t3.5.2 Init Automator" + " - 1st try");
            automator.init();
            reporter.reportStep("\t \t3.5.2 Init Automator - 1st try", "Success");
            reporter.reportStep("Device Host Machine Connectivity", "Success");
        } catch (Exception e) {
            reporter.reportStepFailure("\t \t3.5.2 Init Automator - 1st try", "Failure", e);
            throw e;
        }
    } // createAutomator()

    @Override
    public void close() {
        _log.debug("UiAutomatorInjectorLocal.close() starts for #" + deviceInfo.getSerialNumber());
        try {
            if (automator != null) {
                automator.removeDeviceEventListener(screenConfig);
            }
        } catch (Exception ignored) {
        }

        try {
            if (automator != null) {
                automator.removeScreenListener(screenListener);
            }
        } catch (Exception ignored) {
        }

        stopScreenMonitor();

        stopDataMonitor();
        terminateAutomator();
        closeKeyboard();
        _log.debug("UiAutomatorInjectorLocal.close() ends for #" + deviceInfo.getSerialNumber());
    } // close()

    /**
     * Errors from terminate() are ignored. Both fields are still reset under the lock, so the next
     * init() passes both of its checks and rebuilds.
     */
    private void terminateAutomator() {
        if (automator != null) {
            try {
                automatorLock.lock();
                try {
                    _log.debug("Close UiAutomator of #" + deviceInfo.getSerialNumber());
                    automator.terminate();
                } catch (Exception ignored) {
                }
                automatorReady = false;
                automator = null;
            } finally {
                automatorLock.unlock();
            }
        } //if (automator != null)
    } // terminateAutomator()

    @Override
    public boolean registerListener(ForwardListener listener) {
        // No null check here. init() calls this only after the automator has been created.
        return automator.addDeviceEventListener(listener);
    }

    @Override
    public void unregisterListener(ForwardListener listener) {
        if (automator != null) {
            automator.removeDeviceEventListener(listener);
        }
    }

    @Override
    public Orientation getScreenInfo() {
        // Returns null when no automator exists yet, without starting one.
        return (automator == null) ? null : toOrientation(automator.getOrientation());
    }

    @Override
    public Ternary getAvailability() {
        // Returns DONT_CARE when there is no automator instead of creating one.
        return (automator == null) ? Ternary.DONT_CARE : automator.getScreenLockState();
    }

    @Override
    public void onScreenRunMode(ScreenRunMode mode) {
        automator.setScreenRunMode(mode);
    }

    @Override
    public String getCurrentAppPackage() {
        return automator.getCurrentApp();
    }

    @Override
    public String getCurrentAppActivity() {
        return automator.getCurrentActivity();
    }

    @Override
    public boolean isAppRestricted(String activity) {
        // This is a case-insensitive prefix match. Example: a restrict activity of "com.app.Main"
        // with activity "COM.APP" gives true, and a null restrict activity gives false.
        String restrictActivity = automator.getRestrictActivity();
        return restrictActivity != null && restrictActivity.toLowerCase().startsWith(activity.toLowerCase());
    }

    @Override
    public void init(Boolean internalDevice, boolean isLegacyMode) {
        legacyMode = isLegacyMode;
        init();
    }

    @Override
    public ImageInfo getImage(long timeout) {
        return automator.getImage(timeout);
    }

    @Override
    public boolean changeOrientation(String packageName) {
        init();
        return automator.setOrientation(packageName);
    }

    @Override
    public void swipe(int x1, int y1, int x2, int y2, int duration, long shiftXY, boolean singleTouch, Dimension screenSize) {
        try {
            // Any exception, including an init() failure, is only logged, so the swipe fails
            // silently.
            init();
            automator.swipeAlongPath(duration, x1, y1, x2, y2, shiftXY, singleTouch, screenSize);
        } catch (Exception e) {
            _log.error("Error in swipe", e);
        }
    }

    @Override
    public void sendText(String text, int x, boolean singleTouch) {
        init();
        automator.sendKeys(text, x, singleTouch);
    }

    @Override
    public void injectText(String provider) {
        init();
        automator.injectText(provider);
    }

    @Override
    public String getForegroundPackage() {
        init();
        return automator.getForegroundPackage();
    }

    @Override
    public boolean press(int x, int y, boolean singleTouch) {
        try {
            // Init failures are caught here too, so press reports false instead of throwing.
            init();
            return automator.sendTouchDown(x, y, singleTouch);
        } catch (Exception e) {
            _log.error("Failed to touch down", e);
            return false;
        }
    }

    @Override
    public void setOrientationLock(int keyCode) {
        init();
        automator.setWindowSize(keyCode);
    }

    @Override
    public void setQuality(int quality) {
        init();
        automator.setQuality(quality);
    }

    @Override
    public void setRefreshRate(int level) {
        init();
        automator.setScreenDeltaDelay(level);
    }

    @Override
    public boolean release(int x, int y, boolean singleTouch) {
        // Unlike press, init() runs outside the try, so an init failure propagates while touch-up
        // errors return false.
        init();
        try {
            return automator.sendTouchUp(x, y, singleTouch);
        } catch (Exception e) {
            _log.error("Failed to touch up", e);
            return false;
        }
    }

    @Override
    public void touchMove(int x, int y) {
        init();
        if (automator != null) {
            automator.touchMove(x, y);
        }
    }

    @Override
    public String getDeviceTime() {
        init();
        if (automator != null) {
            return automator.getDeviceTime();
        } else {
            return null;
        }
    }

    @Override
    public AndroidWebElement findByProperty(String action, String attribute, int x) {
        // Does not call init(). The element is built around the current automator and its bounds
        // are fetched at once.
        AndroidWebElement element = new AndroidWebElement(this.automator, action, attribute, x);
        element.fetchBounds();
        return element;
    }

    @Override
    public void pinch(boolean isZoomIn, boolean isPressed, int width, int height, int y) {
        init();
        automator.performPinch(isZoomIn, isPressed, width, height, y);
    }

    @Override
    public void setFlickSwipe(boolean setEnabled) {
        init();
        automator.setSimpleSwipe(setEnabled);
    }

    @Override
    public void flickSwipe(int speedZoomFactor, int x, int x2, int timeBetweenTapsMs, int y2) {
        init();
        automator.swipe(speedZoomFactor, x, x2, timeBetweenTapsMs, y2);
    }

    @Override
    public void startBatteryMonitor(boolean on) {
        init();
        // If the battery setting selects UiAutomator (or is unset), the automator does the
        // monitoring. Otherwise a standalone monitor is created with the percent flag from
        // setBatteryReportInPercents().
        if (usesUiAutomatorBattery()) {
            // The automator is told which method the device setting names before it starts
            // monitoring.
            automator.setBatteryMethod(BatteryMonitorFactory.getInstance().getBatteryMonitorMethod(device.getSerialNumber()));
            automator.startBatteryMonitor(on);
        } else {
            // The monitor is created or reused through the registry. The percent flag comes from
            // the last setBatteryReportInPercents call, which defaults to false.
            BatteryMonitorFactory.getInstance().createBatteryMonitor(device, batteryUiAutomatorFlag.get()).startBatteryMonitor();
        }
    }

    @Override
    public void stopBatteryMonitor() {
        init();
        // The setting is read again here. If it changed after start, stop takes the other path.
        if (usesUiAutomatorBattery()) {
            automator.stopBatteryMonitor();
        } else {
            // Looks up the monitor that getOrCreateMonitor registered for this device.
            BatteryMonitorRegistry.getMonitorFor(device).stopBatteryMonitor();
        }
    }

    private boolean usesUiAutomatorBattery() {
        // Reads the device setting on every call instead of caching the choice.
        return BatteryMonitorFactory.getInstance().usesUiAutomator(device.getSerialNumber());
    }

    @Override
    public String dumpWindowHierarchy() {
        init();
        return automator.dumpWindowHierarchy();
    }

    @Override
    public void closeRecentApps() {
        automator.closeRecentApps();
    }

    @Override
    public String dumpAllWindowsHierarchy() {
        init();
        return automator.dumpAllWindowsHierarchy();
    }

    @Override
    public void setBlockInstructions(BlockInstractions instractions) {
        init();
        automator.setAppBlock(instractions);
    }

    @Override
    public Dimension getDisplaySize() {
        init();
        return automator.getDisplaySize();
    }

    @Override
    public Boolean isFingerprintHardwareAvailable() {
        init();
        return automator.hasFingerprintHardware();
    }

    @Override
    public UiObject[] findByUiAutomator(String attributeName, boolean attributeValue) {
        return automator.findUiObjects(attributeName, attributeValue);
    }

    @Override
    public void touchUp(int x, int y) {
        init();
        automator.touchUp(x, y);
    }

    @Override
    public void touchDown(int x, int y) {
        init();
        automator.touchDown(x, y);
    }

    @Override
    public void click(int duration, int x) {
        init();
        automator.click(duration, x);
    }

    @Override
    public void clearLocation() {
        init();
        automator.clearLocation();
    }

    @Override
    public MockLocation getMockLocation() {
        init();
        return automator.getMockLocation();
    }

    @Override
    public boolean hasLocation() {
        init();
        return automator.hasLocation();
    }

    @Override
    public void applyLocation() {
        init();
        automator.applyLocation();
    }

    @Override
    public void setLocation(MockLocation location) {
        init();
        automator.setLocation(location);
    }

    @Override
    public void doubleClick(int x, int eventCode, long duration) {
        init();
        automator.doubleClick(x, eventCode, duration);
    }

    @Override
    public void longClick(int startX, int startY, int shiftXY) {
        init();
        automator.longClick(startX, startY, shiftXY);
    }

    @Override
    public OperationResult sendTextToElement(ViewNode node, String... attrArr) {
        init();
        // The class and bounds come from the node and the text from attrArr[0], so at least one
        // attribute is required.
        return automator.sendTextOperation(node.getPropertyValue("class"), node.getBounds().x, node.getBounds().y, node.getBounds().width, node.getBounds().height, attrArr[0]);
    }

    @Override
    public OperationResult swipeText(ViewNode node, String... attrArr) {
        init();
        return automator.swipeTextOperation(node.getPropertyValue("class"), node.getBounds().x, node.getBounds().y, node.getBounds().width, node.getBounds().height, attrArr[0]);
    }

    @Override
    public OperationResult setWheelValue(ViewNode node, String... attrArr) {
        init();
        // Needs at least two attributes. Bounds are passed as the node's "bounds" property string.
        return automator.setWheelValue(node.getPropertyValue("class"), attrArr[0], attrArr[1], node.getPropertyValue("bounds"));
    }

    @Override
    public OperationResult swipeWheelBySteps(ViewNode node, String... attrArr) {
        init();
        // Needs at least three attributes, which are passed in order before the bounds string.
        return automator.swipeWheelBySteps(node.getPropertyValue("class"), attrArr[0], attrArr[1], attrArr[2], node.getPropertyValue("bounds"));
    }

    @Override
    public void unlockDevice() {
        init();
        automator.unlockDevice();
    }

    @Override
    public void setConnection(String packageName, boolean nonStrict) {
        init();
        automator.setConnection(packageName, nonStrict);
    }

    @Override
    public boolean getConnectionStatus(String packageName) {
        init();
        return automator.getConnection(packageName);
    }

    @Override
    public boolean skipChromeFirstRunActivity() {
        return automator.supportsLockScreen();
    }

    private void startDataMonitor() {
        _log.debug(this.getClass().getSimpleName() + " setAndStartDataMonitor");
        // Called only from init(), after the automator has been created.
        automator.addDataMonitor(dataMonitor);
    }

    @Override
    public void lockScreenDisplay(boolean isLock) {
        // only a lock request starts the automator
        if (isLock) {
            init();
        }
        // An unlock request made while no automator exists is skipped.
        if (automator != null) {
            automator.setLockScreenDisplay(isLock);
        }
    }

    @Override
    public void setBatteryReportInPercents(String methodType) {
        // Only read when startBatteryMonitor() creates a standalone monitor. For STA_CHECKOUT it picks
        // the PERCENT drain unit over MAH.
        batteryUiAutomatorFlag.set(isTrue(methodType));
    }

    @Override
    public Double getFullBatteryCapacity() {
        // Null means the automator handles the battery, so no standalone capacity is available.
        if (usesUiAutomatorBattery()) {
            return null;
        }

        try {
            return BatteryMonitorRegistry.getMonitorFor(device).getFullBatteryCapacity();
        } catch (Exception e) {
            _log.error("Failed to get the full battery capacity of device# " + deviceInfo.getSerialNumber(), e);
            return null;
        }
    }

    private void stopDataMonitor() {
        try {
            _log.debug(this.getClass().getSimpleName() + " stopDataMonitor");
            // When automator is null this throws. The exception is caught, so close() only logs a
            // warning and goes on.
            automator.removeDataMonitor(dataMonitor);
        } catch (Exception e) {
            _log.warn("Failed to stop data monitor");
        }
    }
}
