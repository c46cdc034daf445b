/*
 * Adapts an iOS simulator to the device interface by sending app install, list, uninstall,
 * terminate, shutdown and test-runner stop requests to the shared simulator control, always
 * passing the stored simulator record. reboot() creates and initializes a simulator injector,
 * registers automation with the UI port registry when one exists, stores the injector as the
 * agent, and then sets status from boot state. waitForBoot() runs the full restart in order: mark
 * the device Offline, close the automation connections, shut the simulator down, then call
 * reboot() to initialize again. A static click interval, read from configuration, spaces out
 * clicks for every simulator device. The remaining touch, audio, log and counter operations throw
 * UnsupportedOperationException.
 */
package com.torlelin.device.ios;

import com.torlelin.device.AppInfo;
import com.torlelin.device.StepReporter;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.IosSimulatorFactory;
import com.torlelin.device.DeviceNameFormatter;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceTag;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.AppiphoneBridge;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.appiphone.simulator.SimulatorInjector;
import com.torlelin.imagestudio.application.AppLocator;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.SimulatorDevice;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.Waiter;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Device backed by an iOS simulator. Its status follows whether the simulator is booted. Most
 * physical-device operations throw UnsupportedOperationException.
 */
public class IosSimulatorDevice extends IosAppDevice {

    /**
     * Static, so every simulator device writes to the same logger; it is also used by the static
     * loadClickInterval.
     */
    protected static Logger _log = Logger.getLogger(IosSimulatorDevice.class);

    /**
     * Either the record from a simulator listing or a placeholder built from stored info, and
     * never reassigned. Every control call passes this object, so its serial number decides which
     * simulator is acted on.
     */
    private final SimulatorDevice simulator;

    /**
     * Built from a listed simulator. It is marked remote with connection type "usb", its
     * properties come from the simulator's device type, and its version is taken from the
     * simulator.
     */
    public IosSimulatorDevice(SimulatorDevice simulator) {
        // The DeviceInfoImpl is built inline because super must come first. Its properties are
        // derived from simulator.deviceType, so two simulators of the same device type get the
        // same properties.
        super(new DeviceInfoImpl(simulator.name, simulator.getSerialNumber(), DeviceType.IOS_APP)
                .setRemote(true)
                .setConnectionType("usb")
                .setProperties(SimulatorProperties.fromType(simulator.deviceType)));
        _log.info("Create simulator device with info: " + simulator);

        this.simulator = simulator;
        // The version is copied from the simulator record after the superclass has been built.
        setVersion(simulator.version);
    }

    /**
     * Built from stored device info only. The simulator record is created with status "Shutdown",
     * so the device starts as not booted.
     */
    public IosSimulatorDevice(DeviceInfoImpl deviceInfo) {
        super(deviceInfo);
        _log.error("IosSimulatorDevice is created with Shutdown status");
        // The placeholder keeps the stored name and serial number and uses "Nan ver." as its
        // version. Its targets and device type come from the SimulatorDevice constructor, and that
        // code is not shown here.
        simulator = new SimulatorDevice(deviceInfo.getName(), "Nan ver.", deviceInfo.getSerialNumber(), "Shutdown");
    }

    /**
     * Fetched from DeviceManager on every call instead of being kept in a field.
     */
    private IosSimulatorControl getSimulatorControl() {
        // A new lookup on each call, so a replaced control in IosSimulatorFactory takes effect on
        // the next operation without rebuilding this device.
        return IosSimulatorFactory.getSimulatorControl();
    }

    public SimulatorDevice getSimulator() {
        return simulator;
    }

