/*
 * Drives an Android device through a UiAutomator test process launched over the shell, writing one
 * JSON command per line to a forwarded command socket and reading one JSON reply line back.
 * initAutomator picks a fresh session id and base port, stops any earlier runner, pushes the jar
 * the first time a serial is seen, launches the runner, connects the command socket and then hands
 * a second forwarded socket to UiAutomatorScreenMonitor, which supplies orientation, frames,
 * activity and data-monitor events. Device actions go through executeCommand and sendCommand,
 * which can relaunch a stopped runner and then replay data monitoring, battery monitoring and the
 * app block. A static map keyed by serial number records which devices already got the jar, and
 * closeLock orders init, close and terminate.
 */
package com.torlelin.device.android;

import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.device.AutomatorKey;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.KeyMapper;
import com.torlelin.device.MockLocation;
import com.torlelin.device.MockLocationHolder;
import com.torlelin.device.Orientation;
import com.torlelin.device.StepReporter;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.app.DeviceAppBlockEventListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.uiautomator.test.monitor.BatteryMonitorMethod;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.Ternary;
import com.torlelin.utils.Waiter;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device actions are sent as commands to the runner. Operations the runner cannot do either throw,
 * log and return a neutral value, or are ignored.
 */
public class OldUiAutomatorDevice implements UiAutomatorDevice2, MockLocationHolder {

    public static final BatteryMonitorMethod defaultBatteryMethod = BatteryMonitorMethod.STA_CHECKOUT;
    protected static final Logger _log = LoggerFactory.getLogger(OldUiAutomatorDevice.class);
    /**
     * Passed to portForwarder.connect for the command socket, while the screen socket passes 0
     * instead.
     */
    private static final int SO_TIMEOUT = 60000;
    /**
     * Forward names are the keys used to remove the command and screen forwards again in
     * closePortForwards.
     */
    private static final String commandSocketName = "ui_automator_command";
    private static final String screenSocketName = "ui_automator_screen";
    /**
     * Appended to the log and exception text of operations that this device type rejects.
     */
    private static final String oldUiAutomatorMessage = " is not supported when using old UiAutomator";
    private static final String uiExecutorClassName = "com.torlelin.uiautomator.UIExecutor";
    private static final String uiAutomatorRunnerName = "uiautomator";
    protected final MockLocationController mockLocationController;
    protected AndroidDevice device;
    private final StreamSettings imageSettings;
    protected String id;
    /**
     * Base port chosen by initSessionIds before each launch; the command server gets base+1 and
     * the monitor server base+2, and -1 means no init has run yet.
     */
    private int screenServerPort = -1;
    protected DeviceInfoImpl deviceInfo;
    /**
     * Set true only at the end of a successful startAutomator and cleared by sendCommand on a
     * socket failure; isRunning also requires the screen monitor to be running.
     */
    protected AtomicBoolean automatorRunning = new AtomicBoolean(false);

    private Socket socket = null;
    private BufferedWriter socketWriter = null;
    private BufferedReader socketReader = null;
    /**
     * Comma-terminated list of traced log tags last sent to the device, updated atomically by
     * startBatteryMonitor so that a tag is added only once.
     */
    private final AtomicReference<String> batteryTags = new AtomicReference<String>("");
    /**
     * Holds one request/reply exchange at a time on the command socket, so a reply line is always
     * read by the caller that wrote the matching command.
     */
    private final Lock commandLock = new ReentrantLock();
    /**
     * Static, so it is shared by every instance in the process and keyed by serial number; a
     * present key means the jar was already pushed to that device.
     */
    private static ConcurrentHashMap<String, Integer> automatorStates = new ConcurrentHashMap<String, Integer>();
    private final UiAutomatorScreenMonitor screenMonitor;
    /**
     * Guards init, close and terminate; Java monitors are reentrant, so close() can run inside
     * initAutomator's or terminate's synchronized block.
     */
    private final Object closeLock = new Object();
    /**
     * Background monitor of this device, created and restarted by startWatchdog.
     */
    UiAutomatorWatchDog watchdog = null;
    AtomicBoolean watchdogDisabled = new AtomicBoolean(false);
    /**
     * Count of consecutive init attempts that left the runner stopped; reset to zero when an init
     * succeeds.
     */
    AtomicInteger initFailures = new AtomicInteger(0);
    private AtomicBoolean batteryMonitoring = new AtomicBoolean(false);
    /**
     * Set when launching is refused with RejectedExecutionException; startWatchdog then stops
     * creating watchdogs.
     */
    private AtomicBoolean rejectedInit = new AtomicBoolean(false);
    protected ShellRunner shellRunner = null;
    /**
     * When true, swipeAlongPath sends a plain swipe command instead of a computed point path.
     */
    private boolean simpleSwipe = false;
    private PortForwarder portForwarder = null;
    protected StepReporter stepReporter;
    protected HashMap<String, String> settings;
    private UiAutomatorRunner launcher;
    /**
     * Last block sent by applyAppBlock, kept so reinitIfNeeded can send it again to a relaunched
     * runner.
     */
    private BlockInstractions appBlock = null;
    /**
     * Becomes true after the first applyLocation, so the location getters and setters apply the
     * controller only once.
     */
    protected AtomicBoolean mockLocationEnabled = new AtomicBoolean(false);
    private DeviceSdk processMatcher;
    /**
     * True while at least one data monitor is attached, so reinitIfNeeded restarts data monitoring
     * on a new runner.
     */
    private AtomicBoolean dataMonitoring = new AtomicBoolean(false);
    private BatteryMonitorMethod batteryMethod = defaultBatteryMethod;
    /**
     * Display sizes cached per orientation by getDisplaySize; this class only fills them while
     * they are null.
     */
    private Dimension landscapeDisplay, portraitDisplay;
    /**
     * Serializes adding and removing data monitors, so the first add and the last remove start and
     * stop monitoring exactly once.
     */
    private final Object dataMonitorLock = new Object();

    /**
     * Only builds helpers here: the mock location controller for the Android version, a process
     * matcher for the serial and SDK, and the screen monitor. Nothing talks to the runner until
     * init() is called.
     */
    public OldUiAutomatorDevice(DeviceInfoImpl deviceInfo, PortForwarder portForwarder, ShellRunner shellRunner,
                                StepReporter stepReporter, HashMap<String, String> settings,
                                AndroidDevice device, StreamSettings imageSettings) {
        this.deviceInfo = deviceInfo;
        this.portForwarder = portForwarder;
        this.shellRunner = shellRunner;
        this.stepReporter = stepReporter;
        this.settings = settings;
        this.imageSettings = imageSettings;
        this.device = device;
        mockLocationController = new MockLocationController(shellRunner, deviceInfo.getAndroidVersion());
        this.processMatcher = DeviceSdk.forSerial(deviceInfo.getSerialNumber(), DeviceSdk.getSdkVersion(device));
        screenMonitor = new UiAutomatorScreenMonitor(deviceInfo);
    }

