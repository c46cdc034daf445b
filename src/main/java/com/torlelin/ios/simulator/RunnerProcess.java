package com.torlelin.ios.simulator;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * A test runner started on a simulator: the launching process, the address the runner answers on,
 * and the pids of the runner and of its test manager. Closing it stops all of them.
 */
public class RunnerProcess implements AutoCloseable {
    private static final Logger log = Logger.getLogger(RunnerProcess.class);

    private final Process process;
    private final String udid;
    private final String host;
    private final int port;
    private final int sdkVersion;
    private final int quality;
    private final Integer runnerPid;
    private final Integer testManagerPid;

    public RunnerProcess(Process process, String udid, String host, int port, int sdkVersion, int quality,
                         Integer runnerPid, Integer testManagerPid) {
        this.process = process;
        this.udid = udid;
        this.host = host;
        this.port = port;
        this.sdkVersion = sdkVersion;
        this.quality = quality;
        this.runnerPid = runnerPid;
        this.testManagerPid = testManagerPid;
    }

    public String getUdid() {
        return udid;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public int getQuality() {
        return quality;
    }

    public Integer getRunnerPid() {
        return runnerPid;
    }

    public Integer getTestManagerPid() {
        return testManagerPid;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /**
     * Calls the listener with the exit code once the launching process ends.
     */
    public void startMonitoring(Consumer<Integer> onExit) {
        process.onExit().thenAccept(p -> onExit.accept(p.exitValue()));
    }

    @Override
    public void close() {
        kill(runnerPid);
        kill(testManagerPid);
        if (process.isAlive()) {
            process.destroyForcibly();
        }
    }

    private void kill(Integer pid) {
        if (pid == null) {
            return;
        }
        try {
            new ProcessBuilder("kill", "-9", pid.toString()).start().waitFor();
        } catch (IOException e) {
            log.warn("Could not stop process " + pid + " of simulator " + udid, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
