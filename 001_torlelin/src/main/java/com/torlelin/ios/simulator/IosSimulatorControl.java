/*
 * Acts as the single entry point for iOS Simulator work, handing listing, boot, shutdown, app and
 * test-runner calls to four collaborators that getInstance creates, and adding per-serial
 * bookkeeping around them. Boot and shutdown share a static map of SimulatorState objects and lock
 * the one for the given serial while they run, so two calls for the same simulator run one after
 * the other, and a call made in the wrong state returns false. Booting first extracts the native
 * resources to a temp dir and starts the simulator. It then polls the process list until a
 * SpringBoard belonging to that simulator appears, and injects a library into SpringBoard that
 * writes app-state changes to a per-serial file. testRunnerProcesses and notificationServices hold
 * the per-serial runner and notification info, which shutdown and the JVM shutdown hook release.
 * Most simulator operations require a support check first, and getInstance runs one.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppStateNotification;
import com.torlelin.device.ios.InstalledApp;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.ShellUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * A wrapper to simulator APIs via fbsimctl+XCTest.
 */
public final class IosSimulatorControl implements SimulatorAppManager, TestRunnerLauncher, SimulatorManager, SimulatorService {

    private static final Logger log = Logger.getLogger(IosSimulatorControl.class);
    /**
     * Absolute path of the CoreSimulator Devices folder under the home directory given by the
     * user.home property.
     */
    final static String simulatorsDir = System.getProperty("user.home") + "/Library/Developer/CoreSimulator/Devices/";
    /**
     * Filled on the first call to getXcodePath and returned from then on.
     */
    private static String xcodePath = null;
    /**
     * Null until checkSupport has run, then the checker's verdict; requireSupportChecked treats
     * null and false as two different failures.
     */
    private Boolean supported = null;
    /**
     * Holds a message only while the last check failed; ensureSupported and requireSupportChecked
     * throw it.
     */
    private String supportError = null;

    /**
     * Keyed by serial number. A null value means the simulator was booted here but no runner has
     * started yet; the shutdown hook shuts down every serial present as a key.
     */
    private Map<String, TestRunnerProcess> testRunnerProcesses = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by serial number; filled after a successful boot and emptied for that serial on
     * shutdown.
     */
    private Map<String, AppStateInfo> notificationServices = Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so every caller for a serial gets the same state object to lock on; entries are
     * added on the first boot or shutdown call and are not removed here.
     */
    private static Map<String, SimulatorState> simulatorStates = new ConcurrentHashMap<>();

    /**
     * Set once by prepareResourcesDir and deleted by the shutdown hook.
     */
    private static String resourcesDir = null;
    private SimulatorManager simulatorManager;
    private SimulatorAppManager appManager;
    private TestRunnerLauncher testRunner;
    private SimulatorService service;

    public static synchronized Pair<Boolean, String> checkSimulatorSupport() {
        // Runs a fresh checker on its own and leaves the instance's supported and supportError
        // fields untouched.
        return new SimulatorSupportChecker().checkSupport();
    }


    private static IosSimulatorControl instance;
    /**
     * Builds the singleton and wires its collaborators on the first call. Any call that finds
     * support not yet confirmed runs the check again, so on an unsupported host every call throws
     * an InternalException while the instance stays cached.
     */
    public static synchronized IosSimulatorControl getInstance() {
        if(instance == null) {
            instance = new IosSimulatorControl();
            instance.simulatorManager = new FbsimctlSimulatorController();
            instance.appManager = new SimulatorAppManagerImpl();
            instance.testRunner = new XcTestRunnerLauncher();
            instance.service = new SimulatorServiceImpl();
        }
        if(instance.supported != Boolean.TRUE) {
            instance.ensureSupported();
        }
        return instance;
    }

