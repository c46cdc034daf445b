/*
 * Drains the merged output of the main xcuitest_runner process, logging each non-blank line and
 * turning marker strings into volatile flags that startRunner polls. The "~~~EXITING~~~" marker
 * closes the owning device and sets exited. Before the test starts, the start markers set
 * testStarted, and the security and lock errors set their flags.
 */
package com.torlelin.device.ios;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RunnerOutputReader extends Thread {
    private final InputStream input;
    BufferedReader reader;
    private boolean stopped = false;
    public volatile boolean testStarted = false; // set to true after connection to xcuitest_runner established.
    /**
     * Becomes true only on the "~~~EXITING~~~" marker; end of stream or a read error ends the
     * thread without setting it.
     */
    private volatile boolean exited = false;
    public volatile boolean signatureError = false;
    public volatile boolean deviceLocked = false;
    final LocalIosXcAutomationImpl owner;

    public RunnerOutputReader( LocalIosXcAutomationImpl owner, InputStream input) {
        this.owner = owner;
        this.input = input;
    }

    public void requestStop() {
        stopped = true;
    }

    public boolean hasExited() {
        return exited;
    }

    @Override
    public void run() {
        String line;
        reader = new BufferedReader(new InputStreamReader(input));
        while (!stopped) {
            line = readLine();
            if (line == null) break;
            if (!line.trim().isEmpty()) {
                IosXCAutomationDevice._log.debug("Device id: " + owner.deviceId + " xcrunner msg: " + line);
                if (line.contains("~~~EXITING~~~")) {
                    IosXCAutomationDevice._log.error("xcrunner exited. Closing connection.");
                    // The owner is closed before exited is set, so the owner's state is already
                    // cleared when startRunner sees the exit.
                    owner.close();
                    exited = true;
                    break;
                }
                // Start and error markers are checked only until the test has started; later error
                // lines are just logged.
                if (!testStarted) {
                    if (line.contains("_XCT_testCase:method:didFinishActivity:") || line.contains("~~~STARTED~~~")) {
                        testStarted = true;
                    }
                    if (line.contains("ERROR: Security")) {
                        IosXCAutomationDevice._log.error("Paltiel probably has invalid or expired signature.");
                        signatureError = true;
                    }
                    if (line.contains("ERROR: Locked")) {
                        IosXCAutomationDevice._log.error("Cannot start device control since the device is locked. Please unlock the device and reconnect it.");
                        deviceLocked = true;
                    }
                }
            }
        }
    }

    /**
     * A read error is logged and returned as null, which ends the run loop like end of stream.
     */
    private String readLine() {
        String line;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            IosXCAutomationDevice._log.error("Could not read line from input stream", e);
            line = null;
        }
        return line;
    }
}
