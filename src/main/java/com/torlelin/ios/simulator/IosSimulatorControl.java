/*
 * Serves as the one entry point for iOS simulator work, handing each operation to one of four
 * helpers chosen when the shared instance is built: simulator life cycle, runner launching, app
 * management and process or environment control. getInstance builds the instance once and checks
 * support, and most life-cycle calls refuse to run until checkSimulatorsSupport has recorded a
 * positive result. Boot and shutdown are serialized per udid on a SimulatorStatusTracker held in a
 * static map, which they move through booting, booted, shutting down and shutdown, or unknown on
 * failure. Runner processes and frontmost-app monitors are kept per udid and closed at shutdown
 * and by a JVM shutdown hook.
 */
package com.torlelin.ios.simulator;

import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppNotification;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IosSimulatorControl
  implements SimulatorAppOperations, SimulatorDeviceEvents, SimulatorFeatures, SimulatorManager2, SimulatorProcessControl {

    private static final Logger log = LoggerFactory.getLogger(IosSimulatorControl.class);
    static final String simulatorsDirectory = System.getProperty("user.home") + "/Library/Developer/CoreSimulator/Devices/";
    private static final String springBoardBundleId = "com.apple.SpringBoard";
    public static final String NOTIFICATION_FILE_PATH_VAR = "SB_NOTIFICATION_FILE_PATH";
    /**
     * Read once at class load; "true" in any letter case makes getInstance choose the fbsimctl
     * helpers.
     */
    private static final boolean useFbsimctl = "true".equalsIgnoreCase(System.getProperty("ios.simulator.use.fbsimctl", "false"));
    /**
     * Cached output of xcode-select -p, filled on the first getXcodePath call.
     */
    private static String xcodeDeveloperPath;
    private static final SimctlCommands deviceBridge = new SimctlCommands();
    private final SimulatorStateMonitor connectionNotifier;
    /**
     * null until checkSimulatorsSupport runs, which lets ensureSupportChecked tell "not checked"
     * from "unsupported".
     */
    private Boolean simulatorsSupported = null;
    private String supportError = null;
    private final SimulatorResources config;
    /**
     * Keyed by udid. A null value means the simulator is tracked but has no runner process, which
     * still lets takeScreenshot start one. This is a synchronized map, so single calls on it are
     * thread safe.
     */
    private Map<String, RunnerProcess> xcodebuildProcesses = Collections.synchronizedMap(new HashMap<>());
    /**
     * Frontmost-app monitors keyed by udid, added at boot below version 11 or by setSink, and
     * closed and removed at shutdown.
     */
    private Map<String, FrontmostAppMonitor> notificationServices = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, SimulatorStatusTracker> simulators = new ConcurrentHashMap<>();
    private SimulatorManager2 simulatorControl;
    private SimulatorAppOperations appManager;
    private SimulatorFeatures xcodebuildLauncher;
    private SimulatorProcessControl simulatorConfigurator;
    private static IosSimulatorControl instance;

    /**
     * Returns iOS simulator support on this machine.
     *
     * @return a pair where the key indicate simulator support and the value any error messages associated with it.
     */
    public static synchronized Pair<Boolean, String> checkSupport() {
        // A fresh SimulatorManager works before getInstance and leaves simulatorsSupported and
        // supportError untouched.
        SimulatorManager simulatorManager = new SimulatorManager(deviceBridge);
        return simulatorManager.checkSimulatorsSupport();
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * The simulator life-cycle is managed by SimulatorManager or, when the ios.simulator.use.fbsimctl property is
     * true, by FbsimctlSimulatorControl. If simulator support was not confirmed yet, it is checked.
     *
     * @return a unique instance of {@link IosSimulatorControl}.
     * @throws RuntimeException if unsupported.
     */
    public static synchronized IosSimulatorControl getInstance() {
        // Runs under the class lock, so only one instance is built; the helpers are set after the
        // constructor, which already registers the shutdown hook and starts the state monitor.
        if ( instance == null ) {
            SimulatorResources resources = SimulatorResources.getInstance();
            instance = new IosSimulatorControl(resources);
            if ( useFbsimctl ) {
                log.info("Using fbsimctl for simulators");
                resources.setFbsimctlEnabled(true);
                instance.simulatorControl = new FbsimctlSimulatorControl(resources, deviceBridge);
                instance.xcodebuildLauncher = new FbsimctlXcodebuildLauncher(resources);
            } else {
                resources.setFbsimctlEnabled(false);
                instance.simulatorControl = new SimulatorManager(deviceBridge);
                instance.xcodebuildLauncher = new XcodebuildLauncher(resources);
            }
            instance.appManager = new SimulatorAppManagerImpl(deviceBridge);
            instance.simulatorConfigurator = new SimulatorProcessManager(deviceBridge);
        }

        // The check repeats on each call until one passes, so a machine unsupported earlier can
        // pass later; a failing check throws from here.
        if ( instance.simulatorsSupported != Boolean.TRUE ) {
            instance.assertSupported();
        }

        return instance;
    }

    public SimulatorResources getConfig() {
        return this.config;
    }


    private IosSimulatorControl(SimulatorResources config) {

        this.config = config;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Cleaning up Simulator resources before exiting");
                // Copies the map because shutdownSimulator removes entries while it is iterated;
                // each tracked udid, with or without a runner, goes through a full shutdown.
                new HashMap<>(xcodebuildProcesses).forEach((simulatorName, runnerProcess) -> {
                    try {
                        log.info("Shutting down simulator " + simulatorName);
                        shutdownSimulator(simulatorName);
                    } catch ( Exception e ) {
                        log.error("Could not shutdown simulator: " + simulatorName, e);
                    }
                });
                this.config.cleanup();
            }
        ));
        connectionNotifier = new SimulatorStateMonitor();
        connectionNotifier.start();

    }

    /**
     * Not yet checked gives INTERNAL_ERROR, checked and unsupported gives OPERATION_FAILURE with
     * the stored message.
     */
    private void ensureSupportChecked() {
        if ( simulatorsSupported == null )
            throw new InternalException(null, "You must verify simulator support before interacting with Simulators.", "INTERNAL_ERROR");

        if ( !simulatorsSupported )
            throw new InternalException(null, supportError, "OPERATION_FAILURE");
    }

    /**
     * Throws when the check it just ran failed; getInstance relies on this to refuse an
     * unsupported machine.
     */
    final void assertSupported() {
        checkSimulatorsSupport();
        if ( supportError != null )
            throw new InternalException(null, supportError, "OPERATION_FAILURE");
    }

    @Override
    public final Pair<Boolean, String> checkSimulatorsSupport() {
        // A failing check assigns supportError. A later passing check clears a message left by
        // an earlier failure.
        Pair<Boolean, String> support = simulatorControl.checkSimulatorsSupport();
        simulatorsSupported = support.getKey();
        log.debug(support.getValue());
        if ( !simulatorsSupported )
            supportError = "iOS Simulator support error: " + support.getValue();
        else
            supportError = null;
        return support;
    }

    @Override
    public Map<String, Set<String>> getAvailableOSToModel() {
        ensureSupportChecked();
        return simulatorControl.getAvailableOSToModel();
    }

    @Override
    public String createSim(String name, String model, String os) {
        ensureSupportChecked();
        return simulatorControl.createSim(name, model, os);
    }

    @Override
    public void deleteSim(String udid) {
        ensureSupportChecked();
        simulatorControl.deleteSim(udid);
    }

    @Override
    public void cleanSim(String udid) {
        ensureSupportChecked();
        simulatorControl.cleanSim(udid);
    }

    @Override
    public List<ProcessInfo> listProcesses(String udid, Map args) {
        // Requires only that the device is present, not a prior support check.
        if ( !hasDevice(udid) ) {
            throw new IllegalStateException("Simulator must be booted.");
        }
        return simulatorConfigurator.listProcesses(udid, args);
    }

    @Override
    public Map<String, String> getProcessEnv(ProcessInfo process) {
        return simulatorConfigurator.getProcessEnv(process);
    }


    @Override
    public void setEnvironment(String udid, Map<String, String> args) {
        simulatorConfigurator.setEnvironment(udid, args);
    }

    @Override
    public void setEnvironmentVariable(String udid, String key, String value) {
        simulatorConfigurator.setEnvironmentVariable(udid, key, value);
    }

    @Override
    public String execute(String udid, String key) {
        return simulatorConfigurator.execute(udid, key);
    }


    @Override
    public AppInfo installApp(String udid, File app, Map args) {
        return appManager.installApp(udid, app, args);
    }

    /** Removes the app of that bundle id from the simulator; args are not used by simctl. */
    public void uninstallApplication(String udid, String bundleId, Map args) {
        deviceBridge.uninstallApp(udid, bundleId);
    }

    @Override
    public int launchApp(String udid, String bundleId, Map args) {
        return appManager.launchApp(udid, bundleId, args);
    }

    @Override
    public void stopApp(String udid, String bundleId, Map args) {
        appManager.stopApp(udid, bundleId, args);
    }

    @Override
    public void restartApp(String udid, String bundleId, Map args) {
        appManager.restartApp(udid, bundleId, args);
    }

    @Override
    public List<AppInfo> listApps(String udid, Map args) {
        return appManager.listApps(udid, args);
    }

    @Override
    public String getSdkVersion() {
        return simulatorControl.getSdkVersion();
    }

    @Override
    public String getRuntimeVersion() {
        return simulatorControl.getRuntimeVersion();
    }

    @Override
    public boolean isSupported() {
        return simulatorControl.isSupported();
    }

    @Override
    public boolean isEnabled() {
        return simulatorControl.isEnabled();
    }


    @Override
    public boolean hasDevice(String udid) {
        return simulatorControl.hasDevice(udid);
    }

    @Override
    public List<DeviceInfoImpl> getDeviceInfos() {
        ensureSupportChecked();
        return simulatorControl.getDeviceInfos();
    }

    @Override
    public List<SimulatorDevice> getSimulators() {
        ensureSupportChecked();
        return simulatorControl.getSimulators();
    }

    /** The info of the simulator with this udid, or null when there is none. */
    public DeviceInfoImpl findSimulatorInfo(String udid) {
        // Matches on serial number; as it goes through getDeviceInfos, it also throws before any
        // support check.
        return getDeviceInfos().stream().filter(info -> udid.equals(info.getSerialNumber())).findFirst().orElse(null);
    }

    /**
     * Only simulators booted or shut down through this class have trackers, so others never appear
     * here.
     */
    public List<String> getBootedSimulators() {
        return simulators.entrySet().stream()
            .filter(sim -> sim.getValue().isBooted())
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     *
     * Synchronizes on the simulator's state tracker so that boot and shutdown of the same simulator don't run
     * concurrently.
     *
     */
    @Override
    public boolean updateSimulator(String udid, Map<String, String> options, boolean useDirectLaunch) {
        ensureSupportChecked();
        // putIfAbsent then get gives every concurrent caller for one udid the same tracker, which
        // serves as the lock below.
        simulators.putIfAbsent(udid, new SimulatorStatusTracker(udid));
        SimulatorStatusTracker simulatorStateTracker = simulators.get(udid);

        synchronized ( simulatorStateTracker ) {
            return bootSimulator(udid, simulatorStateTracker, useDirectLaunch, options);
        }
    }

    @SneakyThrows
    private boolean bootSimulator(String udid, SimulatorStatusTracker simulatorStateTracker, boolean useDirectLaunch, Map<String, String> env) {
        // Any state other than shutdown returns false without booting.
        if ( !simulatorStateTracker.isShutdown() ) {
            log.trace("iOS simulator - won't boot simulator - current simulator state: " + simulatorStateTracker);
            return false;
        }
        // A device present but not tracked as shut down here was booted elsewhere, and is left
        // alone.
        if ( hasDevice(udid) ) {
            log.debug("Simulator " + udid + " was already booted, but it seems to have been booted externally.");
            return false;
        }

        // isSupported is true below Xcode 9, which runs one simulator at a time, and isEnabled
        // while a simulator is booted; only then is another boot refused.
        if ( isSupported() && isEnabled() ) {
            final List<SimulatorDevice> sims = getSimulators()
                .stream()
                .filter(device -> !device.state.equals(SimulatorState.SHUTDOWN))
                .collect(Collectors.toList());
            throw new IllegalStateException("Another simulator[s]: " + sims + " already booted.");
        }

        // Registers the udid with no runner yet, which lets takeScreenshot start one and makes the
        // shutdown hook shut this simulator down.
        xcodebuildProcesses.putIfAbsent(udid, null);

        String resourcesPath = config.prepareResourcesPath();
        log.trace("Simulator resources base path in " + resourcesPath);

        // Marked booting before the boot, so any failure below leaves the state unknown and later
        // boots of this udid return false.
        simulatorStateTracker.markBooting();
        try {
            Map<String, String> environment = new HashMap<>(env);
            // notificationFilePath recreates the notification file empty and its path goes into
            // the boot environment.
            environment.put(NOTIFICATION_FILE_PATH_VAR, notificationFilePath(udid));

            // Its boolean result is not used here; success is judged by the SpringBoard wait
            // below.
            simulatorControl.updateSimulator(udid, environment, useDirectLaunch);

            // Wait for springboard process to start
            final long endTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(6);
            // Prints the command line of each SpringBoard process's parent and loops until one
            // contains this udid, with a 6-minute limit; the [S] bracket keeps grep from matching
            // its own command line.
            while ( !ShellExecutor.runBashUnchecked("ps -o command= $(ps -e -o ppid -o command | grep \"[S]pringBoard\" | awk '{print $1}')").contains(udid) ) {
                if ( endTime < System.currentTimeMillis() ) {
                    throw new TimeoutException("Timed out. SpringBoard process is not found.");
                }
            }

            // The SpringBoard hook is installed only below version 11. Other
            // devices get a notification monitor only through setSink.
            if ( 11 > findDeviceInfo(udid).getVersionNumber() ) {
                notificationServices.put(udid, startSpringBoardHook(udid));
            }
            // Connection monitoring starts before the tracker is marked booted.
            connectionNotifier.startMonitoring(udid);
            simulatorStateTracker.markBooted();
            return true;

        } catch ( Exception e ) {
            log.error("Error encountered during simulator boot - simulator state is UNKNOWN", e);
            // @SneakyThrows on the method lets the checked TimeoutException be rethrown unchanged.
            simulatorStateTracker.markUnknown();
            throw e;
        }
    }

    /**
     *
     * Synchronizes on the simulator's state tracker so that boot and shutdown of the same simulator don't run
     * concurrently.
     *
     */
    @Override
    public boolean shutdownSimulator(String udid) {
        ensureSupportChecked();
        simulators.putIfAbsent(udid, new SimulatorStatusTracker(udid));
        SimulatorStatusTracker simulatorStateTracker = simulators.get(udid);

        synchronized ( simulatorStateTracker ) {
            return shutdownBootedSimulator(udid, simulatorStateTracker);
        }
    }

    private boolean shutdownBootedSimulator(String udid, SimulatorStatusTracker simulatorStateTracker) {
        // Only a booted tracker is shut down; any other state returns false.
        if ( !simulatorStateTracker.isBooted() ) {
            log.trace("iOS simulator - won't shutdown simulator - current simulator state: " + simulatorStateTracker);
            return false;
        }

        // Returns false if the device is not present
        boolean success = hasDevice(udid);
        try {
            if ( success ) {
                simulatorStateTracker.markShuttingDown();
                // isPresent here closes any runner process and leaves a null entry for the udid.
                isPresent(udid);
                Optional.ofNullable(notificationServices.remove(udid))
                    .ifPresent(FrontmostAppMonitor::close);
                // With the fbsimctl helper this throws when no boot process was recorded for the
                // udid.
                success = simulatorControl.shutdownSimulator(udid);
            }

            // killall Simulator runs when isSupported is true or when isEnabled reports no
            // simulator enabled after the shutdown.
            if ( isSupported() || !isEnabled() ) //Kill simulator
                ShellExecutor.runBashUnchecked("killall Simulator");

            // Once removed, the udid is no longer listed by the shutdown hook.
            xcodebuildProcesses.remove(udid);
            simulatorStateTracker.markShutdown();
        } catch ( Exception e ) {
            log.error("Error encountered during simulator shutdown - simulator state is UNKNOWN", e);
            simulatorStateTracker.markUnknown();
            throw e;
        }
        return success;
    }

    /**
     * Listen to simulator connection events
     *
     * @param listener a message handler
     */
    public Consumer<Pair<String, DeviceConnectionMessage.STATUS>> addListener(Consumer<Pair<String, DeviceConnectionMessage.STATUS>> listener) {
        return connectionNotifier.addListener(listener);
    }

    /**
     * Stop listening to simulator connection events
     *
     * @param listener a message to remove
     */
    public void removeListener(Consumer<Pair<String, DeviceConnectionMessage.STATUS>> listener) {
        connectionNotifier.removeListener(listener);
    }

    @Override
    public RunnerProcess takeScreenshot(String udid, long timeout, int sdkVersion, int port, int quality) {
        ensureSupportChecked();
        // A non-null entry means a runner is already running, so it returns null rather than start
        // another; a missing and a null entry both pass.
        if ( xcodebuildProcesses.get(udid) != null ) {
            log.warn("xcodebuild process is already running for " + udid);
            return null;
        }
        if ( !hasDevice(udid) )
            throw new IllegalStateException("Simulator is not booted!");
        RunnerProcess process = xcodebuildLauncher.takeScreenshot(udid, timeout, sdkVersion, port, quality);
        // Stored so isPresent and shutdown can close it; a launcher failure throws before this, so
        // only a started runner is stored.
        xcodebuildProcesses.put(udid, process);

        return process;
    }

    @Override
    public void setSink(String udid, SimulatorBridgeConnection bridgeConnection) {
        // The monitor starts first, then the simulator gets the bridge socket paths, then the web
        // inspector is readied.
        startNotificationService(udid);
        configureSyderPaths(udid, bridgeConnection);
        prepareWebInspector(udid);
    }

    private void prepareWebInspector(String udid) {
        try {
            String webInspectorPath = execute(udid, "RWI_LISTEN_SOCKET");
            // A "not found" answer means the socket variable is unset in the simulator, so the web
            // inspector is unloaded and loaded again from the bundled plist.
            if ( webInspectorPath.toLowerCase().contains("not found") || null == Paths.get(webInspectorPath) ) {
                log.trace("Web inspector socket path: " + webInspectorPath);
                String filePath = config.getWebInspectorPlist().getAbsolutePath();
                deviceBridge.unloadWebInspector(udid, filePath);
                deviceBridge.loadWebInspector(udid, filePath);
            } else {
                log.trace("webinspectord for simulator " + udid + " is already ready for multiple simulators.");
            }
        } catch ( IOException e ) {
            String message = "Failed to prepare web inspector for simulator " + udid;
            log.error(message, e);
            throw new InternalException(e, message, "UNKNOWN");
        }
    }

    private void configureSyderPaths(String udid, SimulatorBridgeConnection bridgeConnection) {
        Map<String, String> env = new HashMap<>();
        // Each bridge service's socket path is exported under its SimulatorBridgeKind name.
        env.put(SimulatorBridgeKind.SYDER_HTTP_PATH.toString(), bridgeConnection.getSocketPath(Service.INSTRUMENTATION).toString());
        env.put(SimulatorBridgeKind.SYDER_COMMAND_PATH.toString(), bridgeConnection.getSocketPath(Service.XCTEST).toString());
        env.put(SimulatorBridgeKind.SYDER_IMAGE_PATH.toString(), bridgeConnection.getSocketPath(Service.XCTEST_IMAGES).toString());
        setEnvironment(udid, env);
    }

    /**
     *
     * @param udid simulator udid
     */
    private void startNotificationService(String udid) {
        // A monitor already present, from boot or an earlier setSink, is kept as it is.
        if ( null != notificationServices.get(udid) ) {
            log.debug("Simulator " + udid + " already has an application notification services running");
            return;
        }
        String notificationFilePath = execute(udid, NOTIFICATION_FILE_PATH_VAR);
        // A "not found" reply means the simulator has no notification path yet, so a fresh file is
        // made and the variable is set.
        if ( notificationFilePath.contains("not found") ) {
            notificationFilePath = notificationFilePath(udid);
            setEnvironmentVariable(udid, NOTIFICATION_FILE_PATH_VAR, notificationFilePath);
        } else {
            // There's a notification file path already - create its folder
            File folder = new File(notificationFilePath).getParentFile();
            // mkdirs does nothing when the folder exists, and its result is not checked.
            folder.mkdirs();
        }

        FrontmostAppMonitor appNotifications = new FrontmostAppMonitor(udid, notificationFilePath);
        notificationServices.put(udid, appNotifications);
        log.debug("Simulator " + udid + " - application notification services had been started");
    }

    /**
     * Note that this method always returns true and that it detaches PaltielX from this device given.
     *
     * @return always true
     */

    @Override
    public boolean isPresent(String udid) {
        // Putting null instead of removing keeps the udid tracked as a booted simulator with no
        // runner.
        Optional.ofNullable(xcodebuildProcesses.put(udid, null))
            .ifPresent(RunnerProcess::close);

        return true;
    }

    @Override
    public void addListener(String udid, Consumer<AppNotification> listener) {
        FrontmostAppMonitor notification = notificationServices.get(udid);
        // Requires a monitor for the udid, created at boot or by setSink.
        notification.addListener(listener);
    }

    @Override
    public void removeListener(String udid, Consumer<AppNotification> listener) {
        FrontmostAppMonitor notification = notificationServices.get(udid);
        notification.removeListener(listener);
    }

    /**
     * Return a frontmost application only
     *
     * @param udid a simulator udid
     * @param duration a timeout
     * @param unit time unit
     *
     * @return a frontmost application (if available)
     */

    @Override
    public AppNotification waitForEvent(String udid, long duration, TimeUnit unit) {
        // Returns the monitor's current frontmost app at once, or null without a monitor; duration
        // and unit are not used.
        return Optional.ofNullable(notificationServices.get(udid))
            .map(FrontmostAppMonitor::getFrontmostApplication)
            .orElse(null);
    }

    /**
     * Closes any current monitor for the udid, then deletes and recreates
     * <resources>/<udid>_frontmost empty, e.g. ".../ABC_frontmost" for udid ABC; failures are only
     * logged at debug and the path is still returned.
     */
    private String notificationFilePath(String udid) {
        File notificationFile = new File(config.prepareResourcesPath(), udid + "_frontmost");
        String notificationFilePath = notificationFile.getAbsolutePath();

        log.debug("Starting notification service to file: " + notificationFilePath);
        Optional.ofNullable(notificationServices.get(udid))
            .ifPresent(FrontmostAppMonitor::close);

        try {
            notificationFile.getParentFile().mkdirs();
            notificationFile.delete();
            notificationFile.createNewFile();
        } catch ( Exception e ) {
            log.debug(String.format("Creating / re-writing file %s has thrown an exception", notificationFilePath), e);
        }
        return notificationFilePath;
    }

    private FrontmostAppMonitor startSpringBoardHook(String udid) {
        String notificationFilePath = notificationFilePath(udid);
        // The monitor is built on the freshly emptied file before the hook is injected with that
        // same path in its environment.
        FrontmostAppMonitor notifications = new FrontmostAppMonitor(udid, notificationFilePath);
        injectHook(udid, "system", springBoardBundleId, new File("bin/native/SBHookServices.dylib").getAbsolutePath(), ImmutableMap.of(NOTIFICATION_FILE_PATH_VAR, notificationFilePath));
        return notifications;
    }

    private void injectHook(String udid, String hookDomain, String bundleId, String dylib, Map<String, String> environment) {
        // Builds "KEY=value " pairs, each followed by a space, e.g.
        // "SB_NOTIFICATION_FILE_PATH=/res/u_frontmost ".
        StringBuilder envList = new StringBuilder();
        environment.entrySet().forEach(entry ->
            envList.append(entry.getKey())
                .append("=")
                .append(entry.getValue())
                .append(" "));
        // debugApp with the dylib comes first, then stopProcess for the same bundle.
        deviceBridge.debugApp(udid, hookDomain, bundleId, dylib, envList);
        deviceBridge.stopProcess(udid, bundleId);
    }

    static String getXcodePath() {
        // Runs xcode-select -p once and keeps the trimmed path for later calls.
        if ( xcodeDeveloperPath == null )
            xcodeDeveloperPath = ShellExecutor.runBashUnchecked("xcode-select -p").trim();
        return xcodeDeveloperPath;
    }

    public static boolean isUuid(String udid) {
        // Five groups of 8-4-4-4-12 letters or digits; letters past f also pass, e.g.
        // "ZZZZZZZZ-0000-0000-0000-000000000000" matches. The pattern is compiled on each call.
        final String uuidPattern = "^[\\da-zA-Z]{8}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{4}-[\\da-zA-Z]{12}$";
        final Pattern pattern = Pattern.compile(uuidPattern, Pattern.CASE_INSENSITIVE);

        final Matcher matcher = pattern.matcher(udid);
        return matcher.matches();
    }
}