    /** Creates a temp dir with all iOS Simulator resources required by scripts. */
    @SuppressWarnings("deprecation")
    static synchronized String prepareResourcesDir() {
        // Extraction happens once per JVM; the method is synchronized so concurrent first callers
        // share a single temp dir.
        if(resourcesDir == null) {
            // extract resources to a temp dir.
            File simplxZip = new File("bin/native/simplx.zip");

            File tempDir = Files.createTempDir();
            log.info("Preparing simulator resources in temp dir " + tempDir.getAbsolutePath());
            log.info("Unzipping simplx.zip from " + simplxZip.getAbsolutePath());
            FileUtils.unzip(simplxZip, tempDir, true);

            // unzip fbsimctl and make it executable
            try {
                // Takes the first entry in bin/native whose name starts with fbsimctl. A missing
                // folder or no matching file makes this line throw, and the catch turns that into
                // an InternalException.
                File fbsimctlZip = new File("bin/native/").listFiles(new FbsimctlFileFilter())[0];
                log.info("Unzipping " + fbsimctlZip.getAbsolutePath());
                FileUtils.unzip(fbsimctlZip, tempDir, true);
                // The boot and shutdown commands run ./fbsimctl with this dir as their working
                // directory, so the binary must be executable.
                ShellUtils.execute(String.format("chmod +x %s/fbsimctl", tempDir));
            } catch (Exception e) {
                // The simplx.zip extraction above sits outside this try, so its failures propagate
                // unwrapped.
                throw new InternalException(e, "Error: could not prepare simulator resources.", InternalException.INTERNAL_ERROR);
            }
            // Assigned only after both archives are extracted, so a failure leaves it null and the
            // next call retries with a new temp dir.
            resourcesDir = tempDir.getAbsolutePath();
        }
        return resourcesDir;
    }



