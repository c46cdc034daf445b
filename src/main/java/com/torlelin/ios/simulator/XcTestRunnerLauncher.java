/*
 * Launches the XCTest runner on a simulator through fbsimctl and waits until it can be used.
 * startTestRunner installs the runner app from the extracted resources dir and launches its xctest
 * bundle in a single fbsimctl process. It then polls an HTTP ping endpoint until it answers 200,
 * the process dies or the deadline passes. Next it reads the process output on a helper thread to
 * find the runner pid, and uses ps to find the testmanagerd process that has the same parent. All
 * waits share one absolute deadline computed from the timeout, and the process and both pids are
 * returned in a TestRunnerProcess.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.ShellUtils;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class XcTestRunnerLauncher implements TestRunnerLauncher {

    private static final Logger log = Logger.getLogger(XcTestRunnerLauncher.class);

    @Override
    public TestRunnerProcess startTestRunner(SimulatorDevice simulator, long timeout, int basePort, int pingPort, int port2) {
        try {
            Integer testManagerdPid;
            Integer runnerPid;

            //Get the main instance of IosSimulatorControl
            IosSimulatorControl controller = IosSimulatorControl.getInstance();

            String testAppPath = controller.prepareResourcesDir() + "/paltiel_bin"
                    + "/Build/Products/Debug-iphonesimulator/PaltielX-Runner.app";
            String xcTestPath = testAppPath + "/PlugIns/PaltielX.xctest";

            // Install & Launch PaltielX
            String startCmd = "./fbsimctl " + simulator.getSerialNumber() + " " + "install " + testAppPath + " -- " + "launch_xctest " + xcTestPath + " " + "com.apple.test.PaltielX-Runner" + " -- " + "listen --stdin";
            // One fbsimctl call chains install, launch_xctest and listen --stdin, and stderr is
            // merged into stdout for the pid search later on.
            ProcessBuilder start = new ProcessBuilder("/bin/bash", "-c", startCmd);
            start.directory(new File(controller.prepareResourcesDir()));
            start.redirectErrorStream(true);

            //Calculate the timeout
            long timeoutTime = timeout + System.currentTimeMillis();

            //Start the process
            Process started = start.start();

            //Send ping request to paltielx
            final URL url = new URL("http://localhost:" + pingPort + "/ping");
            // Zero means no HTTP answer yet. The deadline computed above is absolute; for example,
            // a timeout of 30000 at time T gives T+30000 for every wait that follows.
            int responseCode = 0;

            // Stops on the deadline, on process exit or on a 200 answer; any other status code
            // keeps the loop going.
            waitForProcess:
            while (true) {
                //timeout has reached it's limit - break loop
                if(System.currentTimeMillis() >= timeoutTime) {
                    break waitForProcess;
                }
                if(!started.isAlive()) {
                    break waitForProcess;
                }
                if(responseCode == 200) {
                    break waitForProcess;
                }

                try {
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    //app should return response code 200
                    responseCode = conn.getResponseCode();
                } catch (ConnectException ex) {
                    // A refused connection means the runner's server is not up yet, so the loop
                    // sleeps 100 ms and retries.
                    log.trace("PaltielX is still not responding...");
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // Any other error ends the attempt and kills the fbsimctl process first.
                    started.destroyForcibly();
                    throw new InternalException(ex, "Unexpected exception occurred while waiting for PaltielX to responde.", InternalException.INTERNAL_ERROR);
                }
            }

            // find paltielx pid
            InputStream inputStream = started.getInputStream();
            // Output written while pinging stays in the pipe and is read now.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((inputStream)));
            try {
                runnerPid = findRunnerPid(simulator, bufferedReader, timeoutTime);
                log.debug("*** Found paltielxPID: " + runnerPid + " ***");

                // Find testmanagerd pid
                testManagerdPid = findTestManagerPid(runnerPid, timeoutTime);
                log.debug("*** Found testmanagerdPID: " + testManagerdPid + " ***");
            } catch (Exception e) {
                // A failed pid lookup kills the process before rethrowing.
                started.destroyForcibly();
                throw e;
            }

            // The ping loop also exits when the process dies, so that case is reported here.
            if(!started.isAlive()) {
                throw new InternalException(null, "fbsimctl terminated before PaltielX responded.", InternalException.INTERNAL_ERROR);
            }

            // The pid searches share the same deadline, so a late finish counts as a timeout even
            // though both pids were found.
            if(System.currentTimeMillis() > timeoutTime) {
                started.destroyForcibly();
                throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
            }

            // Note the argument order: pingPort is passed before basePort.
            return new TestRunnerProcess(started, simulator.getSerialNumber(), "localhost", pingPort, basePort, port2,
                    runnerPid, testManagerdPid);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Integer findTestManagerPid(Integer runnerPid, long timeoutTime) {
        // first, obtain launchd_sim row
        try {
            // Asks ps for the runner's parent pid; testmanagerd is then searched among the
            // children of that same parent.
            String cmd = "ps -o ppid= " + runnerPid;
            String output = "";

            int launchDparentPid;
            try {
                output = ShellUtils.execute(cmd).trim();
                launchDparentPid = Integer.parseInt(output);
            } catch (Exception e) {
                throw new InternalException(e, "Cannot obtain launchd_sim pid.", InternalException.INTERNAL_ERROR);
            }

            // now find testmanagerd row, having the launchd_sim pid as parent id.
            while (System.currentTimeMillis() < timeoutTime) {
                try {
                    // Matches rows that start with optional spaces, that parent pid and a space,
                    // with testmanagerd later on the line. For example, with parent 4321 the row "
                    // 4321  5678 /x/testmanagerd" matches, while a parent 43210 does not.
                    cmd = "ps -e -o ppid= -o pid= -o command= | grep '^[ ]*" + launchDparentPid + "[ ].*testmanagerd'";
                    output = ShellUtils.execute(cmd);
                    // No matching row yet: wait 100 ms and poll again until the deadline.
                    if(Strings.isNullOrEmpty(output)) {
                        Thread.sleep(100);
                        continue;
                    }
                    // row is present.
                    CachedPattern pattern = CachedPattern.of("^[0-9]+\\s+([0-9]+)");
                    // Group 1 is the second column, the pid; "4321  5678 /x/testmanagerd" yields
                    // 5678.
                    Matcher matcher = pattern.matcher(output.trim());
                    if(!matcher.find()) {
                        throw new InternalException(null, "Cannot parse testmanagerd pid from: " + output, InternalException.INTERNAL_ERROR);
                    }
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                    // Every failure, including the parse error thrown above, is logged and the
                    // loop retries until the deadline, which then ends in a TimeoutException.
                    log.error("", e);
                }
            }
            throw new TimeoutException("Could not obtain testmanagerd pid.");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Integer findRunnerPid(SimulatorDevice simulator, BufferedReader bufferedReader, long timeoutTime) throws TimeoutException {
        // Looks for the fbsimctl line that reports the launched XCTRunner process for this serial;
        // group 1 captures the number after "| PID ".
        Optional<Matcher> runnerStr = awaitOutputMatch(bufferedReader, simulator.getSerialNumber() + " .*: launch: Process XCTRunner /.*\\| PID ([0-9]+)", timeoutTime);
        if(runnerStr.isPresent()) {
            return Integer.parseInt(runnerStr.get().group(1));
        } else {
            // An empty result means the deadline passed or the output ended before any line
            // matched.
            throw new TimeoutException("Could not obtain PaltielX pid.");
        }
    }

    /**
     * Waits for the first line from given reader that matches given regex.
     * The reader is consumed on another thread.
     */
    private Optional<Matcher> awaitOutputMatch(BufferedReader bufferedReader, String regex, long timeoutTime) {
        // Carries the result across threads.
        AtomicReference<Matcher> matcher = new AtomicReference<>(null);
        CachedPattern pattern = CachedPattern.of(regex);
        // The helper thread reads lines until one matches, the stream ends or it is interrupted,
        // and publishes a match through the shared reference.
        Thread start = new OutputMatcherThread(this, "output.matcher", bufferedReader, pattern, matcher);

        try {
            start.start();
            // wait for the other thread to end.
            long now;
            // The loop condition keeps timeoutTime - now above 0, so join is never called with 0,
            // which would wait forever. The other thread ends at a match or at end of output.
            while (matcher.get() == null && start.isAlive() && (now = System.currentTimeMillis()) < timeoutTime) {
                try {
                    // Wakes when the helper ends or when the remaining time runs out; an interrupt
                    // is logged and the loop checks its conditions again.
                    start.join(timeoutTime - now);
                } catch (InterruptedException e) { log.warn("Interrupted", e);}
            }
            // Holds null when the deadline passed or the output ended without a match.
            return Optional.ofNullable(matcher.get());
        } finally {
            start.interrupt(); // interrupt the other thread anyway when we return. It might be left alive.
        }
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }

}