    @Override
    public synchronized void reboot() {
        // Synchronized with the non-null, not-closed check, so concurrent calls initialize at most
        // one injector while the current one is open. A closed agent causes a new injector to be
        // built.
        if (agent != null && !agent.closed()) {
            _log.trace("iOS simulator - injector already initialized");
            return;
        }
        _log.debug("iOS simulator - init injector");
        SimulatorInjector inj = new SimulatorInjector(this, simulator);

        // A failed init is rethrown as InternalException and the injector field is left as it was,
        // so a later call tries again.
        try {
            // The timeout is read from configuration on every initialization and passed to init in
            // milliseconds, as the log line shows.
            int initTimeout = ImageStudioConfiguration.getInstance2().getInteger(ProjectProperty.IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL);
            _log.debug("Simulator injector init with timeout of " + initTimeout + "[ms]");
            inj.init(initTimeout);
        } catch (Exception e) {
            String msg = "Failed to init simulator injector: " + e.getMessage() + ", try removing and adding the simulator again";
            _log.error(msg, e);
            throw new InternalException(e, msg, InternalException.UNKNOWN);
        }
        // Registration is skipped when there is no UI port or the port has no registry.
        if (getUiPort() != null && getUiPort().getRegistry() != null) {
            _log.debug("iOS simulator - set injector in UI port");
            // The automation object is registered against this device. This happens before agent
            // is assigned, so registration still runs after an init succeeded even if later steps
            // were to throw.
            getUiPort().getRegistry().register(getAutomation(), this);
        }
        // Assigned only after init has succeeded, so the check at the top never sees an injector
        // that failed to initialize.
        agent = inj;
        // The click interval is read from config again on each injector setup, including the one
        // done by reboot.
        loadClickInterval();

        // Sets status from the current boot state. A booted simulator ends as Open, otherwise as
        // Ready.
        updateState();
        _log.debug("iOS simulator - injector initialization finished!");
    }

    /**
     * Maps boot state to status: booted gives Open, anything else gives Ready.
     */
    private void updateState() {
        if (isBooted()) {
            setState(DeviceStatus.Open);
        } else {
            setState(DeviceStatus.Ready);
        }
    }

    @Override
    public AppInfo installApplication(String applicationPath, boolean forceInstall) {
        // Relative paths are resolved against getBaseDir().
        String absolutePath = FileUtils.resolvePath(applicationPath, getBaseDir());
        // This path is only used to check whether the resolved location is a directory; the
        // locator below receives the original applicationPath, not absolutePath.
        Path path = Paths.get(absolutePath);
        File file = path.toFile();
        File appFile;
        _log.debug("iOS Simulators - Install application on simulator " + simulator.getSerialNumber() + ", application path: " + applicationPath);

        if (file.isDirectory()) {
            // A directory is treated as an .app bundle and passed to the control unchanged.
            appFile = file;
        } else {
            // A null result from findApplication becomes a null appFile, which is handled below.
            appFile = Optional.ofNullable(AppLocator.getInstance().findApplication(applicationPath, simulator.deviceTargets)).map(f -> f.getAppFile()).orElse(null);
        }
        if (appFile == null) {
            // Raised as a user-input error, unlike control failures below, which are reported as
            // operation failures.
            throw new InternalException(null, "Failed to install application: " + applicationPath + ", application not found",
                    InternalException.USER_INPUT_ERROR);
        }
        _log.debug("iOS Simulator - install application - " + appFile);

        try {
            // No install options are passed. The bundle ID and version of the returned app are
            // copied into the AppInfo, and forceInstall is not consulted.
            SimulatorApp app = getSimulatorControl().installApp(simulator, appFile, Collections.emptyMap());
            return new AppInfo().setVersion(app.getVersion()).setPackageName(app.getBundleId());
        } catch (Exception e) {
            final String msg = "iOS Simulator - failed to install application";
            _log.error(msg + "  " + e.getMessage());
            throw new InternalException(e, msg, InternalException.OPERATION_FAILURE);
        }
    }

