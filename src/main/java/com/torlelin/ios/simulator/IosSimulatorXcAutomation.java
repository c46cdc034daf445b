package com.torlelin.ios.simulator;

import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.ios.AppNotification;
import com.torlelin.device.ios.connection.LocalIosXcAutomation;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.utils.Holder;
import com.torlelin.utils.LazyValue;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.newsclub.net.unix.AFUNIXSocketException;

public class IosSimulatorXcAutomation extends LocalIosXcAutomation {

    /**
     * A non-numeric value of the system property fails class initialization with
     * NumberFormatException. The default is 0.
     */
    public static final int typingFrequency = Integer.parseInt(System.getProperty("typing.frequency.simulator.ios", "0"));
    private static final long launchTimeoutMillis = TimeUnit.MINUTES.toMillis(2);
    private static final String launchEnvKey = "launch_env";
    private final SimulatorBridgeConnection muxConnector;
    private final IosSimulatorControl simulatorControl;
    private static final LazyValue<String> instrumentationLibrary =
            LazyValue.of(instrumentationLibraryPath());
    private RunnerProcess processMonitor;

    public IosSimulatorXcAutomation(DeviceInfoImpl deviceInfo,
                                    SimulatorBridgeConnection muxConnector) {
        super(deviceInfo, -1);
        this.muxConnector = muxConnector;
        simulatorControl = IosSimulatorControl.getInstance();
    }

    private IosSimulatorControl getSimulatorControl() {
        return simulatorControl;
    }

    @Override
    public String getDeviceUdid() {
        return getCurrentBundleId();
    }

    @Override
    public synchronized String getCurrentBundleId() {
        try {
            AppNotification app = getSimulatorControl().waitForEvent
                    (deviceInfo.getSerialNumber(), 0L, null);

            // When no foreground app is reported, the runner's bundle ID is used. Any exception
            // makes this method return null instead of throwing.
            String bundleId = null == app ? "com.apple.test.PaltielX-Runner" : app.bundleId;
            setCurrentBundleId(bundleId);
            return bundleId;
        } catch (Exception e) {
            _log.error("Error while checking current application bundle ID",
                    e);
            return null;
        }
    }

