/*
 * Installs the PaltielX helper app on an iOS device when needed, launches the local
 * xcuitest_runner against it, and watches the runner's output. getFrontMostBundleId runs the main
 * path: it clears the cached device state, selectPaltielApp picks or reinstalls the app through
 * installPaltiel, and startRunner starts the runner and polls a RunnerOutputReader for start or
 * failure markers. The ProcessBuilder that startRunner stores is shared with isScreenLocked, which
 * reruns the same command with "-p" and waits on a PidWaiterThread, so isScreenLocked returns
 * false until startRunner has run. close clears that builder and stops the reader under the write
 * lock.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

public class LocalIosXcAutomationImpl extends IosXCAutomationDevice {

    protected static final AtomicLong launchCounter = new AtomicLong(0);
    private static final boolean traceEnabled = Boolean.parseBoolean(System.getProperty("trace.xcuitrunner", "false"));
    private static final boolean logEnabled = Boolean.parseBoolean(System.getProperty("log.xcuitrunner", "false"));
    /**
     * Read once at class load and returned by getLaunchCounterLimit; a non-numeric property makes
     * Integer.parseInt throw and the class fails to initialise.
     */
    private static final int maxLaunchCount = Integer.parseInt(System.getProperty("max.launch.count.palx", "64")); // default value

    protected String version = null;
    /**
     * Set only by startRunner and cleared by init and close; isScreenLocked can launch its check
     * only while this is non-null.
     */
    private ProcessBuilder processBuilder = null;
    private RunnerOutputReader outputReader;

    LocalIosXcAutomationImpl(DeviceInfoImpl deviceInfo, IosDevice deviceLink, String deviceId) {
        super(deviceInfo, deviceId);
        this.usbBridge = deviceLink;
        init();
    }

    @Override
    protected String getClassName() {
        return "LocalIosXcAutomationImpl";
    }

    @Override
    protected void init() {
        // Dropping the stored runner command makes isScreenLocked return false until startRunner
        // builds a new one.
        processBuilder = null;
        super.init();
    }

    @Override
    protected void initDevice() {
        springboardBundleId = DeviceStateRegistry.forDevice(deviceId).getSpringboardBundleId();
    }

    @Override
    protected boolean launchFallbackApp(String bundleId) {
        // The bundleId argument is not consulted; the answer depends only on whether the serial's
        // registry allows the cached springboard bundle id.
        return DeviceSerialRegistry.forSerial(deviceInfo.getSerialNumber()).isSpringboardAllowed(springboardBundleId);
    }

    @Override
    public boolean isScreenLocked() {
        // A device that is not alive is reported as unlocked without starting any process.
        if (!isAlive()) {
            return false;
        }
        Process process = null;
        try {
            if (processBuilder != null) {
                // The command is copied so that adding "-p" leaves the stored builder unchanged
                // for later runs.
                List<String> checkLockCommand = new ArrayList<>(processBuilder.command());
                checkLockCommand.add("-p");
                process = new ProcessBuilder(checkLockCommand).directory(processBuilder.directory()).
                        redirectErrorStream(processBuilder.redirectErrorStream()).start();
            }
        } catch (IOException e) {
            _log.error("Failed to start Xcrunner on device " + deviceId, e);
            return false;
        }
        // process is null when startRunner has not stored a builder yet.
        if (process == null || !process.isAlive()) {
            _log.error("Xcrunner probably started on device " + deviceId + ", but instantly terminated");
            return false;
        }

        // Shared with PidWaiterThread: the thread sets LAUNCHED_SUCCESSFULLY when it sees its
        // marker line, or STOP_SCANNING after a read error.
        final AtomicReference runnerState = new AtomicReference(RunnerState.WAITING_FOR_RESULT);
        final Process pCheckLockProcess = process;
        try {
            PidWaiterThread pidWaiterThread = new PidWaiterThread(this, "Wait for xcuitest_runner to obtain pid", pCheckLockProcess, runnerState);
            pidWaiterThread.start();
            // Polls at most 60 times at 500 ms, about 30 seconds, and ends early once the thread
            // reports STOP_SCANNING.
            for (int i = 0; i < 60 && runnerState.get() != RunnerState.STOP_SCANNING; i++) {
                if (runnerState.get() == RunnerState.LAUNCHED_SUCCESSFULLY) {
                    // Switching to STOP_SCANNING ends the thread's loop as well.
                    runnerState.set(RunnerState.STOP_SCANNING);
                    return true;
                }
                Waiter.sleep(500);
            }
        } catch (Throwable th) {
            _log.error("An exception occurred while launching xcuitest_runner again", th);
        }
        return false;
    }

    @Override
    protected String getFrontMostBundleId() {
        // Cached state is cleared before the runner starts, so getDeviceStatus does not return a
        // value from an earlier session.
        resetDeviceState();
        Pair<String, String> paltielApp = selectPaltielApp(false);
        String resolvedBundleId;
        try {
            resolvedBundleId = startRunner(paltielApp);
        } catch (CodeSignatureException ignored) {
            // reinstall with a fresh signature and try again
            paltielApp = selectPaltielApp(true);
            resolvedBundleId = startRunner(paltielApp);
        } catch (InternalException ignored) {
            // The same app is retried once; an exception from this second attempt propagates to
            // the caller.
            resolvedBundleId = startRunner(paltielApp);
        }
        return resolvedBundleId;
    }

    private Pair<String, String> selectPaltielApp(boolean reinstall) {
        // The relative path is resolved against the process working directory.
        File powerAppPropFile = new File("./bin/native/PaltielX.ipa");
        // Element 0 is the packaged bundle id and element 1 its version.
        String[] bundleIdAndAppVersion = IosInstrumentation.readBundleIdAndVersion(powerAppPropFile);
        String bundleId = bundleIdAndAppVersion[0];
        String appVersion = bundleIdAndAppVersion[1];
        List<AppInfo> installedApps = DeveloperMode.listApps(deviceId, false);
        AppInfo paltielXApp = null;
        AppInfo paltielYApp = null;
        String deviceVersion = null;
        String xctRunnerPath = null;
        String xctRunnerBundleId = null;
        // Apps are matched by executable name; when several match, the last one in the list wins.
        for (AppInfo app : installedApps) {
            if (app.getBundleExecutable().equals("XCTRunner")) {
                paltielXApp = app;
            }
            if (app.getBundleExecutable().equals("PaltielY")) {
                paltielYApp = app;
            }
        }
        // A packaged id ending in "PaltielY" is checked only against the PaltielY install, and any
        // other id only against the XCTRunner install.
        if (bundleId.endsWith("PaltielY")) {
            if (paltielYApp != null) {
                deviceVersion = paltielYApp.getVersion();
                xctRunnerPath = paltielYApp.getPath();
                xctRunnerBundleId = paltielYApp.getBundleId();
            }
        } else if (paltielXApp != null) {
            deviceVersion = paltielXApp.getVersion();
            xctRunnerPath = paltielXApp.getPath();
            xctRunnerBundleId = paltielXApp.getBundleId();
        }
        _log.info("PaltielX version in installation folder is: " + appVersion + ", from path " + powerAppPropFile.getAbsolutePath());
        _log.info("PaltielX version on device " + deviceId + " is: " + (deviceVersion != null ? deviceVersion : " Not found"));
        // Install when the device copy is missing, the packaged version is unknown, or the two
        // differ: package "2.1" with device "2.0" installs, while "2.1" with "2.1" skips.
        boolean shouldInstallXctRunner = ((deviceVersion == null || !(appVersion != null && deviceVersion.equals(appVersion))));
        if (shouldInstallXctRunner || reinstall) {
            // The XCTRunner install is passed for removal when present, otherwise the PaltielY
            // one.
            bundleId = installPaltiel(powerAppPropFile, bundleId, appVersion, paltielXApp == null ? paltielYApp : paltielXApp);
            xctRunnerPath = null;
            // The path is looked up again under the id that installPaltiel resolved; if no app
            // matches, the path stays null.
            for (AppInfo app : DeveloperMode.listApps(deviceId, false)) {
                if (bundleId.equals(app.getBundleId())) {
                    xctRunnerPath = app.getPath();
                }
            }
        } else {
            if (xctRunnerBundleId != null) {
                // The device's own bundle id is used, since it may differ from the id read from
                // the package.
                bundleId = xctRunnerBundleId;
            }
        }
        _log.info("The version of PaltielX to run on device " + deviceId + " is " + appVersion);
        // Left is the bundle id to launch and right is its install path on the device, which may
        // be null.
        return Pair.of(bundleId, xctRunnerPath);
    }

    private String installPaltiel(File powerAppFile, String powerBundleId, String powerAppVersion, AppInfo existingApp) {
        if (existingApp != null) {
            try {
                // Uninstall failures are ignored so that the install is still attempted.
                DeveloperMode.uninstallApplication(existingApp.getBundleId(), deviceId);
            } catch (Exception ignored) {
            }
        }
        File instrumentedPowerAppFile = null;
        try {
            // First tries the profile lookup with the extra true flag; when that lookup reports no
            // matching profile, a wildcard profile is used only if the portal allows one,
            // otherwise the same exception is rethrown.
            instrumentedPowerAppFile = ProfileInstaller.getInstance().getProfile(deviceId, true, powerBundleId, true).signBundledApp(powerAppFile, "PaltielX", true);
        } catch (NoWildcardAndNonPrefixedProfileAvailable th) {
            if (ProfileInstaller.getInstance().getDeveloperPortal().allowsWildcardProfiles()) {
                // An exception thrown here is not caught by the catch below and propagates
                // unchanged.
                instrumentedPowerAppFile = ProfileInstaller.getInstance().getProfile(deviceId, true, powerBundleId).signBundledApp(powerAppFile, "PaltielX", true);
            } else {
                throw th;
            }
        } catch (Exception e) {
            // Every other signing failure is wrapped as an INTERNAL_ERROR.
            throw new InternalException(e, "Unable to create PaltielX", InternalException.INTERNAL_ERROR);
        }
        ProfileInstaller.bindProfile(instrumentedPowerAppFile.getPath(), deviceInfo.getSerialNumber());
        // Waits one second after binding the profile before the install starts.
        Waiter.sleep(1000);
        _log.info("Installing PaltielX version " + powerAppVersion + " on device " + deviceId + ", from path " + instrumentedPowerAppFile.getAbsolutePath());
        DeveloperMode.installApplication(instrumentedPowerAppFile.getAbsolutePath(), deviceId);
        // The returned id is the one resolved on the device, which can differ from powerBundleId.
        return DeveloperMode.resolveInstalledBundleId(deviceId, powerBundleId);
    }

    /**
     * Lets checked exceptions such as the IOException from processBuilder.start() propagate
     * without being declared.
     */
    @SneakyThrows
    private String startRunner(Pair<String, String> paltielApp) {
        File binaries = new File("bin/native");
        File xCUITestRunnerFolder = null;
        File xCUITestRunnerExecutable = null;
        // Any host that is not macOS gets the win32-x86 executable.
        if (OsUtils2.isMacOs()) {
            xCUITestRunnerFolder = new File(binaries, "darwin");
            xCUITestRunnerExecutable = new File(xCUITestRunnerFolder, "xcuitest_runner");
        } else {
            xCUITestRunnerFolder = new File(binaries, "win32-x86");
            xCUITestRunnerExecutable = new File(xCUITestRunnerFolder, "xcuitest_runner.exe");
        }
        String bundleId = paltielApp.getLeft();
        String xctRunnerPath = paltielApp.getRight();
        final String paltielServiceUuid = "CB21BCC2-1922-4918-B888-533BFAD81417";
        processBuilder = new ProcessBuilder(
                xCUITestRunnerExecutable.getAbsolutePath(),
                "-U", deviceId,
                "-b", bundleId,
                "-r", xctRunnerPath,
                "-s", paltielServiceUuid).
                directory(xCUITestRunnerFolder.getAbsoluteFile()).
                redirectErrorStream(true);
        if (traceEnabled) {
            // command() returns the builder's own list, so these flags are appended to the stored
            // command and are also inherited by isScreenLocked.
            processBuilder.command().add("-d");
        }
        if (logEnabled) {
            processBuilder.command().add("-l");
        }
        // The registry is called before the new process exists, and the new process is then
        // registered under deviceId so that close can unregister it.
        IosProcessRegistry.getInstance().killAllRunners();
        Process process = processBuilder.start();
        IosProcessRegistry.getInstance().register(deviceId, process);
        setRunnerActive(true);
        outputReader = new RunnerOutputReader(this, process.getInputStream());
        outputReader.start();
        // Waits at most 120 × 500 ms, about 60 seconds; if neither start nor exit is seen in that
        // time, no exception is thrown and the method returns normally.
        for (int i = 0; i < 120; i++) {
            if (outputReader.testStarted) {
                break;
            }
            if (outputReader.hasExited()) {
                // The flags are checked in order: signature error, then locked device, then a
                // generic failure; a CodeSignatureException leads getFrontMostBundleId to
                // reinstall the app.
                if (outputReader.signatureError) {
                    throw new CodeSignatureException(bundleId);
                } else if (outputReader.deviceLocked) {
                    throw new InternalException(null, "Cannot start device control since the device is locked. Please unlock the device and try again.",
                            InternalException.DEVICE_INTERACTION);
                } else {
                    throw new InternalException(null, "xcuitest_runner failed to start", InternalException.INTERNAL_ERROR);
                }
            }
            Waiter.sleep(500);
        }
        // The result is the bundle id that was launched, not a value read back from the runner.
        return paltielApp.getLeft();
    }

    private void resetDeviceState() {
        DeviceStateRegistry.forDevice(deviceId).clearState();
    }

    @Override
    protected int getLaunchCounterLimit() {
        return maxLaunchCount;
    }

    @Override
    public String getDeviceStatus() {
        String fb = DeviceStateRegistry.forDevice(deviceId).getSpringboardBundleId();
        // Besides returning the registry's springboard id, this also records it as the current
        // bundle id in the superclass.
        super.setCurrentBundleId(fb);
        return fb;
    }

    @Override
    public void close() {
        // The write lock keeps close from running while other holders of stateLock are active.
        stateLock.writeLock().lock();
        try {
            ScreenshotClient.disconnect(deviceInfo);
            _log.info("XCAutomation " + this + " " + deviceId + " is closing.");
            // Clearing the builder makes later isScreenLocked calls return false.
            processBuilder = null;
            setRunnerActive(false);
            closed = true;
            IosProcessRegistry.getInstance().unregister(deviceId);
            if (outputReader != null) {
                // requestStop only takes effect after the reader's next line, so interrupt is sent
                // as well.
                outputReader.requestStop();
                outputReader.interrupt();
            }
            if (socket != null) IOUtils.closeQuietly(socket);
        } finally {
            stateLock.writeLock().unlock();
        }
    }
}
