package com.torlelin.ios.simulator;

import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Each serial it boots keeps its fbsimctl process in bootProcesses until shutdown.
 */
public class FbsimctlSimulatorController extends SimulatorSupportChecker {

    private final static Logger _log = Logger.getLogger(FbsimctlSimulatorController.class);

    private final Map<String, Process> bootProcesses = new ConcurrentHashMap<>();

    @Override
    public boolean bootSimulator(SimulatorDevice simulator, Map<String, String> params) {
        try {
            StringBuilder env = new StringBuilder();
            params.entrySet().forEach(e -> env.append("SIMCTL_CHILD_").append(e.getKey()).append("=").append(e.getValue()).append(" "));

            // "listen --stdin" keeps fbsimctl running, and the process must stay alive until
            // shutdown destroys it.
            String fbsCmd = "./fbsimctl " + simulator.getSerialNumber() + " " +
                    "boot --direct-launch -- " +
                    "listen --stdin";
            ProcessBuilder boot = new ProcessBuilder("/bin/bash", "-c", fbsCmd);
            boot.directory(new File(IosSimulatorControl.prepareResourcesDir()));
            boot.redirectErrorStream(true);
            Process bootProcess = null;
            bootProcess = boot.start();
            //wait until fbsimctl reports that it listens on stdin
            BufferedReader bfReader = new BufferedReader(new InputStreamReader(bootProcess.getInputStream()));
            String line;
            // No timeout here: blocks until the marker line or end of stream. Without the marker
            // the process is destroyed and the boot fails.
            boolean listenStarted = false;
            while((line = bfReader.readLine()) != null) {
                System.out.println(line);
                if(line.contains("Listen Started: stdin")) {
                    listenStarted = true;
                    break;
                }
            }
            if(!listenStarted) {
                bootProcess.destroyForcibly();
                return false;
            }
            // A boot process left from an earlier boot of this serial is destroyed.
            Process previous = bootProcesses.put(simulator.getSerialNumber(), bootProcess);
            if(previous != null) {
                previous.destroyForcibly();
            }
            // Fixed 1 s pause after fbsimctl starts listening.
            Waiter.sleep(1000);
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * shutdown the simulator
     */
    @Override
    public boolean shutdownSimulator(SimulatorDevice simulator) {
        try {
            String fbsCmd = "./fbsimctl " + simulator.getSerialNumber() + " "
                    + "shutdown";
            ProcessBuilder shutdown = new ProcessBuilder("/bin/bash", "-c", fbsCmd);
            shutdown.directory(new File(IosSimulatorControl.prepareResourcesDir()));
            Process shutdownProcess = null;
            shutdownProcess = shutdown.start();
            // Waits up to 40 s in total; a process still alive after that is only logged.
            shutdownProcess.waitFor(20, TimeUnit.SECONDS);

            // if the shutdown process is still running after 20 seconds, it gets an extra 20 seconds
            if (shutdownProcess.isAlive()) {
                _log.debug("simulator shutdown process didn't finish after 20 seconds. Will wait again");
                shutdownProcess.waitFor(20, TimeUnit.SECONDS);
            }
            if (shutdownProcess.isAlive()) {
                _log.warn("simulator shutdown process is still alive after second wait of 20seconds");
            }
            // Throws when the serial was not booted by this instance, after the shutdown command
            // has already run.
            Optional.ofNullable(bootProcesses.remove(simulator.getSerialNumber())).map(Process::destroyForcibly)
                    .orElseThrow(() -> new IllegalStateException("Failed to shutdown!Missing the boot process for " +
                            "simulator" + " " + simulator.getSerialNumber()));
            //if we got here than the simulator should no longer be present in the bootedProcesses.
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
