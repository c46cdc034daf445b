/*
 * Boots and shuts down simulators with the fbsimctl binary in the resources directory, replacing
 * those two operations of SimulatorManager. A boot starts a long-running fbsimctl process that
 * boots the udid and then listens on stdin, and that process is kept per udid in bootProcesses.
 * Shutdown runs a separate fbsimctl shutdown command and then destroys the stored boot process, so
 * it needs an earlier successful updateSimulator for the same udid.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbsimctlSimulatorControl extends SimulatorManager {

    private static final Logger _log = LoggerFactory.getLogger(FbsimctlSimulatorControl.class);
    public static final int SIMULATOR_SHUTDOWN_TIMEOUT_SECONDS = 20;

    /**
     * Boot processes that stay alive while their simulator runs, keyed by udid; shutdownSimulator
     * removes and destroys the entry.
     */
    private final Map<String, Process> bootProcesses = new ConcurrentHashMap<>();
    private final SimulatorResources config;

    FbsimctlSimulatorControl(SimulatorResources config, SimctlCommands deviceBridge) {
        super(deviceBridge);
        this.config = config;

    }

    @SneakyThrows
    @Override
    public boolean updateSimulator(String udid, Map<String, String> env, boolean directlaunch) {
        ProcessBuilder pb;
        String launchFlag = directlaunch ? "--direct-launch" : "";
        // The udid reaches bash as positional $1 rather than being spliced into the command text,
        // so spaces or quotes in it stay one argument; "fbsimctl" fills $0.
        String fbsimctlCommand = "./fbsimctl \"$1\" boot " + launchFlag + " -- listen --stdin";
        pb = new ProcessBuilder("/bin/bash", "-c", fbsimctlCommand, "fbsimctl", udid);

        pb.directory(new File(config.prepareResourcesPath()));
        // With stderr merged into stdout, the listen marker is found whichever stream fbsimctl
        // prints it on.
        pb.redirectErrorStream(true);

        final Process process = pb.start();
        // Reads until a listen marker line. The call returns false when the output ends
        // without any marker. The reader is closed afterwards.
        boolean listenStarted = false;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ( ( line = br.readLine() ) != null ) {
                _log.debug(line);
                if ( line.contains("Listen Started: stdin") || line.contains("listen started:") ) {
                    listenStarted = true;
                    break;
                }
            }
        }
        if ( !listenStarted ) {
            process.destroyForcibly();
            return false;
        }

        // Kept so shutdownSimulator can destroy it. A later boot of the same udid replaces the
        // entry and destroys the earlier process.
        Process previous = bootProcesses.put(udid, process);
        if ( previous != null ) {
            previous.destroyForcibly();
        }
        // The caller, IosSimulatorControl.bootSimulator, still waits for SpringBoard after this
        // returns.
        Waiter.sleep(1000L);
        return true;
    }

    @SneakyThrows
    @Override
    public boolean shutdownSimulator(String udid) {
        final ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", "./fbsimctl \"$1\" shutdown", "fbsimctl", udid);
        pb.directory(new File(config.prepareResourcesPath()));
        Process process = pb.start();
        // A timed waitFor returns when the process exits or 20 seconds pass, without killing it,
        // so two waits give the command up to 40 seconds in total.
        process.waitFor(SIMULATOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        if ( process.isAlive() ) {
            _log.debug("simulator shutdown process didn't finish after " + SIMULATOR_SHUTDOWN_TIMEOUT_SECONDS + " seconds. Will wait again");
            process.waitFor(SIMULATOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        if ( process.isAlive() ) {
            _log.warn("simulator shutdown process is still alive after second wait of " + SIMULATOR_SHUTDOWN_TIMEOUT_SECONDS + "seconds");
        }

        // Destroy the boot process started by updateSimulator
        Optional.ofNullable(bootProcesses.remove(udid))
            .map(Process::destroyForcibly)
            .orElseThrow(() -> new IllegalStateException("Failed to shutdown!" +
                "Missing the boot process for simulator " + udid));

        // Reached whenever a boot process was stored, even if the shutdown command was still alive
        // after both waits.
        return true;
    }
}
