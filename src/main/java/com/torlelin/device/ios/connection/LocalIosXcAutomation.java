/*
 * Launches and manages a UI automation runner on an iOS device reached over usbmux.
 * restartPlatform kills test processes and makes sure the runner app from an ipa is installed at
 * the ipa's version, re-signing and reinstalling it when needed. It then starts a native runner
 * executable and polls a RunnerOutputReader, whose flags become specific exceptions if the runner
 * exits before reporting a start. Once the runner is up, HTTP GETs reach the device's
 * instrumentation service through a PortBridge-backed socket factory. close tears down the
 * process, reader, socket and monitor thread under the state write lock.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceNeedsRecoveryException.DeviceRecoveryMethod;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.ProcessInfo;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.RunnerProcessRegistry;
import com.torlelin.device.ios.screenshot.ScreenshotCache;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.usbmux.PortBridge;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.image.agent.iphone.DeviceLockedException;
import com.torlelin.image.agent.iphone.DeviceNotConnectedException;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public class LocalIosXcAutomation extends XCAutomationConnection{
    protected static final AtomicLong counter = new AtomicLong(0);
    /**
     * Read once at class load; when true, runProcess passes -d so the native runner traces as
     * well.
     */
    private static final boolean traceEnabled = Boolean
            .parseBoolean(System.getProperty("trace.xcuitrunner", "false"));
    /**
     * Read once at class load; when true, runProcess passes -l to the native runner.
     */
    private static final boolean logEnabled = Boolean.parseBoolean(System.getProperty("log.xcuitrunner", "false"));
    /**
     * Defaults to 64 when the system property is absent; a non-numeric value fails class
     * initialization with NumberFormatException.
     */
    private static final int maxLaunchCount = Integer.parseInt(System.getProperty("max.launch.count.palx", "64"));
	protected String 						version = null;
    /**
     * Replaced on every runProcess call; close stops and interrupts whichever reader is current.
     */
    private         RunnerOutputReader      outputReader;
    /**
     * Local port given to every PortBridge this class creates, both for the XCTest service in
     * startAutomation and for the instrumentation service in createHttpClient.
     */
    private final   int                     usbmuxPort;
    /**
     * When non-null, this file replaces the version-based default ipa, and installRunner installs
     * it without re-signing.
     */
    private final   String                  ipaPath;
    /**
     * Set by restartPlatform from findRunnerApp before any launch attempt, so it holds the bundle
     * id even if every attempt fails.
     */
    private         String                  bundleId;

    public String getBundleId() {
        return bundleId;
    }

    public LocalIosXcAutomation(DeviceInfoImpl deviceInfo, int usbmuxPort) {
        // A null ipaPath makes getIpaFile choose Cyder.ipa or PaltielX.ipa from the OS version.
        this(deviceInfo, usbmuxPort, null);
    }

    public LocalIosXcAutomation(DeviceInfoImpl deviceInfo, int usbmuxPort, String ipaPath) {
        super(deviceInfo);
        this.usbmuxPort = usbmuxPort;
        this.ipaPath = ipaPath;
    }

    @Override
    protected String getClassName() {
        return "LocalIosXcAutomationImpl";
    }

    @Override
    protected void closeForcibly() {
        close();
    }

    @Override
    protected void startAutomation() {
        // Assigns the inherited usbmuxConnection, which bridges the device's XCTest service port
        // to usbmuxPort.
        usbmuxConnection = new PortBridge(deviceInfo.getSerialNumber(), Service.XCTEST, Service.XCTEST.getPort(), usbmuxPort);
    }

    @Override
    public void release() {
        InstrumentsConnection instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
        // Runs before the liveness check, so resource stability is checked even when the runner is
        // already down.
        instrumentsConnection.checkResourceUsageStability();
        if (!isAlive()) {
            return;
        }
        try {
            commandLock.lock();
            // The launch_counter command is sent with a 1000 ms timeout while commandLock is held.
            // A DeviceNeedsRecoveryException is rethrown to the caller, and any other failure is
            // only logged.
            sendToAutomation(1000L, "{\"command\":\"launch_counter\"}", commandIndex.incrementAndGet());
        } catch (DeviceNeedsRecoveryException e) {
            throw e;
        } catch (Exception e) {
            _log.warn("Could not verify launch_counter due to exception", e);
        } finally {
            commandLock.unlock();
        }
    }

    @Override
    protected void prepareConnection(){
        // The bundle id currently in front, as reported by the instruments connection, is stored
        // as springboardBundleId.
        this.springboardBundleId = InstrumentsConnection.getInstrumentsConnection(deviceId).getCurrentBundleId();
    }

    @Override
    protected boolean checkAppExists(String possibleApp) {
        return AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(springboardBundleId) ;
    }

    @Override
    public String restartPlatform() {

        prepareDevice();

        // Installs or reinstalls the runner when the device's version differs from the ipa's. Left
        // is the bundle id to launch and right is the app's path on the device.
        Pair<String, String> bundleAndPath = findRunnerApp(false);
        bundleId = bundleAndPath.getLeft();

        int count = 0;
        try {
            final int maxAttempts = 5;
            // count is incremented before the body, so attempts run with count 1 to 5.
            while (count++ < maxAttempts){
                try {
                    _log.debug("Trying to launch XCTRunner process (AKA " + getAutomationName() + ") for the " + count + " time.");
                    ProcessBuilder runnerProcess = buildRunnerProcess(bundleAndPath.getLeft(), bundleAndPath.getRight());
                    return runProcess(bundleAndPath.getLeft(), runnerProcess);
                }
                catch (CodeSignatureException ce){
                    // A signature failure on the first attempt forces a re-signed reinstall and
                    // one more launch; on any later attempt it is rethrown.
                    if (count > 1){
                        throw ce;
                    } else {
                        _log.warn("XCTRunner process (AKA " + getAutomationName() + ") has failed to launch due to code signature issues. Resigning now.", ce);
                        bundleAndPath = findRunnerApp(true);//will force a reinstall of the UI Automation app
                    }
                }
                catch (DeviceNotConnectedException | DeviceLockedException de) {
                    // A disconnected or locked device is not retried, because relaunching cannot
                    // change either state.
                    throw de;
                }
                catch (InternalException ie){
                    // Other internal failures sleep 10 s and retry; the failure on attempt 5 is
                    // rethrown. Example: failures on attempts 1 and 2 only sleep, attempt 3 also
                    // reinstalls, and attempt 5 throws.
                    if (count >= maxAttempts){
                        throw ie;
                    } else {
                        _log.warn("XCTRunner process (AKA " + getAutomationName() + ") has failed to launch. Will let 5 sec for the dust to settle before proceeding.", ie);
                        Waiter.sleep(10000);

                        // After the third failure, attempts 4 and 5 run against a freshly
                        // re-signed install.
                        if (count == 3){
                            // try again with a full reinstall
                            bundleAndPath = findRunnerApp(true);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        throw new InternalException(null, "Could not restart " + getAutomationName() + " after " + count + " times.", "INTERNAL_ERROR");
    }

    /**
     * Reads bundle id (index 0) and version (index 1) from the ipa and scans the installed apps by
     * executable name. Runner type comes from the ipa bundle id's suffix: PaltielY and Cyder
     * compare against the app stored in settingsApp, and anything else compares against XCTRunner.
     * Returns the bundle id and the device path of the app to launch.
     */
    private Pair<String, String> findRunnerApp(boolean forceReinstall) {

        File ipaFile = getIpaFile();
        String[] fromRunnerIpa = IosInstrumentation.readBundleIdAndVersion(ipaFile);

        String folderRunnerVersion = fromRunnerIpa[1];
        String folderRunnerBundleId = fromRunnerIpa[0];
        List<com.torlelin.device.ios.AppInfo> applications = IosUtils.fetchApplicationsInfo(deviceId, false);
        com.torlelin.device.ios.AppInfo xctRunnerApp = null;
        com.torlelin.device.ios.AppInfo settingsApp = null;

        String runnerType;
        String deviceRunnerVersion = null;
        String deviceRunnerPath = null;
        String deviceRunnerBundleId = null;

        for (com.torlelin.device.ios.AppInfo application: applications) {
            // When several apps share an executable name, the last one in the list wins. PaltielY
            // and Cyder both write settingsApp, so the later of the two is kept.
            if (application.getBundleExecutable().equals("XCTRunner")){
                xctRunnerApp = application;
            }
            if (application.getBundleExecutable().equals("PaltielY")){
                settingsApp = application;
            }
            if (application.getBundleExecutable().equals("Cyder")){
                settingsApp = application;
            }
        }

        if (folderRunnerBundleId.endsWith("PaltielY")){
            //PaltielY
            runnerType = "PaltielY";
            if(settingsApp != null) {
            	deviceRunnerVersion = settingsApp.getBuildVersion();
                deviceRunnerPath = settingsApp.getPath();
                deviceRunnerBundleId = settingsApp.getBundleId();
            }

        } else if (folderRunnerBundleId.endsWith("Cyder")){
            //Cyder
            runnerType = "Cyder";
            if(settingsApp != null) {
            	deviceRunnerVersion = settingsApp.getBuildVersion();
                deviceRunnerPath = settingsApp.getPath();
                deviceRunnerBundleId = settingsApp.getBundleId();
            }
        } else {
            //PaltielX
            runnerType = "PaltielX";
            if(xctRunnerApp != null) {
	            deviceRunnerVersion = xctRunnerApp.getBuildVersion();
	            deviceRunnerPath = xctRunnerApp.getPath();
	            deviceRunnerBundleId = xctRunnerApp.getBundleId();
            }
        }

        _log.info(runnerType + " version in installation folder is: " + folderRunnerVersion + ", from path " + ipaFile.getAbsolutePath());
        _log.info(runnerType + " version on device " + deviceId + " is: " + (deviceRunnerVersion != null ? deviceRunnerVersion : " Not found"));
        // Installs when no matching app was found or its build version differs. Example: ipa
        // version 12 with device version 11 installs; device version 12 with no force reuses the
        // installed app.
        boolean needToInstall = !(deviceRunnerVersion != null && deviceRunnerVersion.equals(folderRunnerVersion));
        if (needToInstall || forceReinstall) {
            // settingsApp, when present, is preferred over xctRunnerApp as the app that
            // installRunner uninstalls first.
            Pair<String, String> bundleIdAndPath = installRunner(ipaFile, folderRunnerBundleId, folderRunnerVersion, (settingsApp == null ? xctRunnerApp: settingsApp), runnerType);

            //take path and bundle id from the freshly installed app
            deviceRunnerPath = bundleIdAndPath.getRight();
            folderRunnerBundleId = bundleIdAndPath.getLeft();
            log.debug("Path of " + runnerType + " on the device after resintall: " + deviceRunnerPath);
        } else {
            //use what we have already on the device. IE - get correct bundle id.
            if (deviceRunnerBundleId != null) {
                // When reusing, the installed app's bundle id is returned in place of the one read
                // from the ipa. The path is the installed app's path, which is set whenever the
                // versions matched.
                folderRunnerBundleId = deviceRunnerBundleId;
            }
        }

        _log.info("The version of PaltielX to run on device " + deviceId + " is " + folderRunnerVersion);
        return Pair.of(folderRunnerBundleId, deviceRunnerPath);
    }

    private File getIpaFile() {
        // iOS 11.0 and later use Cyder.ipa and older versions use PaltielX.ipa, both resolved
        // against the working directory. getRunnerExecutable splits on the same version.
        File ipaFile = NumberUtils.isVersionAtLeast(osVersion, "11.0") ? new File("./bin/native/Cyder.ipa") : new File("./bin/native/PaltielX.ipa");
        if (ipaPath != null) {
            ipaFile = new File(ipaPath);
        }
        return ipaFile;
    }

    /**
     * Uninstalls the existing app, signs the ipa unless a custom ipaPath was given, binds a
     * profile, installs, and then looks the app up on the device again. It returns that app's
     * bundle id and path, because signing can install under a different bundle id.
     */
    private Pair<String, String> installRunner(File ipaFile,  String bundleId, String version, com.torlelin.device.ios.AppInfo settingsApp, String runnerType){

        if (ipaFile == null || !ipaFile.exists()){
            throw new InternalException(null, "paltielX ipa is missing", "INTERNAL_ERROR");
        }

        if (settingsApp != null) {
			try {
				// An uninstall failure is logged at trace level only, and installation goes ahead.
				IosUtils.uninstallApplication(settingsApp.getBundleId(), deviceId);
			} catch (Exception e) {
				_log.trace("Failed to uninstall paltielX", e);
			}
		}

        File signedIpaFile = ipaFile;
        if (ipaPath == null) {
            try {
                ProfileInstaller pi = ProfileInstaller.getInstance();
                // The first lookup passes an extra true flag to getProfile. If no suitable profile
                // exists and the developer portal allows wildcard profiles, signing is retried
                // with the three-argument lookup.
                signedIpaFile = pi.getProfile(deviceId, true, bundleId, true).signBundledApp(ipaFile, runnerType, true);
            } catch (NoWildcardAndNonPrefixedProfileAvailable nwnnp){
                //sign with the right app id for our wildcard profile
                if (ProfileInstaller.getInstance().getDeveloperPortal().allowsWildcardProfiles()) {
                    ProfileInstaller pi = ProfileInstaller.getInstance();
                    signedIpaFile = pi.getProfile(deviceId, true, bundleId).signBundledApp(ipaFile, runnerType, true);
                } else {
                    // This rethrow happens inside a catch clause, so the sibling catch (Exception)
                    // below does not wrap it, and it propagates unchanged.
                    throw nwnnp;
                }
            } catch (Exception e) {
                // Any other signing failure is wrapped as an InternalException, which
                // restartPlatform treats as a retryable launch failure.
                throw new InternalException(e, "Unable to create PaltielX", "INTERNAL_ERROR");
            }
        }
        ProfileInstaller.bindProfile(signedIpaFile.getPath(), deviceInfo.getSerialNumber());
        // A 1 s pause separates profile binding from installation.
        Waiter.sleep(1000);

        _log.info("Installing " + getAutomationName() + " version " + version + " on device " + deviceId + ", from path " + signedIpaFile.getAbsolutePath());
        IosUtils.installApplication(signedIpaFile.getAbsolutePath(), deviceId);

        String appName;
        // Only the PaltielX and Cyder runner types map to an executable name to search for; any
        // other type throws here, after the app has been installed.
        if (runnerType.contains("PaltielX")) {
            appName = "XCTRunner";
        }
        else if(runnerType.contains("Cyder")){
        	appName = "Cyder";
        }
        else {
            throw new InternalException(null, "BUG - Unsupported app for UI Automation: " + runnerType, "INTERNAL_ERROR");
        }

        com.torlelin.device.ios.AppInfo paltiel = IosUtils.findApplicationInfo(deviceId, appInfo -> appInfo.getBundleExecutable().equals(appName));
        if (null == paltiel){
            throw new InternalException(null, "BUG - failed to find UI Automation application on the device - application name: " + runnerType, "INTERNAL_ERROR");
        }

        return Pair.of(paltiel.getBundleId(), paltiel.getPath());
    }

    /**
     * Builds the command as runner -U udid -b bundle -r device path -s followed by a fixed
     * identifier. runProcess appends further flags to the same command list before starting it.
     */
    protected ProcessBuilder buildRunnerProcess(String bundleId, String runnerAppPath) {
        File nativeDir = getNativeDir();
        File runner = getRunnerExecutable(nativeDir);
        ProcessBuilder pb = new ProcessBuilder(runner.getAbsolutePath(),
                "-U", deviceId,
                "-b", bundleId,
                "-r", runnerAppPath,
                "-s", "CB21BCC2-1922-4918-B888-533BFAD81417");

        // Runs in the native directory and merges stderr into stdout, so RunnerOutputReader sees
        // the runner's error messages as well.
        pb.directory(nativeDir.getAbsoluteFile()).redirectErrorStream(true);
        return pb;
    }

    private void deleteOldLogs(String logDeviceId, File logsDir) {
        // 5 days is 432,000,000 ms, which still fits in an int before being subtracted from the
        // current time.
        long fiveDaysAgoMillis = System.currentTimeMillis() - 1000*60*60*24*5;
        try {
            // A depth of 1 visits only the files directly inside logsDir. Only files whose names
            // carry this device id are deleted.
            Files.walkFileTree(logsDir.toPath(), new HashSet<>(), 1, new LogFileCleaner(this, logDeviceId, fiveDaysAgoMillis));
        } catch (IOException e) {
            log.warn("Unable to delete old log files for: " + logDeviceId, e);
        }
    }

    /**
     * Deletes stale logs, adds the optional flags, registers the new process, and polls the output
     * reader until it sees a start marker. If the reader finishes first, its flags are mapped to
     * an exception in a fixed order: signature, then locked, then disconnected, otherwise a
     * reboot-recovery request.
     */
    protected String runProcess(String bundleId, ProcessBuilder pb) throws IOException {
        deleteOldLogs(deviceId, AppConfiguration.getConfigurationFile());

        int[] version = NumberUtils.parseVersion(osVersion);
        // Only the major version is compared. Example: "11.4" parses to 11, which is greater than
        // 10, so -o is added; "10.3" gets no log file.
        if (version[0] > 10) {
            // The file name is prefixed with the device id, so LogFileCleaner's pattern matches it
            // and a later launch deletes it after 5 days.
            File logsFile = new File(AppConfiguration.getConfigurationFile(), "output_xcuitest_runner2" + "_" + deviceId + "_" + new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(new Date()));
            pb.command().add("-o");
            pb.command().add(logsFile.getAbsolutePath());
        }
        if (traceEnabled) {
            pb.command().add("-d");// enable tracing in native process as well
        }
        if (logEnabled) {
            pb.command().add("-l");
        }
        // The registry's shutdown is called before the new process starts. The new process is then
        // registered under deviceId, which close uses to kill it.
        RunnerProcessRegistry.getInstance().shutdown();
        Process process = pb.start();
        RunnerProcessRegistry.getInstance().addProcess(deviceId, process);
        // The connection is marked alive before the runner reports a start, so a concurrent close
        // during startup has a live state to tear down.
        setAlive(true);
        this.outputReader = new RunnerOutputReader(this, process.getInputStream());
        outputReader.start();

        // Wait 1 minute for test to start.
        for (int i = 0; i < 120; i++) {
            if (outputReader.testStarted)
                break;
            else if (outputReader.isFinished()){
                if (outputReader.signatureInvalid){
                    throw new CodeSignatureException(bundleId);
                } else if (outputReader.deviceLocked){
                    throw new DeviceLockedException(null, "Cannot start device control.", "DEVICE_INTERACTION");
                } else if (outputReader.deviceDisconnected) {
                    throw new DeviceNotConnectedException(null, "Cannot start device control.", "DEVICE_INTERACTION");
                } else {
                    throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.Reboot, "xcuitest_runner failed to start", bundleId);
                }
            }
            Waiter.sleep(500);
        }

        return bundleId;
    }

    private File getRunnerExecutable(File nativeDir) {
        // iOS 11.0 and later use the xcuitest_runner2 executable, matching the Cyder.ipa choice in
        // getIpaFile.
        boolean palxVersion1 = !NumberUtils.isVersionAtLeast(osVersion, "11.0");
        File runner;
        if (OsUtils2.isMacOs()) {
            runner = palxVersion1 ? new File(nativeDir, "xcuitest_runner") : new File(nativeDir, "xcuitest_runner2");
        } else {
            runner = palxVersion1 ? new File(nativeDir, "xcuitest_runner.exe") : new File(nativeDir, "xcuitest_runner2.exe");
        }
        return runner;
    }

    private File getNativeDir() {
        // Relative to the working directory: bin/native/darwin on macOS and bin/native/win32-x86
        // on every other OS.
        File nativeDir = new File("bin/native");
        if (OsUtils2.isMacOs()) {
            nativeDir = new File(nativeDir, "darwin");
        } else {
            nativeDir = new File(nativeDir, "win32-x86");
        }
        return nativeDir;
    }

    private void prepareDevice() {
        InstrumentsConnection instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
        // Runs first in restartPlatform, ahead of the app check and the launch attempts.
        instrumentsConnection.killTestProcesses();
    }

    @Override
    public int getMaxLaunchCount() {
        return maxLaunchCount;
    }

    @Override
    public String getDeviceUdid() {
        InstrumentsConnection instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
        String bundleId = instrumentsConnection.getCurrentBundleId();
        super.setCurrentBundleId(bundleId);
        return bundleId;
    }

    @Override
    public void close() {
        // Every step runs under the state write lock. The process is killed before the reader is
        // stopped, so the reader sees its stream end.
        stateLock.writeLock().lock();
        try {
            ScreenshotCache.evict(this.deviceInfo);

            _log.info("XCAutomation " + this + " " + deviceId + " is closing.");
            setAlive(false);

            closed = true;
            RunnerProcessRegistry.getInstance().killProcess(deviceId);
            // This is responsible to kill xcuitest_runner if it still exists

            if (outputReader != null) {
                outputReader.stopReading();
                // stopReading only takes effect between lines. The interrupt is sent as well while
                // the reader may still be blocked in readLine.
                outputReader.interrupt();
            }
            if (socket != null)
                IOUtils.closeQuietly(socket);
            // getAndSet(null) clears the monitor thread reference atomically, so the monitor
            // thread is interrupted at most once even if close runs again.
            Optional.ofNullable(monitorThread.getAndSet(null)).ifPresent(t -> {
                _log.debug("Interrupting deviceMonitorThread");
                t.interrupt();
            });
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected List<ProcessInfo> getRunningApps() {
        InstrumentsConnection instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
        return instrumentsConnection.getRunningProcesses();
    }

    @Override
    protected Integer getPidForBundleId(String bundle) {
        InstrumentsConnection instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
        return instrumentsConnection.getProcessIdForBundle(bundle);
    }


    @Override
    public boolean ping() {
        try {
            // Uses a 3000 ms timeout; any 2xx status counts as alive. Every exception, including a
            // failed connection, yields false.
            Pair<HttpResponse, String> rc = sendHttpGet(3000, "/ping");
            return (rc.getKey().getStatusLine().getStatusCode() >= 200)
                    && (rc.getKey().getStatusLine().getStatusCode() <= 299);
        } catch (Exception e) {
            return false;
        }
    }

    private HttpClient createHttpClient(int timeout, String deviceId) {
        // Each client gets its own PortBridge to the device's instrumentation service, so each
        // request opens a new bridged socket.
        PortBridge portBridge = new PortBridge(deviceId, Service.INSTRUMENTATION, Service.INSTRUMENTATION.getPort(), usbmuxPort);

        Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory> create().register("http",
                new UsbmuxSocketFactory(this, portBridge, timeout)).build();

        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(r);
        HttpClient client = HttpClientBuilder.create().disableAutomaticRetries().disableCookieManagement()
                .setConnectionManager(cm).build();
        return client;
    }

    @SneakyThrows
    public Pair<HttpResponse, String> sendHttpGet(int timeout, String url) {
        HttpClient httpClient = createHttpClient(timeout, deviceId);

        String iOSUrl = "http://127.0.0.1:" + Service.INSTRUMENTATION.getPort() + url;
        URI uri = new URI(iOSUrl);
        HttpGet getRequest = new HttpGet(uri);
        return executeRequest(timeout, httpClient, getRequest);
    }

    @SneakyThrows
    protected Pair<HttpResponse, String> executeRequest(int timeout, HttpClient httpClient, HttpGet getRequest) {
        HttpResponse response;
        String responseText;
        if (OsUtils2.isMacOs()) {
            // On macOS a watchdog with the same timeout runs during execute and is cancelled with
            // an interrupt in the finally block, whether or not execute succeeds.
            Future task = BackgroundExecutor.getInstance().startWatchdog(timeout);
            try {
                response = httpClient.execute(getRequest);
            } finally {
                task.cancel(true);
            }
        } else {
            response = httpClient.execute(getRequest);
        }
        try (BufferedReader rd = new BufferedReader(new InputStreamReader((response.getEntity().getContent())))) {
            // Only the first line of the response body is kept; the reader closes the entity
            // stream.
            responseText = rd.readLine();
        }
        return new ImmutablePair<>(response, responseText);
    }
}
