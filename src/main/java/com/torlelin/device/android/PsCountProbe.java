/*
 * Judges over adb whether 'ps -e' on a device lists more lines than a plain 'ps', and returns that
 * flag paired with the SDK level. call delegates to probeProcessDrop so the probe can be submitted
 * as a Callable. Levels below 26 skip adb and report false. A nonzero exit from the first command
 * reports false with the level, while an I/O failure reports false with level 0.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.StreamSelection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

class PsCountProbe implements Callable {

    private final String deviceId;
    private final int sdkLevel;

    PsCountProbe(String deviceId, int sdkLevel) {
        this.deviceId = deviceId;
        this.sdkLevel = sdkLevel;
    }

    /**
     * Get a pair: whether 'ps -e' lists more lines than a plain 'ps', and the SDK level
     */
    @SneakyThrows
    @SuppressWarnings("squid:S3776")
    public Pair<Boolean, Integer> probeProcessDrop() {
        // For example, level 25 returns (false, 25) without running adb.
        if(sdkLevel < 26){
            return Pair.of(false, sdkLevel);
        }
        String adb = DeviceSdk.adbHelper.getAdbPath();
        ProcessBuilder pb = new ProcessBuilder(adb, "-s", deviceId, "shell", "ps", "-e");
        try {
            Process p1 = pb.start();
            ProtectedByteArraySnapshot builder =
                    ProcessRunner.getInstance().captureOutput(p1, StreamSelection.STDOUT, pb);
            // Only the first command's exit code is checked. An InterruptedException from waitFor
            // propagates unchecked through SneakyThrows.
            if (p1.waitFor() != 0) {
                return Pair.of(false, sdkLevel);
            }
            int firstCount = countLines(builder.newInputStream());
            List<String> command = pb.command();
            // Drops the trailing "-e" so the same builder runs "adb -s <id> shell ps".
            command.remove(command.size() - 1);
            pb.command(command);
            Process p2 = pb.start();
            builder = ProcessRunner.getInstance().captureOutput(p2, StreamSelection.STDOUT, pb);
            int secondCount = countLines(builder.newInputStream());
            // For example, 120 lines from 'ps -e' against 15 from 'ps' gives true.
            return Pair.of(firstCount > secondCount, sdkLevel);
        } catch (IOException e) {
            DeviceSdk.log.fatal(() -> "An I/O exception has occurred while executing: " + ProcessRunner.commandLineOf(pb));
            return failedResult();
        }
    }
    

    private static int countLines(ByteArrayInputStream adbResult) {
        int counter = 0;
        for (int ch = adbResult.read(); ch != -1; ch = adbResult.read()) {
            // Counts newline bytes only, so a last line without a trailing newline is not counted.
            if (ch == '\n') {
                counter++;
            }
        }
        return counter;
    }

    private static Pair<Boolean, Integer> failedResult() {
        // Level 0 matches DeviceSdk.getDefaultSdk.
        return Pair.of(false, 0);
    }

    @Override
    public Object call() {
        return probeProcessDrop();
    }
}