    @Override
    public void close() {
        // This is the same write lock that the runner-exit callback in restartPlatform holds while
        // it calls close().
        stateLock.writeLock().lock();
        try {
            super.close();
            Optional.ofNullable(processMonitor).ifPresent(RunnerProcess::close);
            getSimulatorControl().isPresent(deviceInfo.getSerialNumber());
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void prepareConnection() {
        springboardBundleId = getCurrentBundleId();
    }

    @Override
    protected boolean checkAppExists(String bundleId) {
        // A launch attempt is made and the app is always reported as existing.
        super.launch(bundleId, TimeUnit.SECONDS.toMillis(5), ArgumentMap.empty());
        return true;
    }

    /**
     * macOS only. The runner starts with bin/native/darwin as its working directory, and stderr is
     * merged into stdout.
     */
    private ProcessBuilder buildXcuitestCommand() {
        if (OsUtils2.isMacOs()) {
            Path exeDir = Paths.get("bin", "native", "darwin");
            String binary = exeDir.resolve("xcuitest_runner2").toAbsolutePath().toString();
            return new ProcessBuilder(binary, "-S", "-U", deviceId)
                    .directory(exeDir.toAbsolutePath().toFile())
                    .redirectErrorStream(true);
        }
        throw new IllegalStateException("iOS Simulators are not supported locally on Windows machines");
    }

    @Override
    @SneakyThrows
    public Pair<HttpResponse, String> sendHttpGet(int timeoutMillis,
                                                  String path) {
        Registry<ConnectionSocketFactory> socketRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http",
                                new UsbmuxSocketFactory(muxConnector,
                                        Service.INSTRUMENTATION))
                        .build();
        CloseableHttpClient client =
                HttpClientBuilder.create().disableAutomaticRetries()
                        .disableCookieManagement()
                        .setConnectionManager(new BasicHttpClientConnectionManager(socketRegistry))
                        .build();
        URI uri = new URI("http://127.0.0.1/" + path);
        return executeRequest(timeoutMillis, client, new HttpGet(uri));
    }

    /**
     * Installs Syder.app from the extracted resources, launches it, and waits for its ping.
     * Returns the launched app's pid. Any failure is wrapped in InternalException.
     */
    int prepareSyder() {
        try {
            File file = new File(simulatorControl.getConfig().prepareResourcesPath(), "Syder.app");
            _log.debug("Installing Syder from " + file.getAbsolutePath());
            getSimulatorControl().installApp(getDeviceSerialNumber(), file, Collections.emptyMap());
            _log.debug("Launching Syder");
            int pid = getSimulatorControl().launchApp(getDeviceSerialNumber(),
                    "com.torlelin.Cyder", Collections.emptyMap());
            _log.info(getDeviceSerialNumber() + ": Syder pid: " + pid);
            waitForSyderReady();
            return pid;
        } catch (Exception e) {
            throw new InternalException(e, "Failed to prepare simulator for automation", "UNKNOWN");
        }
    }

    /**
     * Polls "ping" with a 1 s request timeout and a 1 s sleep for up to 2 minutes. A non-200 reply
     * throws at once. Only no-response and unix-socket errors are retried. When the 2 minutes
     * pass, the method returns normally.
     */
    private void waitForSyderReady() {
        log.debug("Wait for Syder to be ready " + getDeviceSerialNumber());
        final long waitUntil = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
        while (System.currentTimeMillis() < waitUntil) {
            try {
                Pair<HttpResponse, String> response = sendHttpGet((int) TimeUnit.SECONDS.toMillis(1), "ping");
                int statusCode = response.getKey().getStatusLine().getStatusCode();
                log.trace("Got a response from Syder - status code: " + statusCode);
                if (200 != statusCode) {
                    throw new InternalException(null, "Syder responded with a failing code", "INTERNAL_ERROR");
                }
                log.debug("Syder is ready " + getDeviceSerialNumber());
                return;
            } catch (Exception e) {
                // sendHttpGet throws these without declaring them.
                if (!(e instanceof NoHttpResponseException || e instanceof AFUNIXSocketException)) {
                    throw e;
                }
                _log.trace("Syder is still not responding...");
                Waiter.sleep(TimeUnit.SECONDS.toMillis(1));
            }
        }
    }

    protected ProcessBuilder buildSyderCommand(int port) {
        // command() returns the builder's own list, so the arguments added below become part of
        // cmd.
        ProcessBuilder cmd = buildXcuitestCommand();
        List<String> args = cmd.command();
        args.add("-D");
        args.add("-x");
        args.add(Integer.toString(port));
        return cmd;
    }

    /**
     * Prepares the environment first, then blocks on a dialog. The method returns true whatever
     * the user answers.
     */
    @Override
    protected boolean shouldConnectToRunningApp() {
        if (!super.shouldConnectToRunningApp()) {
            return false;
        }

        log.info("Try to connect to a running Syder");

        try {
            getSimulatorControl().setSink(deviceInfo.getSerialNumber(), muxConnector);
        } catch (Exception e) {
            // setSink throws IOException without declaring it.
            if (!(e instanceof IOException)) {
                throw e;
            }
            throw new InternalException(e, "Failed to prepare environment for simulator automation when connectToRunningPaltielX is true", "UNKNOWN");
        }
        boolean startApplication =
                Dialogs.confirm("Would you be so kind and start Syder/PaltielX externally on simulator?" + getDeviceSerialNumber(), "Debug automation");
        if (startApplication) {
            log.debug("User claims Syder was started!");
        } else {
            log.debug("User doesn't want to start Syder externally - continue with the regular flow");
        }
        return true;
    }

    @Override
    public String restartPlatform() {
        IosSimulatorControl ctrl = getSimulatorControl();
        ctrl.isPresent(deviceInfo.getSerialNumber());
        try {
            // Major version 10 and above uses Syder. Older versions start the runner process and
            // watch it. setAlive(true) runs only after either path has completed.
            if (NumberUtils.toMajorVersion(osVersion) >= 10) {
                ctrl.setSink(deviceInfo.getSerialNumber(), muxConnector);
                int pid = prepareSyder();
                runProcess("com.torlelin.Cyder",
                        buildSyderCommand(pid));
                refreshRunningApps();
            } else {
                processMonitor =
                        ctrl.takeScreenshot(deviceInfo.getSerialNumber(),
                                launchTimeoutMillis,
                                6670,
                                6580,
                                6671);
                // When the runner exits, automation is marked dead and closed under the write
                // lock. Errors are logged and rethrown.
                processMonitor.startMonitoring(exitCode -> {
                    stateLock.writeLock().lock();
                    try {
                        _log.debug("A Simulator automation process died: " + exitCode + " - will close all automation processes");
                        setAlive(false);
                        processMonitor.close();
                        close();
                    } catch (Exception e) {
                        _log.error("Error encountered while closing automation in a callback from process monitor", e);
                        throw e;
                    } finally {
                        stateLock.writeLock().unlock();
                    }
                });
            }
            setAlive(true);
            return "com.apple.test.PaltielX-Runner";
        } catch (Exception e) {
            _log.error("iOS Simulator - end with failure of restart UI automation",
                    e);
            throw new InternalException(e, "Failed to restart UI Automation for simulator", "DEVICE_INTERACTION");
        }

    }

    /**
     * Maps the PID as a string to the process name, for application processes only. Any failure,
     * including duplicate PIDs rejected by toMap, is only logged.
     */
    private void refreshRunningApps() {
        try {
            setRunningApps(getSimulatorControl().listProcesses(getDeviceSerialNumber(), Collections.emptyMap())
                    .stream().filter(ProcessInfo::isApplication)
                    .collect(Collectors.toMap(pi -> String.valueOf(pi.getPid()), ProcessInfo::getName)));
        } catch (Exception e) {
            log.warn("Failed to update current running applications - 'current app' won't be available for applications that were already running", e);
        }
    }

    @Override
    protected String getClassName() {
        return "SimulatorXcAutomation";
    }

    @Override
    protected void closeForcibly() {
        close();
    }

    @Override
    public void release() { }

    @Override
    protected void startAutomation() { }

    @Override
    protected Socket openSocket() {
        return muxConnector.connect(Service.XCTEST);
    }


    @Override
    public void type(String text) {
        _log.debug(String.format("iOS XCAutomation type (%s)", text));
        // The text is JSON-escaped before it is embedded in the command string.
        executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\"," +
                "\"frequency\":%d}", StringEscapeUtils.escapeJson(text), //$NON-NLS-1$
                typingFrequency), 2000L);

    }

    @Override
    public boolean launchApp(String bundleId, long timeout, Map<String, Object> args,
                             boolean closeApp, boolean reset) {
        // Any caller-supplied launch_env disables injection, so the caller's environment is kept
        // as given.
        boolean deleteKeyboards = true;
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            deleteKeyboards =
                    deleteKeyboards
                            && !launchEnvKey.contentEquals(entry.getKey());
        }
        // A missing key becomes "null", which parses as false. Only a case-insensitive "true"
        // enables instrumentation.
        boolean instrumented = Boolean.parseBoolean(String.valueOf(args.get("instrumented")));
        
        // args is modified in place when this branch runs, so the map must be mutable. A port of 0
        // or below skips the injection.
        if (deleteKeyboards && !bundleId.startsWith("com.apple.") && instrumented) {
            _log.debug("Launching " + bundleId + " with instrumentation");
            int port = muxConnector.getOrCreatePort();
            if (port > 0){
                Map<String, Object> instrumentationEnv =
                        buildInstrumentationEnv();
                instrumentationEnv.put("SIMULATOR_FIRST_SERVER_PORT", port);
                args.put(launchEnvKey, instrumentationEnv);
            }
        }
        return launchApplicationAndWait(bundleId, timeout, args, closeApp, reset);
    }

    private boolean launchApplicationAndWait(String bundleId, long timeout,
                                             Map<String, Object> args,
                                             boolean closeApp,
                                             boolean reset) {
        final Holder<Boolean> launched = new Holder<>();
        // The listener is registered before the launch so a foreground notification that arrives
        // during super.launchApp is not missed. It is removed in finally.
        Consumer<AppNotification> notify = notification -> {
            _log.debug("Notified about foreground application while waiting for application to launch: " + notification);
            if (bundleId.equals(notification.getBundleId())) {
                synchronized (launched) {
                    launched.set(true);
                    launched.notifyAll();
                }
            }
        };
        getSimulatorControl().addListener(deviceInfo.getSerialNumber(), notify);
        try {
            boolean launchResult = super.launchApp(bundleId, timeout, args, closeApp, reset);
            if (!launchResult) {
                return false;
            }
            synchronized (launched) {
                // Checking and waiting under the same monitor keeps a notification from slipping
                // in between them. A timeout of 0 makes wait() block until notified.
                if (launched.isEmpty()) {
                    try {
                        launched.wait(timeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        String message = "Application launch failed - timed out waiting for application to launch - " + bundleId;
                        // With reset, an interrupt returns false so the caller can retry.
                        // Otherwise it throws.
                        if (!reset) {
                            _log.error(message);
                            throw new InternalException(null, message, "UNKNOWN");
                        }
                        _log.info(message + "- will retry");
                        return false;
                    }
                }
                return true;
            }
        } finally {
            getSimulatorControl().removeListener(deviceInfo.getSerialNumber(), notify);
        }
    }

    private static Map<String, Object> buildInstrumentationEnv() {
        Map<String, Object> instrumentationEnv = new HashMap<>(2);
        String libraryPath = instrumentationLibrary.get();
        if (libraryPath != null) {
            instrumentationEnv.put("DYLD_INSERT_LIBRARIES", libraryPath);
        }
        return instrumentationEnv;
    }

    private static Supplier<String> instrumentationLibraryPath() {
        return () -> {
            File libFile = new File(new File("bin", "native"),
                    "libsimexperitest.dylib");
            if (libFile.isFile()) {
                return libFile.getAbsolutePath();
            }
            _log.error("Instrumentation library " +
                    libFile.getAbsolutePath() + " does not exist");
            return null;
        };
    }

    @Override
    protected void checkLaunchCount(int count) {
        // Reaching the maximum asks for recovery by restarting automation.
        if (count >= getMaxLaunchCount()) {
            throw new DeviceNeedsRecoveryException(DeviceNeedsRecoveryException.DeviceRecoveryMethod.RestartAutomation,
                    "Too many successive launch operations.", lastResult);
        }
    }

    @Override
    protected String getAutomationName() {
        return "Syder";
    }
}