    @Override
    public List<String> listInstalledApps(boolean includeSystem) {
        _log.debug("iOS Simulators - get installed application  list from simulator " + simulator.getSerialNumber());
        Map<String, Object> map = new HashMap<>();
        // The includeSystem flag reaches the control only through this option key.
        map.put("LIST_SYSTEM_APPLICATIONS", includeSystem);

        try {
            List<SimulatorApp> apps = getSimulatorControl().listInstalledApps(simulator, map);
            // Only bundle IDs are returned, in the order the control lists the apps.
            return apps.stream().map(app -> app.getBundleId()).collect(Collectors.toList());
        } catch (Exception e) {
            final String msg = "iOS Simulator - failed to install application";
            _log.error(msg + "  " + e.getMessage());
            throw new InternalException(e, msg, InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Static, so one value is shared by every simulator device. Starts at 750 ms until
     * loadClickInterval overrides it.
     */
    private static long clickIntervalMs = 750L;

    /**
     * Reads "simulator.click.time.interval" as milliseconds. A missing or empty value keeps the
     * current one. A value that fails to parse is logged and the current one kept, because
     * parseLong throws before the assignment. Zero or negative values are stored.
     */
    public static void loadClickInterval()
    {
        try {
            String intervalStr = ImageStudioConfiguration.getInstance2().getProperty3("simulator.click.time.interval");
            if (intervalStr != null && !intervalStr.isEmpty()) {
                // For example, a value of "1000" sets the interval to 1000 ms. A value of "abc"
                // makes parseLong throw, so the catch below logs the error and the old value
                // stays.
                clickIntervalMs = Long.parseLong(intervalStr);
                // Only positive values are logged, though zero and negatives are stored too and
                // disable the wait in waitBeforeClick.
                if(clickIntervalMs > 0) {
                    _log.warn("simulator.click.time.interval was set to: " + clickIntervalMs);
                }
            }
        } catch (Exception e) {
            _log.error("Failed to parse simulator.click.time.interval", e);
        }
    }

    public void waitBeforeClick()
    {
        // A non-positive interval skips the wait entirely.
        if(clickIntervalMs > 0) {
            long duration = System.currentTimeMillis() - lastClickTime;
            if (duration < clickIntervalMs) {
                // Sleeps only for the remainder of the interval. With 750 ms and a last click 200
                // ms ago, it sleeps 550 ms. lastClickTime is not updated here.
                long sleepTime = clickIntervalMs - duration;
                Waiter.sleep(sleepTime);
                _log.warn("Sleeping before click: "+sleepTime);
            }

        }
    }

    @Override
    public boolean setBooleanFlag(String bundleId, boolean keepData) {
        _log.debug("iOS Simulators - uninstall application from simulator " + simulator.getSerialNumber() + ", bundle ID: " + bundleId);

        try {
            // Uninstalls the given bundle through the control with no options and returns true.
            // Any failure surfaces as an InternalException, never as false.
            getSimulatorControl().uninstallApp(simulator, bundleId, Collections.emptyMap());
            return true;
        } catch (Exception e) {
            final String msg = "iOS simulator - failed to uninstall application " + bundleId + " from simulator " + simulator.getSerialNumber();
            _log.error(msg + ", " + e.getMessage());
            throw new InternalException(e, msg, InternalException.OPERATION_FAILURE);
        }
    }

    @Override
    public boolean applicationClose(String bundleId) {
        _log.debug("iOS Simulators - close application on simulator " + simulator.getSerialNumber() + ", bundle ID: " + bundleId);
        try {
            // Terminates the app by bundle ID. As with uninstall, success returns true and failure
            // throws, so false is never returned.
            getSimulatorControl().terminateApp(simulator, bundleId, Collections.emptyMap());
            return true;
        } catch (Exception e) {
            final String msg = "iOS simulator - failed to close application " + bundleId + " from simulator " + simulator.getSerialNumber();
            _log.error(msg + ", " + e.getMessage());
            throw new InternalException(e, msg, InternalException.OPERATION_FAILURE);
        }
    }

    @Override
    public boolean hasAllFeatures(Set<DeviceTag> targets) {
        if (targets != null) {
            // An empty target set returns true, since containsAll of an empty set is true. A null
            // set returns false below.
            return simulator.deviceTargets.containsAll(targets);
        }
        return false;
    }

    @Override
    public void setMonitorTestState(String testState) {
    }

    public String getImagePath() {
        // Only the device type and the remote flag vary here, because the other three arguments
        // are constants. Devices built from a listed simulator are always remote.
        String name = DeviceNameFormatter.formatName(getDeviceType(),
                getDeviceInfo().isRemote(), false, false, true);
        return name;
    }

    @Override
    public boolean isEmulator() {
        return true;
    }

    @Override
    public boolean updateStatus(Object o, boolean b) {
        // Both arguments are ignored, and the result is true for every input.
        _log.error("iOS simulator - isManagedDevice always returns true");
        return true;
    }

    @Override
    public void disconnect() {
        // Only logs. Connections are actually closed by closeConnections during waitForBoot.
        _log.error("iOS simulator - disconnect not implemented!");
    }

    @Override
    public boolean isReady() {
        // When the registry's targets for this device are not all among the simulator's targets,
        // the screen capture is re-initialized and status forced to Open. A null target set also
        // takes that path. True is returned in every case.
        Set<DeviceTag> targets = DeviceRegistry.getInstance().findTargets(this);
        if (!hasAllFeatures(targets)) {
            getScreenCapture2().initScreen();
            setState(DeviceStatus.Open);
        }
        return true;
    }

    protected void resetConnection(AppiphoneBridge appiphoneBridge) {
        // Refreshes the screen twice with a 500 ms pause between.
        getInjector().refreshScreen();
        Waiter.sleep(500);
        getInjector().refreshScreen();
    }

    public boolean isUsbConnection() {
        _log.warn("iOS simulator - isUsbConnection always returns true");
        return true;
    }

    public boolean isSupportEdit() {
        _log.trace("iOS Simulator - isSupportEdit always returns false");
        return false;
    }

    public String getExtraInfo() {
        return "";
    }

    public void setPollInterval(long interval) {
    }


    @Override
    public boolean isAudioSupported() {
        _log.debug("iOS simulator - audio is not supported");
        return false;
    }

    public boolean isUpdating() {
        _log.debug("iOS simulator - isDeviceConnected returns whether simulator is booted");
        try {
            // The device counts as booted only when a fresh listing has a matching serial whose
            // status equals "booted", ignoring case. A missing simulator or any exception gives
            // false.
            return findSimulatorInfo()
                    .map(s -> "booted".equalsIgnoreCase(s.status))
                    .orElse(false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes a fresh simulator list on each call and matches on serial number. A listing error is
     * logged and yields an empty Optional.
     */
    private Optional<SimulatorDevice> findSimulatorInfo() {
        String udid = getDeviceInfo().getSerialNumber();
        try {
            // Compares each listed serial with equals, so a listed device with a null serial would
            // throw here, and that is caught below as an empty result.
            return getSimulatorControl().listSimulators()
                    .stream()
                    .filter(device -> device.getSerialNumber().equals(udid))
                    .findFirst();
        } catch (Exception e) {
            _log.warn("Failed to get simulator info for " + udid);
            return Optional.empty();
        }
    }

    public Map<AppInfoKey, String> getWebValues() {
        // The device UDID from UI automation is stored under BUNDLE_IDENTIFIER, and the map always
        // has exactly one entry.
        String bundleIds = getInjector().getUiAutomation().getDeviceUdid();
        Map<AppInfoKey, String> map = new HashMap<>();
        map.put(AppInfoKey.BUNDLE_IDENTIFIER, bundleIds);
        return map;
    }

    public boolean isWebReady() {
        return true;
    }

    public void setNonInstrumentedEnabled(boolean enabled) {
        _log.debug("setNonInstrumentedEnabled empty implementation for Simulator device");
    }

    @Override
    public boolean waitForBoot(long rebootTimeout) {
        IosSimulatorControl simctl = getSimulatorControl();
        try {
            // Status is set to Offline first and is changed again only by reboot's updateState. If
            // a later step throws, the device stays Offline and false is returned.
            setState(DeviceStatus.Offline);
            _log.debug("iOS simulator reboot - Start. Closing simulator");
            // Connections are closed before shutdown so that automation and the test runner are
            // not left attached to a stopped simulator.
            closeConnections();
            _log.debug("iOS simulator reboot - shutting simulator down");
            simctl.shutdownSimulator(simulator);
            _log.debug("iOS simulator reboot - initializing injector - will boot simulator and prepare it for UI automation");
            // reboot initializes a new injector only when the current agent is null or closed. The
            // rebootTimeout argument is not passed on; the init timeout comes from configuration
            // instead.
            reboot();
            _log.debug("iOS simulator reboot - Ended");
            return true;
        } catch (Exception e) {
            _log.error("iOS simulator reboot failed", e);
            return false;
        }
    }

    /**
     * Closes the automation bridge, then its device control if that is still alive, then stops the
     * test runner. The device control is read from the bridge after the bridge has been closed.
     */
    private void closeConnections() {
        _log.debug("iOS simulator close connections - closing injector");
        // Closed first. Later steps read the device control from the same bridge object, which is
        // still returned by getAutomation.
        Optional.ofNullable(getAutomation()).ifPresent(AppiphoneBridge::close);
        _log.debug("iOS simulator close connections - closing UI automation");
        // The isAlive filter skips a device control that closing the bridge has already shut down,
        // so close is not called on it twice.
        Optional.ofNullable(getAutomation())
                .map(AppiphoneBridge::getDeviceControl)
                .filter(DeviceControl::isAlive)
                .ifPresent(DeviceControl::close);
        _log.debug("iOS simulator close connections - closing automation");
        IosSimulatorControl simctl = getSimulatorControl();
        // Runs even when no automation exists. An exception from it propagates to the caller,
        // which in waitForBoot means a false result.
        simctl.stopTestRunner(simulator);
    }

    /**
     * Every operation from here until adaptUsbmuxPacket always throws
     * UnsupportedOperationException.
     */
    @Override
    public void startAudioPlay(String arg1) {
        throw new UnsupportedOperationException("startAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    /**
     * This three-argument overload does not delegate to the two-argument installApplication, which
     * does install, and throws instead.
     */
    public AppInfo installApplication(String arg0, boolean arg1, long arg2) {
        throw new UnsupportedOperationException("install is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    protected void relaunchBrowser(boolean arg0) {
        throw new UnsupportedOperationException("launchSimpleBrowserOnDevice is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void clearDeviceLog() {
        throw new UnsupportedOperationException("clearDeviceLog is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getPerformanceCounter(String arg0) {
        throw new UnsupportedOperationException("getCounterData is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    public String getCounter(String arg0, String arg1) {
        throw new UnsupportedOperationException("getCounter is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getMonitorLog() {
        throw new UnsupportedOperationException("getMonitorsSummary is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public StepReporter getCapabilities() {
        throw new UnsupportedOperationException("getDeviceConnectivityMonitor is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public boolean isLocked() {
        throw new UnsupportedOperationException("isDisplayConfigurationSupported is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public String getLog() {
        throw new UnsupportedOperationException("getLog is not implemented for Ios Simulator, you might use StartLoggingDevice() and StopLoggingDevice()");
    }

    @Override
    public boolean isAudioPlaying() {
        throw new UnsupportedOperationException("isAudioPlaying is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public boolean isAudioRecording() {
        throw new UnsupportedOperationException("isAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void stopAudioPlay() {
        throw new UnsupportedOperationException("stopAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    public String getAudioState() {
        throw new UnsupportedOperationException("stopAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void startAudioRecording(String arg1) {
        throw new UnsupportedOperationException("startAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void sendMultiGesture(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        throw new UnsupportedOperationException("forceTouch is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void sendTouchDown(int arg0, int arg1) {
        throw new UnsupportedOperationException("touchDown is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void sendTouchMove(int arg0, int arg1) {
        throw new UnsupportedOperationException("touchMove is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void touchUp(){
        throw new UnsupportedOperationException("touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void sendTouchUp(int x, int y) {
        throw new UnsupportedOperationException("touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public void setTouchPoint(Point point) {
        throw new UnsupportedOperationException("setLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    @Override
    public Point getTouchPoint() {
        throw new UnsupportedOperationException("getLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
    }

    /**
     * Signed installs are not supported for simulators in any argument combination.
     */
    public AppInfo installSigned(String arg1, boolean arg2, boolean arg3, long arg4) {
        throw new UnsupportedOperationException("install is not implemented for com.torlelin.device.ios.IosSimulatorDevice(final String applicationPath, final boolean sign, final boolean sign2, final long id)");
    }

    public Service mapService(Service config) {
        // When simulator is null, the service config is returned unchanged. Otherwise the
        // simulator record adapts it.
        return simulator == null ? config : simulator.adaptUsbmuxConfig(config);
    }
}
