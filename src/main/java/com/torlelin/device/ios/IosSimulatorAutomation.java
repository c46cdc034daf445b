/*
 * Drives an iOS simulator through a test runner process reached over a loopback socket.
 * getFrontMostBundleId restarts the runner and registers an exit handler that closes this
 * automation when the runner dies. Instrumented launches inject a native library through the
 * launch environment. The front app's bundle id comes from the simulator control's test runner
 * client, or from the runner's own id when none is reported.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.IosSimulatorFactory;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.SimulatorDevice;
import com.torlelin.ios.simulator.TestRunnerProcess;
import com.torlelin.utils.LazyValue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class IosSimulatorAutomation extends IosXCAutomationDevice {

    /**
     * Read once when the class loads, defaulting to 0; a non-integer property value makes class
     * initialization fail.
     */
    public static final int TYPING_FREQUENCY = Integer.parseInt(System.getProperty("typing.frequency.simulator.ios", "0"));

    /**
     * Path of the instrumentation library (libsimexperitest.dylib), resolved on first use.
     */
    private static final LazyValue<String> instrumentationLibrary = LazyValue.of(instrumentationPath());

    private final SimulatorDevice simulatorHandle;
    private TestRunnerProcess automationProcess;
    private final String host;
    private final int port;

    public IosSimulatorAutomation(DeviceInfoImpl deviceInfo, String deviceId) {
        super(deviceInfo, deviceId);
        // createSocket always connects to this fixed loopback host and port.
        host = "127.0.0.1";
        port = 6670;
        simulatorHandle = IosSimulatorFactory.getSimulatorControl().getSimulator(deviceInfo.getSerialNumber());
        init();
        setRunning(true);
    }

    @Override
    public String getDeviceStatus() {
        return getCurrentBundleId();
    }

    @Override
    public synchronized String getCurrentBundleId() {
        try {
            IosSimulatorControl simCtrl = IosSimulatorFactory.getSimulatorControl();
            // A null state counts as the runner being in front, so its bundle id is reported and
            // cached through setCurrentBundleId.
            AppStateNotification appState = simCtrl.getTestRunnerClient(simCtrl.getSimulator(deviceInfo.getSerialNumber()), 0L, null);
            String ret = (null == appState) ? runnerBundleId : appState.bundleId;
            setCurrentBundleId(ret);
            return ret;
        } catch (IosSimulatorControl.ApplicationStateTimeoutException e) {
            _log.error("Application is still launching / terminating.", e);
            return null;
        } catch (Exception e) {
            _log.error("", e);
            return null;
        }
    }

    @Override
    public boolean isScreenLocked() {
        // Always throws UnsupportedOperationException for simulators.
        throw new UnsupportedOperationException("launchPaltielAgain is not implemented for com.torlelin.device.ios.SimulatorXcAutomation");
    }

    @Override
    public void close() {
        // Holding the write lock makes the flag changes, the socket close and the runner shutdown
        // a single step for other users of stateLock.
        stateLock.writeLock().lock();
        try {
            _log.info("XCAutomation " + this + " " + deviceId + " is closing.");
            setRunning(false);
            closed = true;

            if (socket != null) {
                IOUtils.closeQuietly(socket);
            }

            // automationProcess is assigned only in getFrontMostBundleId, which must have run
            // before close.
            automationProcess.close();
            //shutdown simulator's runner
            IosSimulatorFactory.getSimulatorControl().stopTestRunner(simulatorHandle);

        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void initDevice() {
        springboardBundleId = getCurrentBundleId();
    }

    @Override
    protected boolean launchFallbackApp(String key) {
        // Uses a fixed 5000 ms timeout with no arguments and reports true whatever the launch
        // does.
        super.launchApplication(key, 5000L, ArgumentMap.empty());
        return true;
    }

    @Override
    protected String getFrontMostBundleId() {

        IosSimulatorControl simCtrl = IosSimulatorFactory.getSimulatorControl();
        //shutdown simulator's runner
        simCtrl.stopTestRunner(simulatorHandle);

        try {
            // Starts a new runner with a 120000 ms timeout; 6670 is the same value as the port
            // field.
            automationProcess = simCtrl.startTestRunner(simulatorHandle, 120000L, 6670, 6580, 6671);
            // When the runner exits, the handler logs the exit value, then closes the process and
            // this automation while holding the write lock.
            automationProcess.onExit(retVal -> {
                stateLock.writeLock().lock();
                _log.error("A Simulator automation process died: " + retVal + " - will close all automation processes");
                automationProcess.close();
                close();
                setRunning(false);

                stateLock.writeLock().unlock();
            });

            setRunning(true);
        } catch (Exception e) {
            throw new InternalException(e, "Failed to restart UI Automation for simulator", InternalException.DEVICE_INTERACTION);
        }
        // Once the runner starts, the returned id is always runnerBundleId.
        return runnerBundleId;
    }

    @Override
    protected String getClassName() {
        return "SimulatorXcAutomation";
    }

    @Override
    protected Socket createSocket() throws IOException {
        return new Socket(host, port);
    }

    @Override
    public void type(String text) {
        _log.debug(String.format(
                "iOS XCAutomation type (%s)", text));
        // JSON-escaping keeps quotes and backslashes in the text from breaking the command string.
        String jsonCommand = String.format(
                "{\"command\":\"type\",\"string\":\"%s\",\"frequency\":%d}",
                StringEscapeUtils.escapeJson(text), TYPING_FREQUENCY);

        executeCommand(jsonCommand, 2000L);
    }

    @Override
    protected boolean tryLaunchApplication(String key, long timeout, Map<String, Object> map, boolean newInstance, boolean setAsCurrent) {
        // true when the caller already supplied a launch environment
        boolean useXcode = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            useXcode = useXcode || "launch_env".contentEquals(entry.getKey());
        }

        // A missing instrumented entry becomes the string "null", which parses as false.
        boolean shouldInstrument = Boolean.parseBoolean(String.valueOf(map.get("instrumented")));

        // Instrumentation applies only when no launch_env was given, the bundle id lacks the Apple
        // package prefix, and the caller asked for it.
        if (!useXcode && !key.startsWith(DeviceUtils.applePackagePrefix) && shouldInstrument) {
            _log.debug("Launching " + key + " with instrumentation");

            int firstServerPort = simulatorHandle.getFirstServerPort();
            // Without a positive first server port, no launch_env is added, so the app launches
            // uninstrumented.
            if (firstServerPort > 0) {
                Map<String, Object> launchEnv = createLaunchEnv();
                launchEnv.put("SIMULATOR_FIRST_SERVER_PORT", firstServerPort);
                // Writes into the caller's map, so the caller sees the added launch_env after the
                // call.
                map.put("launch_env", launchEnv);
            }
        }
        return super.tryLaunchApplication(key, timeout, map, newInstance, setAsCurrent);
    }

    private static Map<String, Object> createLaunchEnv() {
        Map<String, Object> launchEnv = new HashMap<>(2);
        String instrumentationLib = instrumentationLibrary.get();
        // If the library is missing, DYLD_INSERT_LIBRARIES is left out, but the port entry is
        // still added.
        if (instrumentationLib != null) {
            launchEnv.put("DYLD_INSERT_LIBRARIES", instrumentationLib);
        }
        return launchEnv;
    }

    private static Supplier<String> instrumentationPath() {
        return () -> {
            // Resolves bin/native/libsimexperitest.dylib against the working directory and returns
            // its absolute path, or logs and returns null.
            File instrumentationLib = new File(new File("bin", "native"), "libsimexperitest.dylib");
            if (instrumentationLib.isFile()) {
                return instrumentationLib.getAbsolutePath();
            }
            _log.error("Instrumentation library " + instrumentationLib.getAbsolutePath() + " does not exist");
            return null;
        };
    }
}
