/*
 * Starts the PaltielX test runner on a booted simulator through fbsimctl and returns a
 * RunnerProcess describing it. takeScreenshot starts one fbsimctl process that installs the runner
 * app and launches its xctest bundle, then polls the runner's HTTP ping endpoint on the given
 * port. Next it reads fbsimctl output through waitForOutputMatch, which hands the blocking reads
 * to an OutputMatcherThread, to get the runner pid. From that pid's parent it searches ps output
 * for the testmanagerd pid. One absolute deadline, computed once from the timeout, bounds every
 * one of these waits.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.CachedPattern;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FbsimctlXcodebuildLauncher implements SimulatorFeatures {

    private static final Logger log = LoggerFactory.getLogger(FbsimctlXcodebuildLauncher.class);
    private final SimulatorResources config;

    public FbsimctlXcodebuildLauncher(SimulatorResources config) {
        this.config = config;
    }

    @SneakyThrows
    @Override
    public RunnerProcess takeScreenshot(String udid, long timeout, int sdkVersion, int port, int quality) {
        // The built runner app and its xctest plug-in both live under the resources directory; the
        // app is installed and the plug-in is the bundle launched.
        String appPath = config.prepareResourcesPath().concat("/paltiel_bin").concat("/Build/Products/Debug-iphonesimulator/PaltielX-Runner.app");
        String xctestPath = appPath.concat("/PlugIns/PaltielX.xctest");
        String fbsimctlCommand = "./fbsimctl \"$1\" install \"$2\" -- launch_xctest \"$3\" " + "com.apple.test.PaltielX-Runner" + " -- listen --stdin";
        // udid, app path and xctest path become $1, $2 and $3 of the bash command, with "fbsimctl"
        // as $0.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", fbsimctlCommand, "fbsimctl", udid, appPath, xctestPath);
        pb.directory(new File(config.prepareResourcesPath()));
        pb.redirectErrorStream(true);

        // timeout is a duration in milliseconds turned into an absolute deadline, e.g. 60000 gives
        // a deadline one minute ahead, which the pid searches below also receive.
        final long timeoutTimestamp = timeout + System.currentTimeMillis();
        Process fbsimctl = pb.start();
        // Ping the runner until it responds, the process dies or the timeout passes
        URL url = new URL("http://localhost:" + port + "/ping");
        // Starting at 0 makes the loop run at least once while the process is alive and the
        // deadline lies ahead.
        int responseCode = 0;
        while ( System.currentTimeMillis() < timeoutTimestamp && fbsimctl.isAlive() && responseCode != 200 ) {
            // A refused connection means the runner's server is not up yet, so it waits 100 ms and
            // retries; any other error destroys fbsimctl and ends the launch.
            try {
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                responseCode = con.getResponseCode();
            } catch ( ConnectException e ) {
                log.trace("PaltielX is still not responding...");
                Thread.sleep(100L);
            } catch ( Exception e ) {
                fbsimctl.destroyForcibly();
                throw new InternalException(e, "Unexpected exception occurred while waiting for PaltielX to responde.", "INTERNAL_ERROR");
            }
        }

        // Find pids
        Integer paltielxPID;
        Integer testmanagerdPID;
        try {
            // The reader wraps the merged fbsimctl output, which is first read here, after the
            // ping loop, so the pid line is found among everything printed since start.
            paltielxPID = findPaltielXPid(udid, new BufferedReader(new InputStreamReader(fbsimctl.getInputStream())), timeoutTimestamp);
            log.debug("*** Found paltielxPID: " + paltielxPID + " ***");
            testmanagerdPID = findTestmanagerdPid(paltielxPID, timeoutTimestamp);
            log.debug("*** Found testmanagerdPID: " + testmanagerdPID + " ***");
        } catch ( Exception e ) {
            // Destroys fbsimctl before rethrowing any failure; @SneakyThrows lets checked
            // exceptions such as TimeoutException pass without a throws clause.
            fbsimctl.destroyForcibly();
            throw e;
        }


        // These checks come after the pid search, so a process that died or a deadline that passed
        // during the ping loop is reported here.
        if ( !fbsimctl.isAlive() ) {
            throw new InternalException(null, "fbsimctl terminated before PaltielX responded.", "INTERNAL_ERROR");
        }
        if ( System.currentTimeMillis() > timeoutTimestamp ) {
            fbsimctl.destroyForcibly();
            throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
        }

        return new RunnerProcess(fbsimctl, udid, "localhost", port, sdkVersion, quality, paltielxPID, testmanagerdPID);
    }

    @SneakyThrows
    private Integer findTestmanagerdPid(Integer paltielxPid, long timeout) {
        int ldsim;
        try {
            ldsim = Integer.parseInt(ShellExecutor.runBashUnchecked("ps -o ppid= " + paltielxPid).trim());
        } catch ( Exception e ) {
            throw new InternalException(e, "Cannot obtain launchd_sim pid.", "INTERNAL_ERROR");
        }

        // %1$s is the parent pid; anchoring it after leading spaces at the start of the ppid
        // column keeps 12 from matching 123.
        final String templateForSearchingTestManagerd = "ps -e -o ppid= -o pid= -o command= | grep '^[ ]*%1$s[ ].*testmanagerd'";
        // Captures the second number, the pid: for the line "412  918 /path/testmanagerd" group 1
        // is 918.
        final CachedPattern pidRegex = CachedPattern.forPattern("^[0-9]+\\s+([0-9]+)");
        while ( true ) {
            if ( System.currentTimeMillis() < timeout ) {
                try {
                    String output = ShellExecutor.runBashUnchecked(String.format(templateForSearchingTestManagerd, ldsim));
                    if ( Strings.isNullOrEmpty(output) ) {
                        Thread.sleep(100L);
                        continue;
                    }
                    Matcher matcher = pidRegex.matcher(output.trim());
                    if ( !matcher.find() ) {
                        throw new InternalException(null, "Cannot parse testmanagerd pid from: " + output, "INTERNAL_ERROR");
                    }
                    return Integer.parseInt(matcher.group(1));
                } catch ( Exception e ) {
                    // A failed round, a parse failure included, is logged and the loop goes on
                    // until the deadline.
                    log.error("", e);
                }
            } else {
                throw new TimeoutException("Could not obtain testmanagerd pid.");
            }
        }
    }

    private Integer findPaltielXPid(String udid, BufferedReader output, long timeout) throws TimeoutException {
        // For a line such as "<udid> x: launch: Process XCTRunner /path | PID 4321" group 1 is
        // 4321; no match before the deadline gives a TimeoutException.
        Optional<Matcher> group = waitForOutputMatch(output, udid + " .*: launch: Process XCTRunner /.*\\| PID ([0-9]+)", timeout);
        if ( group.isPresent() ) {
            return Integer.parseInt(group.get().group(1));
        }
        throw new TimeoutException("Could not obtain PaltielX pid.");
    }

    private Optional<Matcher> waitForOutputMatch(final BufferedReader output, String pattern, long timeout) {
        final AtomicReference<Matcher> result = new AtomicReference<>(null);
        final CachedPattern cachedPattern = CachedPattern.forPattern(pattern);

        // Reading runs on its own thread because readLine blocks with no timeout; the loop below
        // bounds the wait with join instead.
        Thread matcher = new OutputMatcherThread(this, "output.matcher", output, cachedPattern, result);

        try {
            matcher.start();

            long now;
            // Each wait lasts at most the remaining time, and ends when the reader thread ends: at
            // a match, at end of output or on a read error.
            while ( result.get() == null && matcher.isAlive() && ( now = System.currentTimeMillis() ) < timeout ) {
                try {
                    final long leftTime = timeout - now;
                    matcher.join(leftTime);
                } catch ( InterruptedException e ) {
                    log.warn("Interrupted", e);
                }
            }
            return Optional.ofNullable(result.get());
        } finally {
            // Sets the flag the reader checks before each read, so it stops at its next loop
            // check.
            matcher.interrupt();
        }
    }

    @Override
    public boolean isPresent(String udid) {
        // Returns false for every udid without checking anything.
        return false;
    }
}
