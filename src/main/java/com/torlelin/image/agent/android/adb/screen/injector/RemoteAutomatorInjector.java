/*
 * Drives UiAutomator on a device attached to a cloud agent. Commands are calls on an
 * AndroidDevicesService built from the agent host string, while a RemoteAutomatorListener supplies
 * orientation, current app and image updates. init must run before use: it creates the automator
 * on the agent, starts the screen monitor, then initializes the listener and registers the forward
 * callback. Touch down, move and up are posted to a thread pool so callers do not wait on the
 * agent; other calls block. Many features check the agent version read at construction and then
 * throw, return a default or do nothing.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.StepReporter;
import com.torlelin.device.MockLocation;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.ImageInfo;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.AndroidWebElement;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.Orientation;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ForwardListener;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Ternary;
import com.torlelin.utils.Waiter;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class RemoteAutomatorInjector extends BaseAutomatorInjector implements AutomatorInjector {
    private static Logger _log = Logger.getLogger(RemoteAutomatorInjector.class);

    private final AndroidDevicesService service;
    /**
     * Source of orientation, current package and activity, and polled images; screen listening is
     * toggled through it.
     */
    private final RemoteAutomatorListener client;
    private final StepReporter reporter;
    /**
     * Read once at construction and compared against 11.4, 11.5 and 11.7 to gate features.
     */
    private final double agentVersion;
    private final String host;
    private final int port;
    private final boolean secure;
    private final ForwardListener callback;

    /**
     * A cached pool runs each submitted touch on an idle or new thread, so touch calls sent to the
     * agent are not serialized by this class.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    /**
     * Cached per orientation after the first metrics fetch and never cleared by this class.
     */
    private Dimension landscapeSize;
    private Dimension portraitSize;

    RemoteAutomatorInjector(DeviceInfoImpl deviceInfo, StepReporter reporter, ForwardListener listener) {
        this.deviceInfo = deviceInfo;
        // The split host string must give at least three parts: host, a numeric port (otherwise
        // parseInt throws) and a third value passed to both the service and the listener.
        String[] split = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
        host = split[0];
        port = Integer.parseInt(split[1]);
        secure = deviceInfo.isSecured();
        this.reporter = reporter;
        this.service = AgentManagementClientFactory.createAndroidService(host, port, split[2], 5 * 1000 * 60, secure);
        this.client = new RemoteAutomatorListener(host, port, split[2], secure, deviceInfo.getSerialNumber(), reporter);
        this.callback = listener;
        this.agentVersion = RemoteAgentManager.getAgentVersionNumber(RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost()));
    }

    /********************************* AUTOMATOR INJECTOR IMPLEMENTATION********************************/

    @Override
    public void init(Boolean firstRun, boolean fastInit) {
        // step holds the name of the step in progress so failStep reports the one that threw; on
        // failure close tears everything down and a DEVICE_INTERACTION InternalException is
        // raised.
        String step = null;
        try {
            // Init UiAutomator on remote agent
            step = "1. Create uiautomator on agent";
            reporter.startStep(step);
            service.uiautomatorInit(deviceInfo.getSerialNumber());
            reporter.endStep(step, "Success");

            // Init UiAutomator wake monitor
            step = "2, Init uiautomator wake monitor";
            reporter.startStep(step);
            startScreenMonitor();
            reporter.endStep(step, "Success");
        } catch (Exception e) {
            reporter.failStep(step, "Failure", e);
            String message = "Failed to init remote automator";
            close();
            throw new InternalException(e, message, "DEVICE_INTERACTION");
        }

        // Runs only after both agent steps succeeded; exceptions from here on are not wrapped.
        client.init(firstRun);

        registerListener(callback);
    }

    @Override
    public void startScreenListening() {
        client.setScreenListeningEnabled(true);
    }

    @Override
    public boolean registerListener(ForwardListener listener) {
        return client.addListener(listener);
    }

    @Override
    public void unregisterListener(ForwardListener listener) {
        client.removeListener(listener);
    }

    /**
     * The listener's current orientation is mapped through toOrientation; getDisplaySize treats a
     * null result as no update received yet.
     */
    @Override
    public Orientation getScreenInfo() {
        return toOrientation(client.getCurrentOrientation().get());
    }

    /**
     * The screen monitor is stopped outside the try; if client.close throws, the agent-side
     * uiautomatorClose is skipped and the error is only logged.
     */
    @Override
    public void close() {
        stopScreenMonitor();

        try {
            client.close();
            service.uiautomatorClose(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.error("Failed to close remote automator", e);
        }
    }

    /**
     * Failures are logged and not rethrown, so callers cannot tell whether the swipe happened.
     */
    @Override
    public void swipe(int startX, int startY, int endX, int endY, int steps, long lifeTime, boolean usingJMonkey, Dimension size) {
        try {
            service.uiautomatorSwipe(deviceInfo.getSerialNumber(), startX, startY, endX, endY, steps, lifeTime, usingJMonkey, size);
        } catch (Exception e) {
            _log.error("Failed to execute swipe ", e);
        }
    }

    @Override
    public void sendText(String text, int timeout, boolean injectOnly) {
        service.uiautomatorSendText(deviceInfo.getSerialNumber(), text, timeout, injectOnly);
    }

    @Override
    public void injectText(String text) {
        service.uiautomatorInjectText(deviceInfo.getSerialNumber(), text);
    }

    @Override
    public String getForegroundPackage() {
        return service.uiautomatorGetForegroundPackage(deviceInfo.getSerialNumber());
    }

    @Override
    public void setOrientationLock(int automatorCode) {
        throw new InternalException(null, "Command not supported", "OPERATION_FAILURE");
    }

    @Override
    public void setQuality(int quality) {
        service.uiautomatorSetQuality(deviceInfo.getSerialNumber(), quality);
    }

    @Override
    public void setRefreshRate(int frameEveryNLoops) {
        service.uiautomatorSetRefresh(deviceInfo.getSerialNumber(), frameEveryNLoops);
    }

    /**
     * Returns true as soon as the touch-down has been submitted; the result on the agent is never
     * seen here.
     */
    @Override
    public boolean press(int posX, int posY, boolean injectOnly) {
        touchDown(posX, posY);
        return true;
    }

    @Override
    public boolean release(int posX, int posY, boolean injectOnly) {
        touchUp(posX, posY);
        return true;
    }

    @Override
    public void touchMove(int posX, int posY) {
        executor.execute(() -> {
            try {
                service.uiautomatorTouchMove(deviceInfo.getSerialNumber(), posX, posY);
            } catch (Exception e) {
                _log.warn("Failed to touch move on device " + deviceInfo.getSerialNumber(), e);
            }
        });
    }

    @Override
    public String getDeviceTime() {
        return service.uiautomatorGetDeviceTime(deviceInfo.getSerialNumber());
    }

    @Override
    public AndroidWebElement findByProperty(String locatorType, String locatorValue, int choseNumber) {
        throw new InternalException(null, "Command not supported", "OPERATION_FAILURE");
    }

    @Override
    public void pinch(boolean isClockwise, boolean isMove, int distance, int angle, int speed) {
        service.uiautomatorPinch(deviceInfo.getSerialNumber(), isClockwise, isMove, distance, angle, speed);
    }

    @Override
    public void setFlickSwipe(boolean flickSwipeMode) {
        service.uiautomatorSetFlickSwipe(deviceInfo.getSerialNumber(), flickSwipeMode);
    }

    @Override
    public void flickSwipe(int startX, int startY, int endX, int endY, int time) {
        service.uiautomatorFlickSwipe(deviceInfo.getSerialNumber(), startX, startY, endX, endY, time);
    }

    @Override
    public void closeRecentApps() {
        service.uiautomatorCloseRecentApps(deviceInfo.getSerialNumber());
    }

    @Override
    public void startBatteryMonitor(boolean startScreenOnBattery) {
        service.uiautomatorStartBatteryMonitor(deviceInfo.getSerialNumber(), startScreenOnBattery);
    }

    @Override
    public void stopBatteryMonitor() {
        service.uiautomatorStopBatteryMonitor(deviceInfo.getSerialNumber());
    }

    @Override
    public String dumpWindowHierarchy() {
        return service.uiautomatorDumpWindowHierarchy(deviceInfo.getSerialNumber());
    }

    /**
     * Only a string equal to the landscape key name sends true; any other value, including null,
     * requests the other orientation. An agent failure returns false.
     */
    @Override
    public boolean changeOrientation(String orientation) {
        try {
            service.uiautomatorChangeOrientation(deviceInfo.getSerialNumber(), Orientation.LANDSCAPE.getKeyName().equals(orientation));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Ternary getAvailability() {
        throw new InternalException(null, "Method isConventionalOrientation() is not expected to be called remotely", "INTERNAL_ERROR");
    }

    @Override
    public void doubleClick(int posX, int posY, long lifeTime) {
        service.uiautomatorDoubleClick(deviceInfo.getSerialNumber(), posX, posY, lifeTime);
    }

    @Override
    public void click(int posX, int posY) {
        service.uiautomatorClick(deviceInfo.getSerialNumber(), posX, posY);
    }

    @Override
    public void longClick(int posX, int posY, int time) {
        service.uiautomatorLongClick(deviceInfo.getSerialNumber(), posX, posY, time);
    }

    /**
     * The call is submitted to the pool, then the caller sleeps 25 ms before it can submit the
     * following move or up.
     */
    @Override
    public void touchDown(int posX, int posY) {
        executor.execute(() -> {
            try {
                service.uiautomatorTouchDown(deviceInfo.getSerialNumber(), posX, posY);
            } catch (Exception e) {
                _log.warn("Failed to touch down on device " + deviceInfo.getSerialNumber(), e);
            }
        });

        Waiter.sleep(25L);
    }

    /**
     * Agents below 11.5 are rejected before any request is sent.
     */
    @Override
    public UiObject[] findByUiAutomator(String uiAutomatorSelector, boolean onlyFailed) {
        if (agentVersion < 11.5) {
            throw new InternalException(null, "findByUiAutomator is not supported for remote devices. Cloud agent version is too old.", "OPERATION_FAILURE");
        }

        return service.findByUiAutomator(deviceInfo.getSerialNumber(), uiAutomatorSelector, onlyFailed);
    }

    @Override
    public void touchUp(int posX, int posY) {
        executor.execute(() -> {
            try {
                service.uiautomatorTouchUp(deviceInfo.getSerialNumber(), posX, posY);
            } catch (Exception e) {
                _log.warn("Failed to touch up on device " + deviceInfo.getSerialNumber(), e);
            }
        });
    }

    /**
     * Sends the element's class and its bounds as x, y, width and height, plus only xmlParams[0];
     * an empty array throws before the call.
     */
    @Override
    public OperationResult sendTextToElement(ViewNode element, String[] xmlParams) {
        return service.uiautomatorSendText(deviceInfo.getSerialNumber(), element.getPropertyValue("class"),
                element.getBounds().x, element.getBounds().y, element.getBounds().width, element.getBounds().height, xmlParams[0]);
    }

    @Override
    public OperationResult swipeText(ViewNode element, String[] xmlParams) {
        return service.uiautomatorSwipeText(deviceInfo.getSerialNumber(), element.getPropertyValue("class"),
                element.getBounds().x, element.getBounds().y, element.getBounds().width, element.getBounds().height, xmlParams[0]);
    }

    /**
     * Needs agent 11.4 or later and at least two parts; the bounds go as the element's raw bounds
     * property string.
     */
    @Override
    public OperationResult setWheelValue(ViewNode element, String[] parts) {
        if (agentVersion < 11.4) {
            throw new InternalException(null, "setWheelValue() is not supported for remote devices. Cloud agent version is too old.", "OPERATION_FAILURE");
        }

        return service.uiautomatorSetWheelValue(deviceInfo.getSerialNumber(), element.getPropertyValue("class"),
                parts[0], parts[1], element.getPropertyValue("bounds"));
    }

    /**
     * Needs agent 11.4 or later and at least three params.
     */
    @Override
    public OperationResult swipeWheelBySteps(ViewNode element, String... params) {
        if (agentVersion < 11.4) {
            throw new InternalException(null, "swipeWheelBySteps() is not supported for remote devices. Cloud agent version is too old.", "OPERATION_FAILURE");
        }

        return service.uiautomatorSwipeWheelBySteps(deviceInfo.getSerialNumber(), element.getPropertyValue("class"),
                params[0], params[1], params[2], element.getPropertyValue("bounds"));
    }

    @Override
    public void setCustomKeyboard(String keyboard) {
        throw new InternalException(null, "Custom Keyboard is not supported for cloud devices", "USER_INPUT_ERROR");
    }

    /**
     * Unlike the other version checks here, this one throws UnsupportedOperationException rather
     * than InternalException.
     */
    @Override
    public String dumpAllWindowsHierarchy() {
        if (agentVersion < 11.4) {
            throw new UnsupportedOperationException("dumpAllWindowsHierarchy");
        }

        return service.uiautomatorDumpAllWindowsHierarchy(deviceInfo.getSerialNumber());
    }

    @Override
    public void unlockDevice() {
        service.uiautomatorUnlockDevice(deviceInfo.getSerialNumber());
    }

    @Override
    public String getCurrentAppPackage() {
        return client.getCurrentAppPackage();
    }

    @Override
    public String getCurrentAppActivity() {
        return client.getCurrentAppActivity();
    }

    @Override
    public boolean isAppRestricted(String appPackage) {
        return service.isAppRestricted(deviceInfo.getSerialNumber(), appPackage);
    }

    @Override
    public void onScreenRunMode(ScreenRunMode screenMode) {
        service.setScreenMode(deviceInfo.getSerialNumber(), screenMode);
    }

    /**
     * Only img is filled; the other ImageInfo fields keep their defaults.
     */
    @Override
    public ImageInfo getImage(long imageId) {
        ImageInfo info = new ImageInfo();
        info.img = client.pollImage(imageId);
        return info;
    }

    @Override
    public void setBlockInstructions(BlockInstractions blockInstractions) {

    }


    /**
     * With no orientation yet, metrics are fetched on every call and filed by shape: 1920x1080
     * goes to landscapeSize, while 1080x1920 or a square goes to portraitSize. Once orientation is
     * known, each orientation's size is fetched once and reused.
     */
    @Override
    public Dimension getDisplaySize() {
        Orientation screenInfo = getScreenInfo();
        if (screenInfo == null) {
            _log.warn("Did not recieve an update about current orientation yet for " + deviceInfo.getSerialNumber());
            String displayMetricsString = service.uiautomatorGetDisplayMetrics(deviceInfo.getSerialNumber());
            Dimension dimension = new Gson().fromJson(displayMetricsString, Dimension.class);
            if (dimension.getWidth() > dimension.getHeight()) {
                return landscapeSize = dimension;
            }

            return portraitSize = dimension;
        }

        if (screenInfo.isLandscape()) {
            if (landscapeSize == null) {
                String displayMetricsString = service.uiautomatorGetDisplayMetrics(deviceInfo.getSerialNumber());
                landscapeSize = new Gson().fromJson(displayMetricsString, Dimension.class);
            }

            return landscapeSize;
        }

        if (portraitSize == null) {
            String displayMetricsString = service.uiautomatorGetDisplayMetrics(deviceInfo.getSerialNumber());
            portraitSize = new Gson().fromJson(displayMetricsString, Dimension.class);
        }

        return portraitSize;
    }

    @Override
    public Boolean isFingerprintHardwareAvailable() {
        return service.uiautomatorIsFingerprintHardwareAvailable(deviceInfo.getSerialNumber());
    }

    @Override
    public void clearLocation() {
        service.uiautomatorClearLocation(deviceInfo.getSerialNumber());
    }

    @Override
    public MockLocation getMockLocation() {
        if (agentVersion < 11.4) {
            throw new InternalException(null, "getLocation() is not supported for remote devices. Cloud agent version is too old.", "OPERATION_FAILURE");
        }

        return service.uiautomatorGetLocation(deviceInfo.getSerialNumber());
    }

    @Override
    public boolean hasLocation() {
        // Decided only from getVersionNumber(): 4.4 or more means true, with no call to the agent.
        return deviceInfo.getVersionNumber() >= 4.4;
    }

    @Override
    public void applyLocation() {
        service.uiautomatorEnableMockLocation(deviceInfo.getSerialNumber());
    }

    @Override
    public void setLocation(MockLocation mockLocation) {
        service.uiautomatorSetLocation(deviceInfo.getSerialNumber(), mockLocation);
    }

    @Override
    public void setConnection(String name, boolean enable) {
        service.uiautomatorSetConnection(deviceInfo.getSerialNumber(), name, enable);
    }

    @Override
    public boolean getConnectionStatus(String name) {
        if (agentVersion < 11.5) {
            throw new InternalException(null, "getConnectionStatus() is not supported for remote devices. Cloud agent version "
                    + agentVersion + " is too old.", "OPERATION_FAILURE");
        }

        return service.uiautomatorGetConnectionStatus(deviceInfo.getSerialNumber(), name);
    }

    @Override
    public boolean skipChromeFirstRunActivity() {
        // Returns false without contacting the agent for agents below 11.4 or when
        // getVersionNumber() is below 5.0.
        if (agentVersion < 11.4 || deviceInfo.getVersionNumber() < 5.0) {
            return false;
        }

        return service.uiautomatorSkipChromeFirstRunActivity(deviceInfo.getSerialNumber());
    }

    @Override
    public void disableWakeMonitor() {
        client.setScreenListeningEnabled(false);
    }

    /**
     * Does nothing for agents below 11.5 or devices below 5.0, logging a warning only in the agent
     * case; DeviceInjector calls it with true after init and false on close.
     */
    @Override
    public void lockScreenDisplay(boolean lock) {
        if (agentVersion < 11.5 || deviceInfo.getVersionNumber() < 5.0) {
            if (agentVersion < 11.5) {
                _log.warn("Unable to keep screen on, agent version is too old. Minimum supported version is 11.5.");
            }

            return;
        }

        service.uiautomatorLockScreenDisplay(deviceInfo.getSerialNumber(), lock);
    }

    /**
     * Below agent 11.7 the setting is silently ignored.
     */
    @Override
    public void setBatteryReportInPercents(String param) {
        if (agentVersion >= 11.7) {
            boolean inPercents = isTrue(param);
            service.setBatteryReportInPercents(deviceInfo.getSerialNumber(), inPercents);
        }
    }


    /**
     * Null signals an agent below 11.7, with no request sent.
     */
    @Override
    public Double getFullBatteryCapacity() {
        if (agentVersion >= 11.7) {
            return service.getFullBatteryCapacity(deviceInfo.getSerialNumber());
        }

        return null;

    }
}