    /**
     * The watchdog is started in finally, so it runs even when initAutomator throws, unless
     * startWatchdog's own checks stop it.
     */
    public void init() {
        try {
            initAutomator();
        } finally {
            startWatchdog();
        }
    }
    /**
     * Checks isRunning before and after taking closeLock, so concurrent callers launch the runner
     * at most once. On failure it waits 500 ms, checks that the device is interactive and tries
     * the whole launch sequence one more time.
     */
    private void initAutomator() {
        if (!isRunning()) {
            synchronized (closeLock) {
                if (!isRunning()) {
                    boolean success = false;
                    try {
                        _log.info("try to init automator on " + deviceInfo.getSerialNumber());
                        initSessionIds();
                        startAutomator();
                        startScreenServer();
                        success = true;
                        _log.info("init UiAutomator on " + deviceInfo.getSerialNumber() + " finished.");
                    } catch (Exception e) {
                        // retry once after checking that the device is interactive
                        _log.warn("initAutomator: Failed to init automator on. " + deviceInfo.getSerialNumber() + " Retrying..", e);
                        Waiter.sleep(500);
                        waitForInteractive();
                        try {
                            initSessionIds();
                            startAutomator();
                            startScreenServer();
                            success = true;
                        } catch (RejectedExecutionException e1) {
                            _log.error("Failed to init UiAutomator " + deviceInfo.getSerialNumber() +": - will assume Seetest is shutting down", e1);
                            rejectedInit.set(true);
                            close();
                            throw e1;
                        } catch (Exception e1) {
                            String msg = "Failed to init automator on " + deviceInfo.getSerialNumber();
                            _log.error(msg, e1);
                            close();
                            throw new InternalException(e, msg, "DEVICE_INTERACTION");
                        }
                    } finally {
                        // Also runs when waitForInteractive throws, so any failed attempt raises
                        // the failure count and a success resets it and stores state 0 for this
                        // serial.
                        if (isRunning()) {
                            initFailures.set(0);
                            setInitState(0);
                        } else {
                            initFailures.incrementAndGet();
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks readiness twice, 1.5 s apart, and throws if the device is still not ready on the
     * second check.
     */
    private void waitForInteractive() {
        if (!AndroidDeviceUtils.isDeviceReady(device)) {
            Waiter.sleep(1500);
            if (!AndroidDeviceUtils.isDeviceReady(device)) {
                throw new InternalException(null, "Cannot init UiAutomator when device is not interactive", "DEVICE_INTERACTION");
            }
        }
    }

    protected String getRunnerName() {
        return uiAutomatorRunnerName;
    }

    @Override
    @Deprecated
    public String getDisplayMetricsJson() {
        // The comparison is strict, so version 4.1 itself is rejected along with every older
        // version.
        if (deviceInfo.getAndroidVersion() > 4.1) {
            return executeCommand(true, false, "displaymetrics", true);
        } else {
            throw new InternalException(null, "getDisplayMetrics method not supported for devices version 4.1 or lower", "OPERATION_FAILURE");
        }
    }

    private Dimension fetchDisplaySize() {
        if (deviceInfo.getAndroidVersion() > 4.1) {
            final String metricsJson = executeCommand(true, false, "displaymetrics", true);
            // Gson fills Dimension's public width and height fields by name, so a reply like
            // {"width":1080,"height":1920} gives a 1080x1920 size.
            final Dimension dimension = new Gson().fromJson(metricsJson, Dimension.class);
            return dimension;
        } else {
            throw new InternalException(null, "getDisplayMetrics method not supported for devices version 4.1 or lower", "OPERATION_FAILURE");
        }
    }

    @Override
    public Dimension getDisplaySize() {
        // Any orientation above 0 is treated as landscape. The first call in each orientation asks
        // the device, and later calls reuse that cached size.
        if (getOrientation() > 0) {
            if (landscapeDisplay == null) {
                landscapeDisplay = fetchDisplaySize();
            }
            return landscapeDisplay;

        } else {
            if (portraitDisplay == null) {
                portraitDisplay = fetchDisplaySize();
            }
            return portraitDisplay;
        }
    }

    @Override
    public void addScreenListener(ScreenListener listener) {
        screenMonitor.addScreenListener(listener);
    }

    @Override
    public void removeScreenListener(ScreenListener listener) {
        screenMonitor.removeScreenListener(listener);
    }

    @Override
    public int getOrientation() {
        return screenMonitor.getOrientation();
    }

    @Override
    public void addAppBlockListener(DeviceAppBlockEventListener listener) {
        this.screenMonitor.setAppBlockListener(listener);
    }
    @Override
    public MockLocation getMockLocation() {
        // The controller is applied on first use, so reading, setting or clearing a location works
        // without an explicit applyLocation call.
        if (!mockLocationEnabled.get()) {
            applyLocation();
        }
        return mockLocationController.getMockLocation();
    }

    @Override
    public boolean hasLocation() {
        return mockLocationController.hasLocation();
    }

    @Override
    public void applyLocation() {
        mockLocationController.applyLocation();
        mockLocationEnabled.set(true);
    }

    @Override
    public void setLocation(MockLocation location) {
        if (!mockLocationEnabled.get()) {
            applyLocation();
        }
        mockLocationController.setLocation(location);
    }

    @Override
    public void clearLocation() {
        if (!mockLocationEnabled.get()) {
            applyLocation();
        }
        mockLocationController.clearLocation();
    }

    @Override
    public boolean supportsLockScreen() {
        return false;
    }

    public boolean isScreenRunning() {
        return screenMonitor.hasScreenListeners();
    }

    @Override
    public void setLockScreenDisplay(boolean display) {
        _log.warn("lockScreenDisplay is not supported on UiAutomator1. Ignoring.");
    }

    @Override
    public Ternary getScreenLockState() {
        return Ternary.DONT_CARE;
    }

    /**
     * Relaunches only when isRunning is false and then restores the monitoring and the app block
     * that were active before. Every failure is logged and swallowed, so the caller's command then
     * fails on the missing socket instead.
     */
    final void reinitIfNeeded() {
        if (!isRunning()) {
            try {
                initAutomator();
                if (dataMonitoring.get()) {
                    // false keeps executeCommand from calling reinitIfNeeded again, which would
                    // recurse while the runner is still coming up.
                    startDataMonitoring(false);
                }
                if (batteryMonitoring.get()) {
                    try {
                        // The non-forced path keeps an existing BATTERY tag, so the tag list is
                        // sent only if it actually changed.
                        startBatteryMonitor(false);
                    } catch (InternalException e) {
                        _log.warn("Faield to reInit battery monitor", e);
                    }
                }
                if (appBlock != null) {
                    if (isRunning()) {
                        try {
                            // Sent only when init succeeded, and with ack false so executeCommand
                            // does not try a relaunch of its own.
                            applyAppBlock(appBlock, false);
                        } catch (Exception e) {
                            _log.error("Failed to rest app block", e);
                        }
                    }
                }
            } catch (Exception e) {
                _log.warn("Unsuccessful init automator attempt for " + deviceInfo.getSerialNumber(), e);
            }


        }
    }

    /**
     * Returns the previous state for this serial, or null if none was stored.
     */
    protected Integer setInitState(int state) {
        return automatorStates.put(deviceInfo.getSerialNumber(), state);
    }

    protected Integer getInitState() {
        return automatorStates.get(deviceInfo.getSerialNumber());
    }

    /**
     * Order matters: old runners are stopped and old sockets closed before the launch, and the
     * command socket is connected only after the runner process is seen on the device.
     */
    private synchronized void startAutomator() {
        try {
            String serial = deviceInfo.getSerialNumber();
            _log.info("UiAutomator init on " + deviceInfo.getSerialNumber());
            killOldAutomator(processMatcher);
            close();
            // The jar is pushed only the first time this serial appears in the static map.
            if (isNotInitialized()) {
                pushAutomatorFile();
            }
            // Must match the commandServerPort value that buildExtraArgs passes to the runner.
            int commandPort = screenServerPort + 1;
            launchAutomator(buildLaunchCommand(), commandPort);
            if (!waitForAutomatorRunning()) {
                throw new InternalException(null, "Failed to run UiAutomator on " + serial + " - Operation Timed-out. ", "OPERATION_FAILURE");
            }
            connectAutomatorSocket(commandPort);

            // Short pause after connecting before the runner is reported ready and marked running.
            Waiter.sleep(500);
            stepReporter.setAutomatorReady(true);
            automatorRunning.set(true);
        } finally {
            // The key is added even when the launch failed, so a retry within this process does
            // not push the jar again.
            ensureInitStateKey();
        }
    }

    protected void ensureInitStateKey() {
        if (!automatorStates.containsKey(deviceInfo.getSerialNumber())) {
            automatorStates.put(deviceInfo.getSerialNumber(), 0);
        }
    }

    /**
     * Produces an argument list such as shell uiautomator runtest UIAutomator.jar -c
     * com.torlelin.uiautomator.UIExecutor followed by the -e key value pairs from buildExtraArgs.
     */
    protected ArrayList<String> buildLaunchCommand() {
        ArrayList<String> command = new ArrayList<String>();
        command.add("shell");
        command.add("uiautomator");
        command.add("runtest");
        command.add("UIAutomator.jar");
        command.add("-c");
        command.add(uiExecutorClassName);
        command.addAll(buildExtraArgs());
        return command;
    }

    /**
     * Each setting becomes an -e name value triple read by the runner, for example -e
     * screenServerPort 5000 -e commandServerPort 5001 -e monitorServerPort 5002.
     */
    protected ArrayList<String> buildExtraArgs() {
        int quality = imageSettings.getQuality();
        // AndroidDeviceController.initUiAutomator passes the image rate and window size as width and height.
        int imageRate = imageSettings.getWidth();
        int windowSize = imageSettings.getHeight();
        int rate = imageSettings.getRate();

        int commandPort = screenServerPort + 1;
        int monitorServerPort = screenServerPort + 2;
        ArrayList<String> extraArgs = new ArrayList<String>();

        extraArgs.add("-e");
        extraArgs.add("screenServerPort");
        extraArgs.add(String.valueOf(screenServerPort));
        extraArgs.add("-e");
        extraArgs.add("commandServerPort");
        extraArgs.add(String.valueOf(commandPort));
        extraArgs.add("-e");
        extraArgs.add("monitorServerPort");
        extraArgs.add(String.valueOf(monitorServerPort));
        extraArgs.add("-e");
        extraArgs.add("emulator");
        // true only when the emulator setting is exactly the text true; a missing or other value
        // sends false.
        extraArgs.add(Boolean.toString("true".equals(settings.get("emulator"))));
        extraArgs.add("-e");
        extraArgs.add("quality");
        extraArgs.add(Integer.toString(quality));
        extraArgs.add("-e");
        extraArgs.add("windowSize");
        extraArgs.add(Integer.toString(windowSize));
        extraArgs.add("-e");
        extraArgs.add("imageRate");
        extraArgs.add(Integer.toString(imageRate));
        extraArgs.add("-e");
        extraArgs.add("screenRate");
        extraArgs.add(Integer.toString(rate));
        extraArgs.add("-e");
        extraArgs.add("id");
        // The session id set by initSessionIds, so each launch carries a new UUID.
        extraArgs.add(id);
        return extraArgs;
    }

    @SneakyThrows
    private void launchAutomator(final ArrayList<String> command, int commandPort) {
        launcher = new UiAutomatorRunner(shellRunner, command);
        launcher.setPriority(Thread.MAX_PRIORITY);
        launcher.setName("AutomatorLauncher: " + deviceInfo.getSerialNumber());
        _log.debug("Starting UiAutomation " + id + " on device "
                + deviceInfo.getSerialNumber() + ": " + screenServerPort + ", "
                + commandPort);
        launcher.start();
        // wait at most 6 seconds for the launcher
        launcher.join(6000);
        if (launcher.failed) {
            _log.warn("automatorLauncher failed on " + deviceInfo.getSerialNumber());
            throw new InternalException(null, "automatorLauncher failed - device " + deviceInfo.getSerialNumber() + " not ready",
                    "DEVICE_INTERACTION");
        }
    }

    /**
     * Errors from terminate are swallowed, and the reference is cleared only when terminate
     * returns normally.
     */
    private void terminateLauncher() {
        if (launcher != null) {
            try {
                launcher.terminate();
                launcher = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks once at once, then once a second. For example, a runner that appears on the third
     * poll returns true after about 3 s, while one that never appears returns false after the
     * first poll past 18 s.
     */
    private boolean waitForAutomatorRunning() {

        long startingTime = System.currentTimeMillis();
        boolean isRunning = AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), processMatcher);
        while (!isRunning) {
            Waiter.sleep(1000);
            isRunning = AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), processMatcher);
            if (isRunning) {
                _log.error("UIAutomator on " + deviceInfo.getSerialNumber() + " is running ");
                return true;
            }
            if (System.currentTimeMillis() - startingTime > 18000) {
                _log.error("UIAutomator on " + deviceInfo.getSerialNumber() + " did not run after " + (System.currentTimeMillis() - startingTime));
                break;
            }
        }
        return isRunning;
    }

    @SneakyThrows
    private void connectAutomatorSocket(int commandPort) {
        _log.info("init UiAutomator connection on " + deviceInfo.getSerialNumber());
        InetSocketAddress commandAddress = portForwarder.openForward(-1, commandPort, commandSocketName);

        IOUtils.closeQuietly(socket);
        _log.debug("create port forward to automator: " + commandAddress);
        socket = portForwarder.connect(commandAddress, SO_TIMEOUT);
        socket.setKeepAlive(true);
        // OutputStreamWriter and InputStreamReader are built without a charset here, so they use
        // the platform default encoding.
        socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        _log.debug("Init socket to automator: " + commandAddress + " on " + deviceInfo.getSerialNumber());
    }

    /**
     * Pushes the jar to /data/local/tmp under its own file name and reports the step. Any failure,
     * including a wrapped push error, is reported as a failed step and rethrown as a
     * RuntimeException.
     */
    protected void pushAutomatorFile() {
        try {
            stepReporter.startStep(" 3.5.2.1 Push UIAutomator file");
            final File file = AndroidDeviceUtils.getUiAutomatorJar();
            _log.debug("Pushing UiAutomation to " + deviceInfo.getSerialNumber());
            long currentTime = System.currentTimeMillis();
            try {
                device.pushFile(file.getAbsolutePath(), "/data/local/tmp/" + file.getName());
            } catch (Exception e1) {
                String msg = "Failed to push uiautomator file " + e1.getMessage() + " to " + deviceInfo.getSerialNumber();
                throw new InternalException(e1, msg, "DEVICE_INTERACTION");
            }
            _log.debug("push: " + (System.currentTimeMillis() - currentTime));
            stepReporter.endStep(" 3.5.2.1 Push UIAutomator file", "Success");
        } catch (Exception e) {
            stepReporter.failStep(" 3.5.2.1 Push UIAutomator file", "Failure", e);
            throw new RuntimeException("Failed to push UIAutomator file", e);
        }
    }

    /**
     * Escalates only while the runner process is still found: force-stop first, then kill the
     * package processes, then clear the app data. A process that survives all three, or any
     * exception, is only logged.
     */
    private void killOldAutomator(DeviceSdk sdk) {
        try {
            terminateLauncher();
            if (AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), sdk)) {
                _log.info("killing old uiautomator on " + deviceInfo.getSerialNumber());
                AndroidDeviceUtils.forceStopApp(getRunnerName(), shellRunner);
                if (AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), sdk)) {
                    AndroidDeviceUtils.killPackageProcesses(shellRunner, getRunnerName(), sdk);
                    if (AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), sdk)) {
                        AndroidDeviceUtils.clearAppData(shellRunner, getRunnerName());
                        if (AndroidDeviceUtils.isProcessRunning(shellRunner, getRunnerName(), sdk)) {
                            _log.warn("Failed to kill old UiAutomator process");
                        }
                    }
                }
            }
        } catch (Exception e) {
            _log.warn("cannot kill old uiautomator process", e);
        }
    }

    /**
     * True when this serial has no entry in the shared map, which startAutomator treats as "jar
     * not pushed yet".
     */
    protected boolean isNotInitialized() {
        return !automatorStates.containsKey(deviceInfo.getSerialNumber());
    }

    /**
     * The screen socket is opened only after the command socket is connected, and any failure is
     * reported as a failed step and turned into an InternalException.
     */
    private void startScreenServer() {
        try {
            stepReporter.startStep(" 3.5.2.2 Screen Server Started");
            screenMonitor.startMonitoring(createScreenSocket());
            stepReporter.endStep(" 3.5.2.2 Screen Server Started", "Success");
        } catch (Exception e) {
            stepReporter.failStep(" 3.5.2.2 Screen Server Started", "Failure", e);
            throw new InternalException(null, "Failed to start screen monitoring for device "+deviceInfo.getSerialNumber(),
                    "OPERATION_FAILURE");
        }
    }

    /**
     * Running means the command side was marked started and the screen monitor, if present, still
     * runs; either one stopping makes the next reInit command relaunch.
     */
    final boolean isRunning() {
        return automatorRunning.get()
                && ((this.screenMonitor == null) || screenMonitor.isRunning());
    }

    /**
     * No watchdog is created while the device is not interactive, after a rejected init, or while
     * disabled. A dead watchdog is finished and replaced, and a live one is kept.
     */
    private synchronized void startWatchdog() {
        if (!AndroidDeviceUtils.isDeviceReady(device) || rejectedInit.get()) {
            _log.warn("Did not start watchdogMonitor for device " + device.getSerialNumber() + ", device is not interactive.");
        } else if (!watchdogDisabled.get()) {
            if (watchdog == null || !(watchdog.isAlive())) {
                if (watchdog != null) {
                    watchdog.finish();
                }
                _log.debug("Create Automator watchDog monitor " + deviceInfo.getSerialNumber());
                watchdog = new UiAutomatorWatchDog(this);
                watchdog.start();
            }
        }
    }

    @Override
    public String getCurrentActivity() {
        return screenMonitor.getCurrentActivity();
    }

    @Override
    public String getRestrictActivity() {
        return screenMonitor.getCurrentActivity();
    }

    @Override
    public String getCurrentApp() {
        return screenMonitor.getCurrentApp();
    }

    @Override
    public void setScreenRunMode(ScreenRunMode mode) {
        screenMonitor.setScreenMode(mode);
    }

    @Override
    public boolean addDeviceEventListener(ForwardListener forward) {
        return forward != null
                && screenMonitor != null
                && screenMonitor.hasWatchedItem(forward);
    }

    @Override
    public void removeDeviceEventListener(ForwardListener forward) {
        if (forward != null && screenMonitor != null) {
            screenMonitor.addWatchedItem(forward);
        }
    }

    public ImageInfo getImage(long frameId) {
        return screenMonitor.getImage(frameId);
    }

    public void setAndroidDevice(final AndroidDevice androidDev) {
        this.device = androidDev;
    }

    /**
     * Maps the three known orientation keys to runner commands. An unknown key, a reply other than
     * true, or any exception gives false.
     */
    @Override
    public boolean setOrientation(String orientation) {
        _log.info("Automator set Orientation to " + orientation);
        try {
            String result = "false";
            if (Orientation.AUTO_ROTATE.equalsKey(orientation)) {
                result = executeCommand(true, false, "unfreezeRotation", true);
            } else if (Orientation.PORTRAIT.equalsKey(orientation)) {
                result = executeCommand(true, false, "portrait", true);
            } else if (Orientation.LANDSCAPE.equalsKey(orientation)) {
                result = executeCommand(true, false, "landscape", true);
            } else {
                _log.warn(orientation + " orientation is not supported");
            }
            if ("true".equalsIgnoreCase(result)) {
                return true;
            } else {
                _log.warn("failed to set orientation to " + orientation);
                return false;
            }

        } catch (Exception e) {
            _log.error("failed to set orientation to " + orientation, e);
            return false;
        }
    }

    @Override
    public String dumpWindowHierarchy() {
        // Returns the runner's newDump reply as text, or null when the command fails.
        return executeCommand(true, false, "newDump", true);
    }

    @Override
    public void closeRecentApps() {
        throw new InternalException(null, "closeRecentApps operation is not supported on UiAutomator 1", "OPERATION_FAILURE");
    }

    @Override
    public String dumpAllWindowsHierarchy() {
        throw new UnsupportedOperationException("dumpAllWindowsHierarchy");
    }

    /**
     * Stops the launcher, the screen monitor and the socket connections in that order. It can be
     * called while closeLock is already held because the monitor is reentrant.
     */
    private void close() {
        _log.debug("Uiautomator Close on " + deviceInfo.getSerialNumber());
        synchronized (closeLock) {
            terminateLauncher();
            stopScreenCollection();
            closeConnections();
        }
    }

    @Override
    public void terminate() {
        synchronized (closeLock) {
            _log.info("Uiautomator Terminate on " + deviceInfo.getSerialNumber());
            if (watchdog != null) {
                watchdog.finish();
            }
            // ask the automator to exit gracefully if possible
            if (device.isOnline()) {
                try {
                    // reInit false means a stopped runner is not relaunched just to receive exit,
                    // and no reply is awaited; any error is ignored.
                    sendCommand(false, false, "exit", false);
                    _log.info("exit Automator on " + deviceInfo.getSerialNumber());
                } catch (Exception e) {
                }
            }
            close();
        }
    }

    private void stopScreenCollection() {
        _log.info("Stop Screen Collection on " + deviceInfo.getSerialNumber());
        if (screenMonitor != null) {
            screenMonitor.close();
        }
    }

    /**
     * Each stream and the socket is cleared only when its close succeeds. The forwards are removed
     * last, after the socket that used them.
     */
    private void closeConnections() {
        _log.debug("Close UiAutomator Connections " + deviceInfo.getSerialNumber());
        if (socketReader != null) {
            try {
                socketReader.close();
                socketReader = null;
            } catch (Exception e) {
            }
        }
        if (socketWriter != null) {
            try {
                socketWriter.close();
                socketWriter = null;
            } catch (Exception e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                _log.warn("Failed to close uiautomator socket", e);
            }
        }
        closePortForwards();
    }

    /**
     * The screen forward is removed only when a screen monitor exists, and removal errors are
     * logged only while the device is still online.
     */
    private void closePortForwards() {
        try {
            portForwarder.removeForward(commandSocketName);
        } catch (Exception e) {
            if (device.isOnline()) {
                _log.error("cannot close uiautomator forwarding", e);
            }
        }
        try {
            if (screenMonitor != null) {
                portForwarder.removeForward(screenSocketName);
            }
        } catch (Exception e) {
            if (device.isOnline()) {
                _log.error("Failed to close uiautomator screen forwarding", e);
            }
        }
    }
    @Override
    public boolean click(int x, int y) {
        _log.info("Automator click at x: " + x + ", y: " + y);
        String useUiAutomatorClick = settings.get("click.useUiAutomatorClick");
        String result = "";
        if (useUiAutomatorClick != null && useUiAutomatorClick.equalsIgnoreCase("true")) {
            result = executeCommand(true, true, "click", true, "i:" + String.valueOf(x), "i:" + String.valueOf(y));
        } else {

            String clickValue = settings.get("click.value");
            // Defaults used when click.value is missing or has fewer than three comma-separated
            // parts; extra parts beyond the third are ignored.
            String[] clickValues = {"1", "1", "0.5"};
            if (clickValue != null) {
                String[] temp = clickValue.split(",");
                // A click.value with fewer than three comma-separated parts is ignored in favour of
                // the defaults.
                if (temp.length < 3) {
                    _log.warn("cannot get click values, will use the default values.");
                } else {
                    clickValues = temp;
                }
            }

            result = executeCommand(true, false, "performClick", true, String.valueOf(x), String.valueOf(y), clickValues[0], clickValues[1], clickValues[2]);
        }
        // A reply other than true falls back to a 500 ms longClick at the same point.
        if (!"true".equalsIgnoreCase(result)) {
            _log.error("Failed to perform click");

            longClick(x, y, 500);
            return true;

        } else {
            return true;
        }
    }

    @Override
    public boolean doubleClick(int x, int y, long duration) {
        _log.info("Automator double click at x: " + x + ", y: " + y);
        String result = executeCommand(true, false, "doubleClick", true, String.valueOf(x), String.valueOf(y), String.valueOf(duration));
        if (!"OK".equalsIgnoreCase(result)) {
            _log.error("Failed to perform click");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean longClick(int x, int y, long duration) {
        String result = executeCommand(true, false, "longClick", true, String.valueOf(x), String.valueOf(y), String.valueOf(duration));
        return "true".equals(result);
    }

    @Override
    public boolean touchDown(int x, int y) {
        return sendTouchDown(x, y, true);
    }

    /**
     * With isACK false the command is written without reading a reply, so the method returns true
     * whatever happens on the device.
     */
    @Override
    public boolean sendTouchDown(int x, int y, boolean isACK) {
        String result = executeCommand(true, false, "touchDown", isACK, String.valueOf(x), String.valueOf(y));
        if (!isACK) {
            return true;
        }
        if ("true".equals(result)) {

            return true;
        } else {

            return false;
        }
    }

    @Override
    public boolean touchUp(int x, int y) {
        return sendTouchUp(x, y, true);
    }

    @Override
    public boolean sendTouchUp(int x, int y, boolean isACK) {
        String result = executeCommand(true, false, "touchUp", isACK, String.valueOf(x), String.valueOf(y));
        if (!isACK) {
            return true;
        }
        if ("true".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchMove(int x, int y) {
        return sendTouchMove(x, y, true);
    }

    @Override
    public boolean sendTouchMove(int x, int y, boolean waitForAck) {
        String result = executeCommand(true, false, "touchMove", waitForAck, String.valueOf(x), String.valueOf(y));
        if (!waitForAck) {
            return true;
        }
        if ("true".equals(result)) {
            return true;
        } else {

            return false;
        }
    }

    @Override
    public String getForegroundPackage() {
        return executeCommand(true, false, "foregroundPackage", true);
    }

    @Override
    public void sendTwoPointerGesture(Point start1, Point start2, Point end1, Point end2, int duration) {
        // Sends start2, end2, start1, end1, so each pointer's start point is followed by its end
        // point, then the duration. No reply is awaited.
        executeCommand(true, false, "performTwoPointerGesture", false, String.valueOf(start2.x), String.valueOf(start2.y),
                String.valueOf(end2.x), String.valueOf(end2.y),
                String.valueOf(start1.x), String.valueOf(start1.y),
                String.valueOf(end1.x), String.valueOf(end1.y),
                Integer.toString(duration));

    }


    @Override
    public boolean swipe(final int fromX, final int fromY, final int toX, final int toY, long step) {
        String result = executeCommand(true, true, "swipe", true, "i:" + String.valueOf(fromX), "i:" + String.valueOf(fromY), "i:" + String.valueOf(toX), "i:" + String.valueOf(toY), "i:" + String.valueOf(step));
        return "true".equals(result);
    }

    @Override
    public boolean swipeAlongPath(long duration, int fromX, int fromY, int toX, int toY, long numberOfSteps, boolean easingEnabled, Dimension displayDimensions) {
        _log.debug("Automator swipe from x: " + fromX + ", y: " + fromY);
        long localStep = numberOfSteps / 2;
        if (localStep <= 0) {
            localStep = 5;
        }
        if (simpleSwipe) {
            return swipe(fromX, fromY, toX, toY, localStep);
        }
        if (duration <= 0) {
            duration = 5;
        }
        String result = executeCommand(true, false, "swipe2", true, buildSwipePoints(fromX, fromY, toX, toY, duration, localStep, easingEnabled, displayDimensions));
        return "true".equals(result);
    }

    /**
     * Builds a JSON array of points: duration/10 copies of the start, a straight walk in
     * numberOfSteps/100 increments, then copies of the end. For example from (100,100) to
     * (300,500) with duration 50 and 200 steps gives 5 starts, a walk of (100,100), (200,300),
     * (300,500), (300,500), and four ends, 13 points in all.
     */
    private String buildSwipePoints(int fromX, int fromY, int toX, int toY, long duration, long numberOfSteps, boolean easingEnabled, Dimension displayDimensions) {
        Point start = new Point(fromX, fromY);
        int slowStartSteps = (int) (duration / 10);
        int regularSteps = (int) (numberOfSteps / 100);
        if (regularSteps < 1) {
            regularSteps = 1;
        }
        double changeInX = (double) (toX - fromX) / regularSteps;
        double changeInY = (double) (toY - fromY) / regularSteps;
        // Length is slow-start points plus regular points plus 6, so the walk gets regularSteps+2
        // entries and the end point gets the last 4.
        final Point[] points = new Point[slowStartSteps + regularSteps + 6];
        int index = 0;
        double currentX = fromX, currentY = fromY;
        // slow start
        while (index < slowStartSteps) {
            points[index] = start;
            index++;
        }
        // regular steps
        final int stopIteration = points.length - 4;
        final double minX = Math.min(fromX, toX);
        final double minY = Math.min(fromY, toY);
        final double maxX = Math.max(fromX, toX);
        final double maxY = Math.max(fromY, toY);
        while (index < stopIteration) {
            points[index] = new Point((int) currentX, (int) currentY);
            // The last walking entry does not advance, and clamping to the start-end box keeps the
            // walk from overshooting the end point.
            if (index < stopIteration - 1) {
                currentX = clamp(currentX + changeInX, minX, maxX);
                currentY = clamp(currentY + changeInY, minY, maxY);
            }
            index++;
        }
        // final destinations
        while (index < points.length) {
            points[index] = new Point(toX, toY);
            index++;
        }
        // Every point is finally clamped into 0..width and 0..height, so a gesture partly
        // off-screen is pushed to the display edge.
        for (Point point : points) {
            point.x = clamp(point.x, 0, displayDimensions.width);
            point.y = clamp(point.y, 0, displayDimensions.height);
        }

        return new Gson().toJson(points);
    }

    /**
     * Returns min when actual is below it, max when above it, and actual otherwise; doubles and
     * ints are boxed to Double and Integer for the comparison.
     */
    private <T extends Comparable<T>> T clamp(T actual, T min, T max) {
        return actual.compareTo(min) < 0 ? min : (actual.compareTo(max) > 0 ? max : actual);
    }
    @SneakyThrows
    protected String executeCommand(boolean reInit, boolean useMethodPrefix, String command, boolean waitForResult, String... params) {
        try {
            String result = sendCommand(reInit, useMethodPrefix, command, waitForResult, params);
            return result;
        } catch (IOException e) {
            // Automator may be restarted and the command should be re-executed
            _log.warn("Failed to execute " + command + " , Retrying .. ");
            Waiter.sleep(1000);
            return sendCommand(reInit, useMethodPrefix, command, waitForResult, params);
        }
    }

    @SneakyThrows
    private String sendCommand(boolean reInit, boolean useMethodPrefix, String command, boolean waitForResult, String... params) throws IOException {
        // reInit true relaunches a stopped runner first, while reInit false skips the command and
        // returns null when the runner is not running.
        if (reInit) {
            reinitIfNeeded();
        } else if (!isRunning()) {
            _log.warn("will not execute " + command + ", UiAutomator is not running.");
            return null;
        }
        int index = 0;
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        jsonObject.put("response", String.valueOf(waitForResult));
        if (useMethodPrefix) {
            jsonObject.put("command", "method");
            jsonArray.put(index++, "method:" + command);
        } else {
            jsonObject.put("command", command);
        }
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // A leading shell parameter is dropped; it is only skipped at position 0.
                if (i == 0 && "shell".equals(params[i])) {
                    continue;
                }
                jsonArray.put(index++, params[i]);
            }
        }
        jsonObject.put("params", jsonArray);
        // These checks run before the lock is taken, so a missing or closed socket fails at once
        // with an IOException that executeCommand retries.
        if (socket == null) {
            throw new IOException("The ui automation socket is not initialized yet");
        }
        if (socket.isClosed()) {
            throw new IOException("The ui automation socket is closed");
        }
        commandLock.lock();
        try {
            final String json = jsonObject.toString();
            long start;
            start = System.currentTimeMillis();
            _log.trace("send command: " + json);
            // The runner reads commands line by line, so the newline ends each command.
            socketWriter.write(json + "\n");
            socketWriter.flush();
            _log.debug("Write method: " + command + " took " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            // Without waitForResult nothing is read, and the method returns null.
            if (waitForResult) {
                final String readLine = socketReader.readLine();
                _log.debug("Read response from: " + command + " took " + (System.currentTimeMillis() - start));
                if (readLine == null) {
                    _log.error("UIAutomator reader failed, method name = " + command);
                } else {
                    // The reply is a JSON line with a result string and a status flag; a false
                    // status logs the result and returns null.
                    final JSONObject resultJson = new JSONObject(readLine);
                    final String result = resultJson.getString("result");
                    if (!resultJson.getBoolean("status")) {
                        _log.error("Operation failed: " + result);
                        return null;
                    }
                    return result;
                }
            }
        } catch (IOException e) {
            if (socket != null && !socket.isClosed()) {
                _log.error("automator failed - socket failed ", e);
            }
            // getAndSet lets only the first caller that sees the failure close the connection, and
            // the IOException is rethrown for the retry in executeCommand.
            if (automatorRunning.getAndSet(false) == true) {
                // release the command lock before closing the connection
                try {
                    commandLock.unlock();
                } catch (Exception e1) {
                }
                close();
            }
            throw e;
        } catch (Exception e) {
            _log.debug("UIAutomator reader failed ", e);
        } finally {
            try {
                commandLock.unlock();
            } catch (Exception e1) {
            }
        }
        return null;
    }
    @Override
    public Rectangle identifyObject(String type, String value, int timeout, boolean clickOnUiObject, boolean setUiObjectText,
                                    String text) {
        String command = "identify";
        String hexString = null;
        if (clickOnUiObject) {
            command = "identify_click";
        } else if (setUiObjectText) {
            command = "identify_sendtext";
            hexString = EncryptUtils.utf8ToHex(text);
        }
        // When no text is sent, String.valueOf on the null hex string passes the literal text null
        // as the fourth parameter.
        final String result = executeCommand(true, false, command, true, type, value, Integer.toString(timeout), String.valueOf(hexString));
        if (result == null) {
            throw new RuntimeException("Failed to identify element: " + value);
        }
        // Replies that start with error: or contain object not exists are thrown as
        // RuntimeException with the reply as message.
        if (result.startsWith("error:") || result.contains("object not exists")) {
            throw new RuntimeException(result);
        }
        final String[] split = result.split("\\,");
        Rectangle rectangle = new Rectangle(Integer.parseInt(split[0]),
                Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
        return rectangle;
    }

    @Deprecated
    public boolean pressKey(AutomatorKey key, boolean isACK) {
        return pressKeyTimes(key, isACK, 1);
    }

    @Override
    public boolean injectText(String text) {
        if (!isAsciiOnly(text)) {
            _log.warn("Sending non-ASCII letters to android device is not supported");
            return false;
        }
        return "true".equals(executeCommand(true, false, "injectText", true, text));
    }

    private static boolean isAsciiOnly(String text) {
        return CharMatcher.ascii().matchesAllOf(text);
    }
    @Override
    public boolean pressKeyTimes(AutomatorKey key, boolean isACK, int times) {
        String result = null;
        long start = System.currentTimeMillis();
        // A missing configuration value counts as false, so fast keyboard input is on by default.
        String disableFastKeyboardString = Funcs.defaultIfNull(AppConfiguration.getInstance().getProperty3("disable.fast.keyboard"), "false");
        boolean disableFastKeyboard = disableFastKeyboardString.equals("true") ? true : false;
        try {
            if (key.simpleText && !disableFastKeyboard) {
                result = executeCommand(true, false, "pressKeyNew", true, Integer.toString(key.keyCode), Integer.toString(key.metaState), Integer.toString(times));
            } else {
                result = executeCommand(true, false, "pressKeyCode", isACK, key.keyCode + "", key.metaState + "");
            }
            return "true".equals(result);
        } finally {
            _log.debug("Operation time: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Retries every 200 ms until the key succeeds or the timeout has passed. With 1000 ms that
     * allows about six attempts before false is returned.
     */
    private boolean pressKeyWithRetry(HardwareKey key, long timeout) {
        long start = System.currentTimeMillis();
        _log.debug("Key = " + key.name());
        while (!pressHardwareKey(key)) {
            _log.error("fail to send key, will retry soon");
            if (System.currentTimeMillis() - start > timeout) {
                _log.error("send key timeout");
                return false;
            } else {
                Waiter.sleep(200);
            }
        }
        return true;
    }

    @Override
    public boolean unlockDevice() {
        try {
            String result = executeCommand(true, false, "unlock", true);
            return "true".equals(result);
        } catch (Exception e) {
            _log.error("Failed to unlock device");
            return false;
        }
    }

    @Override
    public UiObject[] findUiObjects(String selector, boolean waitForUiObject) {
        throw new UnsupportedOperationException("findByUiAutomator");
    }

    @Override
    public boolean pressHardwareKey(HardwareKey key) {
        try {
            switch (key) {
                case BACK:
                    return "true".equals(executeCommand(true, true, "pressBack", true));
                case WAKE:
                    return "true".equals(executeCommand(true, true, "wakeUp", true));
                case ENTER:
                    return "true".equals(executeCommand(true, true, "pressEnter", true));
                case MENU:
                    return "true".equals(executeCommand(true, true, "pressMenu", true));
                case HOME:
                    return pressHomeKey();
                case DEL:
                    return "true".equals(executeCommand(true, true, "pressDelete", true));
                case DOWN:
                    return "true".equals(executeCommand(true, true, "pressDPadDown", true));
                case LEFT:
                    return "true".equals(executeCommand(true, true, "pressDPadLeft", true));
                case UP:
                    return "true".equals(executeCommand(true, true, "pressDPadUp", true));
                case RIGHT:
                    return "true".equals(executeCommand(true, true, "pressDPadRight", true));
                case RECENT_APPS:
                    return "true".equals(executeCommand(true, true, "pressRecentApps", true));
                case NOTIFICATION:
                    return "true".equals(executeCommand(true, true, "openNotification", true));
                case SETTINGS:
                    return "true".equals(executeCommand(true, true, "openQuickSettings", true));
                case SEARCH:
                    return "true".equals(executeCommand(true, true, "pressSearch", true));
                default:
                    throw new RuntimeException("Unsupported key: " + key);
            }
        } catch (Exception e) {
            _log.warn("Problem sending key", e);
        }
        return false;
    }

    /**
     * HOME is sent through this separate protected method, which subclasses can replace.
     */
    protected boolean pressHomeKey() {
        return "true".equals(executeCommand(true, true, "pressHome", true));
    }

    @Override
    public void waitForIdle() {
        try {
            executeCommand(true, false, "waitForIdle", true);
        } catch (Exception e) {
            _log.error("Uiautomator - exception while running waitForIdle ", e);
        }
    }

    @Override
    public boolean hasFingerprintHardware() {
        throw new UnsupportedOperationException("isFingerprintHardwareAvailable is not supported on UiAutomator1");
    }

    @Deprecated
    public void performPinchGesture(boolean zoomIn, int centerX, int centerY, int distance) {
        performPinch(zoomIn, false, centerX, centerY, distance);
    }

    /**
     * Both orientations place two points distance away from the center on opposite sides and send
     * them as one two-pointer gesture.
     */
    @Override
    public void performPinch(boolean zoomIn, boolean horizontal, int centerX, int centerY, int distance) {
        if (horizontal) {
            performHorizontalPinch(zoomIn, centerX, centerY, distance);
        } else {
            performVerticalPinch(zoomIn, centerX, centerY, distance);
        }
    }

    /**
     * For example center (500,800) with distance 200 uses (500,600) and (500,1000).
     */
    private void performVerticalPinch(boolean zoomIn, int centerX, int centerY, int distance) {
        final Point center = new Point(centerX, centerY);
        final Point top = new Point(centerX, centerY - distance);
        final Point bottom = new Point(centerX, centerY + distance);
        sendPinchGesture(zoomIn, top, center, bottom);
    }

    private void performHorizontalPinch(boolean zoomIn, int centerX, int centerY, int distance) {
        final Point center = new Point(centerX, centerY);
        final Point left = new Point(centerX - distance, centerY);
        final Point right = new Point(centerX + distance, centerY);
        sendPinchGesture(zoomIn, left, center, right);
    }

    /**
     * Both directions send the same points with a fixed duration of 10, in different order:
     * zoom-in sends close, far, center, center, and zoom-out sends center, center, close, far. No
     * reply is awaited.
     */
    private void sendPinchGesture(boolean zoomIn, Point closePoint, Point center, Point farPoint) {
        final String duration = "10";
        if (zoomIn) {
            executeCommand(true, false, "performTwoPointerGesture", false, String.valueOf(closePoint.x), String.valueOf(closePoint.y),
                    String.valueOf(farPoint.x), String.valueOf(farPoint.y),
                    String.valueOf(center.x), String.valueOf(center.y),
                    String.valueOf(center.x), String.valueOf(center.y),
                    duration);
        } else {
            executeCommand(true, false, "performTwoPointerGesture", false, String.valueOf(center.x), String.valueOf(center.y),
                    String.valueOf(center.x), String.valueOf(center.y),
                    String.valueOf(closePoint.x), String.valueOf(closePoint.y),
                    String.valueOf(farPoint.x), String.valueOf(farPoint.y),
                    duration);
        }
    }

    @Override
    @Deprecated
    public String runAdbCommand(String... args) {
        throw new InternalException(null, "Run adb command via UiAutomator is not supported", "OPERATION_FAILURE");
    }

    @Override
    public void sendKeys(final String str, int delay, boolean ack) {
        final String lowerCase = str.toLowerCase();
        for (int i = 0; i < str.length(); i++) {
            // i is advanced by the token length minus one because the loop adds one; {esc} has 5
            // characters, so i moves 4.
            if (lowerCase.startsWith("{esc}", i)) {
                i += 4;
                pressKeyWithRetry(HardwareKey.BACK, 1000);
            } else if (lowerCase.startsWith("{wake}", i)) {
                i += 5;
                pressHardwareKey(HardwareKey.WAKE);
            } else if (lowerCase.startsWith("{pinchin}", i)) {
                i += 8; // ignored
            } else if (lowerCase.startsWith("{enter}", i)) {
                i += 6;
                pressKeyWithRetry(HardwareKey.ENTER, 1000);
            } else if (lowerCase.startsWith("{f2}", i)) {
                i += 3;
                pressKeyWithRetry(HardwareKey.MENU, 1000);
            } else if (lowerCase.startsWith("{menu}", i)) {
                i += 5;
                pressKeyWithRetry(HardwareKey.MENU, 1000);
            } else if (lowerCase.startsWith("{script:", i) && lowerCase.endsWith("}")) {
                String temp = str.substring("{script:".length(), str.length() - 1);
                final String[] commands = temp.split(",");
                final String command = commands[0];
                final String[] params = new String[commands.length - 1];
                System.arraycopy(commands, 1, params, 0, commands.length - 1);
                try {
                    String result = executeCommand(true, false, command, true, params);
                    _log.info("result: " + result);
                    return;
                } catch (Exception e) {
                    _log.error("Unable to execute: " + str, e);
                    return;
                }
            } else if (lowerCase.startsWith("{recent_apps}", i)) {
                i += 12;
                pressKeyWithRetry(HardwareKey.RECENT_APPS, 1000);
            } else if (lowerCase.startsWith("{home}", i)) {
                // HOME waits for idle before and after the key press; a failed press adds a 500 ms
                // pause.
                i += 5;
                waitForIdle();
                if (!pressKeyWithRetry(HardwareKey.HOME, 1000)) {
                    _log.error("");
                    Waiter.sleep(500);
                }
                waitForIdle();
            } else if (lowerCase.startsWith("{left}", i)) {
                i += 5;
                pressKeyWithRetry(HardwareKey.LEFT, 1000);
            } else if (lowerCase.startsWith("{search}", i)) {
                i += 7;
                pressKeyWithRetry(HardwareKey.SEARCH, 1000);
            } else if (lowerCase.startsWith("{right}", i)) {
                i += 6;
                pressKeyWithRetry(HardwareKey.RIGHT, 1000);
            } else if (lowerCase.startsWith("{up}", i)) {
                i += 3;
                pressKeyWithRetry(HardwareKey.UP, 1000);
            } else if (lowerCase.startsWith("{down}", i)) {
                i += 5;
                pressKeyWithRetry(HardwareKey.DOWN, 1000);
            } else if (lowerCase.startsWith("{bksp}", i)) {
                i += 5;
                pressKeyWithRetry(HardwareKey.DEL, 1000);
            } else {
                final String generalException = "Failed to send " + str;
                if (lowerCase.startsWith("{volume_up}", i)) {
                    i += 10;
                    try {
                        pressKeyTimes(KeyMapper.getKey("{volume_up}"), ack, 1);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                } else if (lowerCase.startsWith("{volume_down}", i)) {
                    i += 12;
                    try {
                        pressKeyTimes(KeyMapper.getKey("{volume_down}"), ack, 1);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                } else if (lowerCase.startsWith("\b", i)) {
                    // A run of backspaces is sent as one pressKeyTimes call with the run length,
                    // and i skips the rest of the run.
                    try {
                        // send repeated backspaces in one command
                        int len = countRepeatedChars(str, i);
                        i += (len - 1);
                        pressKeyTimes(KeyMapper.getKey("\b"), ack, len);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                } else if (lowerCase.startsWith("{paste}", i)) {
                    i += 7;
                    try {
                        pressKeyTimes(KeyMapper.getKey("{paste}"), ack, 1);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                    // paste, and switch below, end the method, so characters after them are not
                    // sent.
                    return;
                } else if (lowerCase.startsWith("{switch}", i)) {
                    i += 8;
                    try {
                        pressKeyTimes(KeyMapper.getKey("{switch}"), ack, 1);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                    return;
                } else if (lowerCase.startsWith("{notification}", i)) {
                    i += 13;
                    pressKeyWithRetry(HardwareKey.NOTIFICATION, 1000);
                } else if (lowerCase.startsWith("{settings}", i)) {
                    i += 9;
                    pressKeyWithRetry(HardwareKey.SETTINGS, 1000);
                } else {
                    try {
                        // Any other character goes through KeyMapper; errors are logged and the
                        // loop moves on to the next character.
                        final boolean key = pressKeyTimes(KeyMapper.getKey(str.substring(i, i + 1)), ack, 1);
                        _log.debug("KEY return " + key);
                    } catch (Exception e) {
                        _log.error(generalException, e);
                    }
                }
            }
        }
    }

    /**
     * Returns the length of the run of equal characters starting at start. For example, in
     * "\b\b\bx" from 0 it returns 3, and a run ending the string is counted up to the last
     * character.
     */
    private int countRepeatedChars(String str, int start) {
        int i = start;
        int j = i + 1;
        while (i < str.length() - 1 && str.charAt(i) == str.charAt(j)) {
            i++;
            j++;
        }
        return j - start;
    }
    @Override
    public void setAppBlock(BlockInstractions instBlock) {
        applyAppBlock(instBlock, true);
    }

    /**
     * Stores the block first so reinitIfNeeded can replay it, then sends it as JSON. ack is passed
     * as executeCommand's reInit flag, so false skips any relaunch.
     */
    public void applyAppBlock(BlockInstractions instBlock, boolean ack) {
        appBlock = instBlock;
        Gson gson = new Gson();
        if (instBlock == null) {
            // A null block is sent as an empty string.
            executeCommand(ack, false, "appBlock", true, "");
        } else {
            final String instBlockToDevice = gson.toJson(instBlock);
            _log.debug("instBlockToDevice = " + instBlockToDevice);
            executeCommand(ack, false, "appBlock", true, instBlockToDevice);
        }
    }

    public void setBatteryMethod(BatteryMonitorMethod method) {
        this.batteryMethod = method;
    }

    @Override
    public void startBatteryMonitor(boolean forceBatteryRestart) {
        if (deviceInfo.getAndroidVersion() < 5.0) {
            throw new InternalException(null, "start battery monitor is not supported for android version less than 5", "DEVICE_INTERACTION");
        }
        final String logTag = "BATTERY,";
        final String oldTags = batteryTags.get();
        final UnaryOperator<String> updateTags = forceBatteryRestart ?
                tags -> StringUtils.remove(tags, logTag) : tags -> tags.contains(logTag) ? tags : tags + logTag;
        final String newTags = batteryTags.updateAndGet(updateTags);
        if (!newTags.contentEquals(oldTags)) {
            executeCommand(true, false, "setTracedLogTags", false, newTags);
        }
        // The runner is told which battery method to use, then waited for; monitoring is flagged
        // on only after the runner confirms it.
        executeCommand(true, false, "startBatteryMonitor", false, batteryMethod.toString());
        waitForBatteryMonitored();
        if (isBatteryMonitored()) {
            batteryMonitoring.set(true);
        } else {
            throw new InternalException(null, "Failed to start battery monitor on device " + deviceInfo.getSerialNumber(), "DEVICE_INTERACTION");
        }
    }

    /**
     * Polls every 500 ms for up to 60 s and stops early once the monitor is reported; it does not
     * throw on timeout itself.
     */
    private void waitForBatteryMonitored() {
        long start = System.currentTimeMillis();
        long timeout = 60000;
        do {
            Waiter.sleep(500);
        } while (!isBatteryMonitored() && System.currentTimeMillis() - start < timeout);
    }

    /**
     * Only the replies true and false are accepted; any other reply, including null, is thrown as
     * an InternalException with that reply as message.
     */
    private boolean isBatteryMonitored() {
        String result = executeCommand(true, false, "isBatteryMonitored", true);
        if ("true".equals(result)) {
            return true;
        } else if ("false".equals(result)) {
            return false;
        } else {

            _log.warn("Failed to start battery monitor: " + result);
            throw new InternalException(null, result, "DEVICE_INTERACTION");
        }

    }

    @Override
    public void stopBatteryMonitor() {
        batteryMonitoring.set(false);
        executeCommand(true, false, "stopBatteryMonitor", false);
    }

    @Override
    public String getDeviceTime() {
        try {
            final String deviceTime = executeCommand(true, false, "getDeviceTime", true);
            return deviceTime;
        } catch (Exception e) {
            _log.error("Failed to get device time", e);
            return null;
        }
    }

    @Override
    public OperationResult sendTextOperation(String second, int fourth, int sixth, int eighth, int tenth, String twelfth) {
        String result = executeCommand(true, false, "operate", true, "SEND_TEXT", second, String.valueOf(fourth), String.valueOf(sixth),
                String.valueOf(eighth), String.valueOf(tenth), EncryptUtils.utf8ToHex(twelfth));
        return new OperationResult(result, result.startsWith("ERROR:"));
    }

    @Override
    @Deprecated
    public OperationResult swipeTextOperation(final String second, final int fourth, final int sixth, final int eighth,
                                              final int tenth, final String twelfth) {
        final String result = executeCommand(true, false, "operate", true, "SWIPE_TEXT", second, String.valueOf(fourth), String.valueOf(sixth),
                String.valueOf(eighth), String.valueOf(tenth), EncryptUtils.utf8ToHex(twelfth));
        return new OperationResult(result, result.startsWith("ERROR:"));
    }

    @Override
    public OperationResult setWheelValue(String second, String fourth, String sixth, String eighth) {
        throw new UnsupportedOperationException("setWheelValue");
    }

    @Override
    public OperationResult swipeWheelBySteps(String second, String fourth, String sixth, String eighth, String tenth) {
        throw new UnsupportedOperationException("swipeWheelBySteps");
    }

    @Override
    public boolean handleActionKey(KeyEvent e) {
        try {
            if (e.getKeyCode() == KeyEvent.VK_ALT) {
                return true;
            }
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                sendKeys("{enter}", 0, true);

            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                sendKeys("{esc}", 0, true);

            } else if (e.getKeyCode() == KeyEvent.VK_HOME) {
                sendKeys("{home}", 0, true);

            } else if (e.getKeyCode() == KeyEvent.VK_F2) {
                sendKeys("{f2}", 0, true);

            }
            return true;
        } catch (Exception exception) {
            _log.error("Failed to send ActionKeyType event: ", exception);
            return false;
        }
    }


    private Socket createScreenSocket() {
        return openForwardedSocket(screenServerPort, screenSocketName);
    }
    /**
     * Opens a forward to the given device port and connects to it; a forward failure is logged and
     * rethrown.
     */
    private Socket openForwardedSocket(int port, String socketName) {
        InetSocketAddress screenAddress = null;
        try {
            screenAddress = portForwarder.openForward(-1, port, socketName);
        } catch (InternalException ee) {
            _log.error("Failed to get automator socket", ee);
            throw ee;
        }
        _log.debug("create port forward to automator: " + screenAddress);
        // Connects with 0 as the second argument, unlike the command socket, which uses
        // SO_TIMEOUT.
        final Socket screenSocket = portForwarder.connect(screenAddress, 0);
        return screenSocket;
    }
    /**
     * A new UUID and a new base port are chosen for each launch attempt, so a retry does not reuse
     * the ports of the failed one.
     */
    private void initSessionIds() {
        id = UUID.randomUUID().toString();
        screenServerPort = AndroidDeviceUtils.waitForFreePort(shellRunner, true);
    }

    @Override
    public void setQuality(int quality) {
        if (imageSettings != null) {
            imageSettings.setQuality(quality);
        }
        executeCommand(true, false, "screenQuality", true, String.valueOf(quality));
    }

    @Override
    public void setImageScaleRate(int scaleRate) {
        executeCommand(true, false, "setImageScaleRate", true, String.valueOf(scaleRate));
    }
    @Override
    public void setWindowSize(int windowSize) {
        executeCommand(true, false, "windowSize", true, String.valueOf(windowSize));
    }

    @Override
    public void setScreenDeltaDelay(int deltaDelay) {
        executeCommand(true, false, "screenDeltaDelay", true, String.valueOf(deltaDelay));
        screenMonitor.setScreenMode(ScreenRunMode.RUN);
    }

    @Override
    public void setSimpleSwipe(boolean simpleSwipe) {
        this.simpleSwipe = simpleSwipe;
    }

    @Override
    public String getDeviceProp(UiAutomatorDeviceProp property) {
        _log.error("getDeviceProp" + oldUiAutomatorMessage);
        return null;
    }

    @Override
    public void setConnection(String connection, boolean isOn) {
        _log.error("setConnection " + connection + " to " + isOn + oldUiAutomatorMessage);
        throw new InternalException(null, "setConnection " + connection + " to " + isOn + oldUiAutomatorMessage,
                "OPERATION_FAILURE");
    }

    @Override
    public boolean getConnection(String connection) {
        _log.error("getConnection " + connection + oldUiAutomatorMessage);
        return false;
    }

    @Override
    public void addDataMonitor(DeviceMonitorInterface monitor) {
        synchronized (dataMonitorLock) {
            _log.debug("start Data Monitoring on " + deviceInfo.getSerialNumber());
            if (screenMonitor.noMonitors()) {
                startDataMonitoring(true);
                dataMonitoring.set(true);
            }
            screenMonitor.addMonitor(monitor);
        }
    }

    /**
     * The flag is passed as executeCommand's reInit, so reinitIfNeeded can call this with false
     * without recursing; no reply is awaited.
     */
    private void startDataMonitoring(boolean resumeMonitorIfNeeded) {
        _log.debug(getClass().getSimpleName() + "startDataMonitor resumeConnectionIfNeeded: " + resumeMonitorIfNeeded);
        String method = "startDataMonitoring";
        executeCommand(resumeMonitorIfNeeded, false, method, false);
        dataMonitoring.set(true);
    }

    @Override
    public void removeDataMonitor(DeviceMonitorInterface monitor) {
        synchronized(dataMonitorLock) {
            try {
                _log.debug("remove data monitoring listener for " + deviceInfo.getSerialNumber());
                screenMonitor.removeMonitor(monitor);
                if (screenMonitor.noMonitors()) {
                    _log.debug("stop data monitoring on " + deviceInfo.getSerialNumber());
                    String method = "stopDataMonitoring";
                    executeCommand(false, false, method, false);
                    dataMonitoring.set(false);
                }
            } catch (Exception e) {
                _log.debug("Failed to stop data monitoring device " + deviceInfo.getSerialNumber(), e);
            }
        }
    }

}
