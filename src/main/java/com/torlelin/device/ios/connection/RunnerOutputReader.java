/*
 * Reads a runner process's merged output line by line on its own thread and logs every non-blank
 * line. Until a start marker appears, it matches known messages and sets volatile flags that
 * runProcess polls from another thread. An exit marker closes the owning connection. finished is
 * set whenever reading stops, which tells the poller to read the flags.
 */
package com.torlelin.device.ios.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RunnerOutputReader extends Thread {
    private final       InputStream inputStream;
    BufferedReader      reader;
    /**
     * Checked only before each readLine, so setting it does not unblock a read already in
     * progress.
     */
    private volatile boolean stopped = false;
    volatile boolean   testStarted = false;
    /**
     * Becomes true when the stream ends, a read fails, stopReading takes effect, or the exit
     * marker is seen.
     */
    private volatile boolean finished = false;
    volatile boolean   signatureInvalid = false;
    volatile boolean   deviceLocked = false;
    volatile boolean deviceDisconnected = false;
    final LocalIosXcAutomation owner;

    RunnerOutputReader(LocalIosXcAutomation owner, InputStream inputStream) {
        this.owner = owner;
        this.inputStream = inputStream;
    }

    void stopReading() {
        stopped = true;
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while (!stopped && (line = readLine()) != null) {
            if (line.trim().isEmpty())
                continue;
            LocalIosXcAutomation._log.debug("Device id: " + owner.deviceId + " xcrunner msg: " + line);

            if (line.contains("~~~EXITING~~~")) {
                LocalIosXcAutomation._log.error("xcrunner exited. Closing connection.");
                // The owner is closed before finished is set, so a poller that sees finished
                // already has a closed connection.
                owner.close();
                finished = true;
                break;
            } else if (!testStarted) {
                if (line.contains("_XCT_testCase:method:didFinishActivity:")
                        || line.contains("~~~STARTED~~~")) {
                    testStarted = true;
                }
                if (line.contains("SIGNAL_DEV_DISCONNECT") || line.contains("Is it plugged in?")
                        || line.contains("Device " + owner.deviceId + " disconnected")) {
                    LocalIosXcAutomation._log.error("Cannot start device control - device is not connected.");
                    deviceDisconnected = true;
                }
                if (line.contains("ERROR: Security") || line.contains("ESecurity")){
                    LocalIosXcAutomation._log.error("Device control application probably has invalid or expired signature.");
                    signatureInvalid = true;
                    // continue skips the generic ERROR: check below, so this line is not logged
                    // twice.
                    continue;
                }
                if (line.contains("ERROR: Locked") || line.contains("ELocked")) {
                    LocalIosXcAutomation._log.error("Cannot start device control since the device is locked. Please unlock the device and reconnect it.");
                    deviceLocked = true;
                    continue;
                }
                // Any other error or warning is only logged and sets no flag. If the stream then
                // ends, runProcess asks for a reboot recovery.
                if (line.contains("ERROR:") || line.contains("WARNING:")) {
                    LocalIosXcAutomation._log.error("Debugger could not launch device control process with unexpected message: " + line);
                }
            }
        }
        finished = true;
    }

    private String readLine() {
        String line = null;
        try {
            // An IOException is logged and returns null, which ends the read loop just like end of
            // stream.
            line = reader.readLine();
        } catch (IOException ioe) {
            LocalIosXcAutomation._log.error("Could not read line from input stream", ioe);
        }
        return line;
    }
}