    private IosSimulatorControl() {
        // register shutdown hook to clean temp dir, Simulator and testrunner.
        Runtime.getRuntime().addShutdownHook(new Thread(()-> {
            log.info("Cleaning up Simulator resources before exiting");
            // Iterates over a copy because shutdownSimulator removes entries through
            // stopTestRunner. A serial that is no longer listed makes the shutdown throw, and that
            // exception is only logged.
            new HashMap<>(testRunnerProcesses).forEach((serial, runner) -> {
                try {
                    log.info("Shutting down simulator " + serial);
                    shutdownSimulator(findSimulator(serial));
                } catch (Exception e) {
                    log.error("Could not shutdown simulator: " + serial, e);
                }
            });
            if(resourcesDir != null) {
                log.info("Deleting temp dir " + resourcesDir);
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(resourcesDir));
                } catch (IOException e) {
                    log.error("Could not delete temp dir: " + resourcesDir, e);
                }
            }
        }));
    }


    /**
     * A null verdict means the check was never run (INTERNAL_ERROR); false means it ran and failed
     * (OPERATION_FAILURE with the stored message).
     */
    private void requireSupportChecked() {
        if(supported == null) {
            throw new InternalException(null, "You must verify simulator support before interacting with Simulators.", InternalException.INTERNAL_ERROR);
        }

        if(!supported) {
            throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
        }
    }

    /** Runs checks for Simulator support and throws exception if any is missing. */
    final void ensureSupported() {
        // checkSupport sets supportError only on failure, so a null value here means the check
        // passed.
        checkSupport();
        if(supportError != null) {
            throw new InternalException(null, supportError, InternalException.OPERATION_FAILURE);
        }
    }

    /** Checks Simulator support, returns test result. */
    @Override
    public final Pair<Boolean, String> checkSupport() {
        // supported takes the checker's verdict; supportError is written when the check fails
        // and cleared when it passes.
        Pair<Boolean, String> result = simulatorManager.checkSupport();
        supported = result.getKey();
        log.debug(result.getValue());
        if(!supported) {
            supportError = "iOS Simulator support error: " + result.getValue();
        } else {
            supportError = null;
        }
        return result;
    }



    /**
     * These app methods pass straight to appManager, without the support check that the listing,
     * boot, shutdown and runner methods perform.
     */
    @Override
    public InstalledApp installApp(SimulatorDevice simulator, File bundlePath, Map params) {
        return appManager.installApp(simulator, bundlePath, params);
    }

    @Override
    public void launchApp(SimulatorDevice simulator, String bundleId, Map params) {
        appManager.launchApp(simulator, bundleId, params);
    }

    @Override
    public void terminateApp(SimulatorDevice simulator, String bundleId, Map params) {
        appManager.terminateApp(simulator, bundleId, params);
    }

    @Override
    public List<InstalledApp> listInstalledApps(SimulatorDevice simulator, Map params) {
        return appManager.listInstalledApps(simulator, params);
    }



    @Override
    public boolean hasBootedSimulator() {
        return simulatorManager.hasBootedSimulator();
    }

    /** Returns list of available Simulator targets. */
    @Override
    public List<SimulatorDevice> listSimulators() {
        requireSupportChecked();
        return simulatorManager.listSimulators();
    }

    /**
     * Boots given simulator target.
     * @throws IllegalStateException If a different simulator is already running.
     */
    @Override
    public boolean bootSimulator(SimulatorDevice simulator, Map<String, String> params) {
        requireSupportChecked();
        // putIfAbsent followed by get hands every concurrent caller for this serial the same
        // SimulatorState, which the synchronized block below then locks.
        simulatorStates.putIfAbsent(simulator.getSerialNumber(), new SimulatorState(simulator));

        //get simulator state
        SimulatorState state = simulatorStates.get(simulator.getSerialNumber());

        //in order to monitor changes in state we need to synchronize.
        synchronized (state) {
            return bootSimulatorState(simulator, state);
        }
    }

    private boolean bootSimulatorState(SimulatorDevice simulator, SimulatorState state) {
        // A boot only starts from SHUTDOWN. After a failed boot or shutdown the state is UNKOWN,
        // so from then on both boot and shutdown return false for that serial.
        if(!state.isShutdown()) {
            log.trace("iOS simulator - won't boot simulator - current simulator state: " + state);
            return false;
        }
        // listSimulators runs the support check again. Any status other than "Shutdown" counts as
        // booted.
        List<SimulatorDevice> devices = listSimulators();
        List<SimulatorDevice> bootedDevices = devices.stream()
                .filter(s -> !s.status.equals("Shutdown")).collect(Collectors.toList());

        // If the tool already lists this serial as booted, the call returns false and the tracked
        // state stays SHUTDOWN.
        if(bootedDevices.stream().anyMatch(s -> s.getSerialNumber().equals(simulator.getSerialNumber()))) {
            // device alerady booted, nothing to do.
            return false;
        }

        // Throws only when the manager reports a booted simulator and the list also shows a device
        // that is not shut down; this serial was excluded just above.
        if(hasBootedSimulator() && !bootedDevices.isEmpty()) {
            throw new IllegalStateException("Another simulator[s]: " + bootedDevices + " already booted.");
        }

        // Registers the serial with a null runner so the shutdown hook will shut it down even if
        // no runner is ever started.
        if(!testRunnerProcesses.containsKey(simulator.getSerialNumber())) {
            // register the simulator without a test runner yet
            testRunnerProcesses.put(simulator.getSerialNumber(), null);
        }

        // make sure to prepare simulator resources before booting.
        prepareResourcesDir();

        //start booting
        state.markBooting();
        try {

            // The caller's params are not forwarded; the manager always receives an empty map.
            simulatorManager.bootSimulator(simulator, Collections.emptyMap());

            //wait for simulator to boot
            long timeout = System.currentTimeMillis() + (60 * 1000);
            // Loops until the process check finds this serial or the 60-second deadline set just
            // above passes.
            waitForBootSimulator:
            while (true) {
                //this is a select query for grep from process list (PS)
                String output = ShellUtils.execute("ps -o command= $(ps -e -o ppid -o command | grep \"[S]pringBoard\" | awk '{print $1}')");
                // The inner ps lists the parent pids of processes whose command contains
                // SpringBoard; the bracket keeps grep from matching its own line. The outer ps
                // prints those parents' command lines, and finding the serial there means this
                // simulator's SpringBoard is running.
                if(output.contains(simulator.getSerialNumber())) {
                    // simulator has booted.
                    break waitForBootSimulator;
                }

                if(timeout < System.currentTimeMillis()) {
                    throw new TimeoutException("Timed out. SpringBoard process is not found.");
                }
            }
            //if simulator has been booted - add notifications service
            AppStateInfo info = startNotificationService(simulator);
            // The notification service can only start here, because the injection targets the
            // SpringBoard that has just been found running.
            notificationServices.put(simulator.getSerialNumber(), info);
            state.markBooted();
            return true;
        } catch (Exception e){
            // Any failure leaves the state UNKOWN. sneakyThrow then rethrows the original
            // exception, checked or not, without wrapping it.
            state.markUnknown();
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean shutdownSimulator(SimulatorDevice simulator) {
        requireSupportChecked();
        simulatorStates.putIfAbsent(simulator.getSerialNumber(), new SimulatorState(simulator));
        SimulatorState state = simulatorStates.get(simulator.getSerialNumber());
        synchronized (state) {
            return shutdownSimulatorState(simulator, state);
        }
    }

    private boolean shutdownSimulatorState(SimulatorDevice simulator, SimulatorState state) {
        // A shutdown only proceeds from BOOTED, as tracked here.
        if(!state.isBooted()) {
            log.trace("iOS simulator - won't shutdown simulator - current simulator state: " + state);
            return false;
        }

        List<SimulatorDevice> devices = listSimulators();
        List<SimulatorDevice> bootedDevices = devices.stream()
                .filter(s -> !s.status.equals("Shutdown")).collect(Collectors.toList());

        //is a simulator currently booted
        boolean isRunning = bootedDevices.stream().anyMatch(s -> s.getSerialNumber().equals(simulator.getSerialNumber()));

        try {
            //if it's currently running - shutdown simulator and release resources
            if(isRunning) {
                // The order matters: the runner is stopped and the notification service closed
                // before the simulator itself goes down.
                state.markShuttingDown();
                stopTestRunner(simulator);
                Optional.ofNullable(notificationServices.remove(simulator.getSerialNumber())).ifPresent(AppStateInfo::close);
                // The method's return value comes from the manager's result when the simulator was
                // running, and is false otherwise.
                isRunning = simulatorManager.shutdownSimulator(simulator);
            }

            // if no other device booted, killall simulator app.
            if(hasBootedSimulator() || bootedDevices.stream().allMatch(s -> s.getSerialNumber().equals(simulator.getSerialNumber()))) {
                // The Simulator app is killed when the manager still reports a booted simulator,
                // or when every non-shutdown device is this one. For example, a booted list of
                // just [A] while shutting down A matches, and so does an empty list.
                ShellUtils.execute("killall Simulator");
            }

            //mark as shutdownState
            state.markShutdown();

            // The state becomes SHUTDOWN even when the tool did not list the simulator as running.
            return isRunning;
        } catch(Exception e){
            state.markUnknown();
            // The try body throws no checked exceptions, so a plain rethrow compiles here.
            throw e;
        }
    }



    @Override
    public TestRunnerProcess startTestRunner(SimulatorDevice simulator, long timeout, int jsonServerPort, int commandServerPort, int notificationServerPort) {
        requireSupportChecked();
        // Only a real runner blocks a new start; the null placeholder left by bootSimulator does
        // not.
        if(testRunnerProcesses.get(simulator.getSerialNumber()) != null) {
            log.warn("xcodebuild process is already running for " + simulator);
            return null;
        }

        //confirm simulator is booted before atteempt to start XCTest runner app
        bootedDevices: {
            SimulatorDevice managedDevice = findSimulator(simulator.getSerialNumber());
            // Relies on the tool's live status, which must be exactly "Booted"; the tracked
            // SimulatorState is not consulted.
            if(managedDevice.status.equals("Booted")){
                break bootedDevices;
            }
            throw new IllegalStateException("Simulator is not booted!");
        }

        //start test runner
        TestRunnerProcess testRunnerProcess = testRunner.startTestRunner(simulator, timeout, jsonServerPort, commandServerPort, notificationServerPort);

        // Replaces the null placeholder so that stopTestRunner and shutdown can close this runner
        // later.
        testRunnerProcesses.put(simulator.getSerialNumber(), testRunnerProcess);
        return testRunnerProcess;
    }

    /** Stops internally started test runner.  */
    public boolean stopTestRunner(SimulatorDevice simulator) {
        // Also removes a null placeholder, so the shutdown hook no longer visits this serial
        // afterwards. The method always returns true.
        Optional.ofNullable(testRunnerProcesses.remove(simulator.getSerialNumber())).ifPresent(TestRunnerProcess::close);
        return true;
    }

    /** Returns the app state notification of the notification service started for the given simulator. */
    public AppStateNotification getTestRunnerClient(SimulatorDevice simulator, long time, TimeUnit unit) {
        // Reads the info that bootSimulator stored for this serial; shutdown removes it.
        AppStateInfo info = notificationServices.get(simulator.getSerialNumber());
        return info.getNotification();
    }

    private AppStateInfo startNotificationService(SimulatorDevice simulator) {
		// The file is named <serial>_frontmost and lives in the resources dir, which
		// prepareResourcesDir creates if needed.
		File f = new File(prepareResourcesDir(), simulator.getSerialNumber() + "_frontmost");
        String filePath = f.getAbsolutePath();

		log.debug("Starting notification service to file: " + filePath);

        //close opened service if needed
        Optional.ofNullable(notificationServices.get(simulator.getSerialNumber())).ifPresent(AppStateInfo::close);


        //create new file or rewrite
        try {
            // Deleting and then recreating the file leaves it empty for each boot; a failure here
            // is only logged.
            f.getParentFile().mkdirs();
            f.delete();
            f.createNewFile();
        } catch(Exception e) {
            // note: the plugin should NOT fail because of this error.
            log.debug(String.format("Creating / re-writing file %s has thrown an exception", filePath), e);
        }

        AppStateInfo info = new AppStateInfo(simulator.getSerialNumber(), filePath);

		//init service
		String domain = "system";
		String serviceName = "com.apple.SpringBoard";

		//get the absolute path for SB hook dylib
		String libPath = new File("bin/native/SBHookServices.dylib").getAbsolutePath();

		//Define the environment list for XCRUN command which will inject the dylib correctly to launchctl env
        Map<String, String> environment = new NotificationEnvMap(this, filePath);

        //inject SB library
        injectNotificationLibrary(simulator, domain, serviceName, libPath, environment);

		// return notification service info for this simulator
		return info;
	}

    /** Inject notification library in to simulator. */
    private void injectNotificationLibrary(SimulatorDevice udid, String domain, String serviceName, String libPath, Map<String, String> environment) {

        // Joins the map as space-separated KEY=VALUE pairs with a trailing space. For example, a
        // map holding only SB_NOTIFICATION_FILE_PATH=/tmp/d/ABC_frontmost becomes
        // "SB_NOTIFICATION_FILE_PATH=/tmp/d/ABC_frontmost ".
        StringBuilder env = new StringBuilder();
        environment.entrySet().forEach(e -> env.append(e.getKey()).append("=").append(e.getValue()).append(" "));

        // Inside the simulator, launchctl debug registers the extra environment, including
        // DYLD_INSERT_LIBRARIES, for the service; the stop that follows makes the service end its
        // current run.
        ShellUtils.execute(String.format("xcrun simctl spawn %s launchctl debug %s/%s --environment %s %s", udid.getSerialNumber(), domain, serviceName, "DYLD_INSERT_LIBRARIES="+libPath, env));

        ShellUtils.execute(String.format("xcrun simctl spawn %s launchctl stop %s", udid.getSerialNumber(), serviceName));
    }



    /**
     * Returns installation path of Xcode.
     */
    static String getXcodePath() {
        if(xcodePath == null) {
            // Trimmed so the trailing newline of the command output is not part of the path.
            xcodePath = ShellUtils.execute("xcode-select -p").trim();
        }
        return xcodePath;
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
