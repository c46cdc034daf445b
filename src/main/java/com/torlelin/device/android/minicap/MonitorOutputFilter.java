/*
 * Reads the live output of monitor_orientation.sh and turns each chunk containing 'P' or 'L' into
 * an orientation change on its MonitorOrientationPoller. Returning true ends the owner's wait,
 * after which the owner restarts or ends the script.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.Orientation;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class MonitorOutputFilter implements Predicate<ProtectedByteArrayBuffer> {
    final MonitorOrientationPoller owner;
    private final long timeoutMs;
    final ProcessBuilder command;
    private long lastOutputTime;

    MonitorOutputFilter(MonitorOrientationPoller outer, ProcessBuilder command) {
        this.owner = outer;
        this.command = command;
        // The allowed silence is a third of the device timeout, rounded down: 3000 ms gives 1000
        // ms.
        timeoutMs = (owner.device.timeout.toMillis() / 3);
        lastOutputTime = System.currentTimeMillis();
    }

    public boolean checkOutput(ProtectedByteArrayBuffer output) {
        if (!owner.isRunning())
            return true;

        // Empty output is tolerated until the silence limit passes; then running is cleared and
        // the wait ends.
        if (output.isEmpty()) {
            if (System.currentTimeMillis() - lastOutputTime > timeoutMs) {
                owner.running.set(false);
                log.warn(() -> "No new output from " + ProcessRunner.commandLineOf(command)
                        + " running on device#" + owner.device.deviceId
                        + " for at least " + timeoutMs + "ms");
                return true;
            }
            return false;
        }

        // 'P' is tested first, so output containing both letters counts as portrait.
        if (output.contains((byte) 80)) // 'P': PORTRAIT
            owner.onOrientationChanged(Orientation.PORTRAIT);
        else if (output.contains((byte) 76)) // 'L': LANDSCAPE
            owner.onOrientationChanged(Orientation.LANDSCAPE);
        else {
            // Output with neither letter is treated as a broken stream.
            owner.running.set(false);
            return true;
        }

        // Each reading restarts the silence clock.
        lastOutputTime = System.currentTimeMillis();
        output.markDiscarded();
        return false;
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer buffer) {
        return checkOutput(buffer);
    }
}
