package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the runner app on a simulator with xcodebuild (when fbsimctl is not used): runs the
 * prebuilt .xctestrun of the extracted resources on the simulator, then waits until the runner
 * answers /ping on the given port and its pid and the pid of its testmanagerd are known.
 */
public class XcodebuildLauncher implements SimulatorFeatures {

    private static final Logger log = LoggerFactory.getLogger(XcodebuildLauncher.class);
    private static final Pattern FIRST_NUMBER = Pattern.compile("^\\s*([0-9]+)");
    private static final Pattern SECOND_NUMBER = Pattern.compile("^\\s*[0-9]+\\s+([0-9]+)");
    private final SimulatorResources config;

    public XcodebuildLauncher(SimulatorResources config) {
        this.config = config;
    }

    @SneakyThrows
    @Override
    public RunnerProcess takeScreenshot(String udid, long timeout, int sdkVersion, int port, int quality) {
        File products = new File(config.prepareResourcesPath(), "paltiel_bin/Build/Products");
        File[] testRuns = products.listFiles((dir, name) -> name.endsWith(".xctestrun"));
        if (testRuns == null || testRuns.length == 0) {
            throw new InternalException(null, "No .xctestrun file in " + products.getAbsolutePath(), "INTERNAL_ERROR");
        }
        ProcessBuilder pb = new ProcessBuilder("xcrun", "xcodebuild", "test-without-building",
                "-xctestrun", testRuns[0].getAbsolutePath(), "-destination", "id=" + udid);
        pb.directory(products);
        pb.redirectErrorStream(true);

        final long timeoutTimestamp = timeout + System.currentTimeMillis();
        Process xcodebuild = pb.start();
        drainOutput(udid, xcodebuild);
        URL url = new URL("http://localhost:" + port + "/ping");
        int responseCode = 0;
        while (System.currentTimeMillis() < timeoutTimestamp && xcodebuild.isAlive() && responseCode != 200) {
            try {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                responseCode = con.getResponseCode();
            } catch (ConnectException e) {
                log.trace("PaltielX is still not responding...");
                Thread.sleep(100L);
            }
        }
        if (!xcodebuild.isAlive()) {
            throw new InternalException(null, "xcodebuild terminated before PaltielX responded.", "INTERNAL_ERROR");
        }
        if (responseCode != 200) {
            xcodebuild.destroyForcibly();
            throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
        }

        // The runner runs from the simulator's data folder, whose path holds the udid.
        Integer runnerPid = awaitPid("ps -e -o pid= -o command= | grep '[P]altielX-Runner' | grep " + udid,
                FIRST_NUMBER, timeoutTimestamp);
        int launchdSim = Integer.parseInt(ShellExecutor.runBashUnchecked("ps -o ppid= " + runnerPid).trim());
        Integer testmanagerdPid = awaitPid("ps -e -o ppid= -o pid= -o command= | grep '^ *" + launchdSim + " .*[t]estmanagerd'",
                SECOND_NUMBER, timeoutTimestamp);
        log.debug("Runner pid " + runnerPid + ", testmanagerd pid " + testmanagerdPid + " on " + udid);
        return new RunnerProcess(xcodebuild, udid, "localhost", port, sdkVersion, quality, runnerPid, testmanagerdPid);
    }

    /**
     * Runs the shell command until its output matches, every 100 ms up to the deadline.
     */
    private static Integer awaitPid(String command, Pattern pid, long deadline) throws TimeoutException, InterruptedException {
        while (System.currentTimeMillis() < deadline) {
            Matcher matcher = pid.matcher(ShellExecutor.runBashUnchecked(command));
            if (matcher.find()) {
                return Integer.valueOf(matcher.group(1));
            }
            Thread.sleep(100L);
        }
        throw new TimeoutException("Could not obtain pid with: " + command);
    }

    /**
     * Reads xcodebuild's output to its end on a daemon thread, so a full pipe never stalls it.
     */
    private static void drainOutput(String udid, Process process) {
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = output.readLine()) != null) {
                    log.trace(udid + " xcodebuild: " + line);
                }
            } catch (IOException e) {
                log.trace("xcodebuild output closed", e);
            }
        }, "xcodebuild.output");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public boolean isPresent(String udid) {
        return false;
    }
}
