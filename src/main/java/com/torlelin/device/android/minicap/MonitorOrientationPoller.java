/*
 * Tracks orientation by running monitor_orientation.sh on the device and reading its streamed
 * output, with a RotationPoller built as a fallback for when that script cannot start. The
 * constructor probes the display size if none was given, builds the fallback and starts
 * monitoring. Monitoring waits for the script's header to learn its remote path, then hands the
 * live output to MonitorOutputFilter on a background task. When that output stops, the remote
 * script is stopped, and monitoring restarts unless the poller was stopped.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.Orientation;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

class MonitorOrientationPoller extends OrientationPoller {
    /**
     * Check interval passed to waitForResult while streaming monitor output.
     */
    private final Duration waitTimeout = Duration.ofMillis(50L);
    private final RotationPoller rotationPoller;
    private final ProcessBuilder displaySizeCommand;
    private final String serial;
    /**
     * Set when monitor output is flowing and cleared by MonitorOutputFilter on silence or
     * unexpected output; isRunning needs it as well as the base stopped flag.
     */
    final AtomicBoolean running = new AtomicBoolean(false);

    MonitorOrientationPoller(MinicapLauncher device, ProcessBuilder command, String serial, String screenSize, Orientation isPortrait) {
        super(device, screenSize, isPortrait);
        this.serial = serial;

        displaySizeCommand = shellCommand(serial, "/displaysize.sh");

        if (screenSize == null) {
            // rotationPoller is still null here, so a failed script probe gives null instead of
            // falling back.
            Pair<String, Orientation> state = probeDisplaySize();
            setInitial(state);
            if (state != null) {
                screenSize = state.getLeft();
                isPortrait = state.getRight();
            }
        }

        rotationPoller = new RotationPoller(device, command, serial, screenSize, isPortrait);
        // A failed start marks the poller stopped, which OrientationPollerTask reads through
        // isRunning.
        if (!startMonitoring())
            stop();
    }

    public RotationPoller getRotationPoller() {
        return rotationPoller;
    }

    @Override
    public boolean isRunning() {
        return running.get() && super.isRunning();
    }

    @Override
    public String getScreenSize() {
        final Pair<String, Orientation> res = probeDisplaySize();
        return res == null ? null : res.getLeft();
    }

    private Pair<String, Orientation> probeDisplaySize() {
        Pair<String, Orientation> state = getState();
        if (state != null)
            return state;

        try {
            ProtectedByteArraySnapshot output = adb.execute(displaySizeCommand, StreamSelection.STDOUT, device.timeout);
            if (!output.isEmpty()) {
                String windowSize = grep(DisplaySizePattern.CUR_DISPLAY_SIZE, output.toString());
                String file = grep(DisplaySizePattern.INIT_DISPLAY_SIZE, output.toString());
                // Equal current and initial sizes mean portrait: "1080x1920" against "1080x1920"
                // gives PORTRAIT, and "1920x1080" against "1080x1920" gives LANDSCAPE.
                if (!StringUtils.isEmpty(windowSize) && !StringUtils.isEmpty(file))
                    return Pair.of(windowSize, windowSize.contentEquals(file) ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                log.warn(() -> output + " does not contain either "
                        + DisplaySizePattern.CUR_DISPLAY_SIZE.getPattern().pattern() + " or "
                        + DisplaySizePattern.INIT_DISPLAY_SIZE.getPattern().pattern());
            }
        } catch (IOException e) {
            log.warn(() -> ProcessRunner.commandLineOf(displaySizeCommand) + " caused an io-exception", e);
        }

        // Falls back to the RotationPoller's size, paired with this poller's current orientation.
        return rotationPoller == null ? null : Pair.of(rotationPoller.getScreenSize(), getOrientation());
    }

    @Override
    protected OrientationPoller startPolling() {
        return startMonitoring() ? this : null;
    }

    private boolean startMonitoring() {
        final ProcessBuilder monitCommand = shellCommand(serial, "/monitor_orientation.sh");
        monitCommand.command().add("0.250");

        return monitor(monitCommand, true);
    }

    /**
     * explicit is true for the first start and for restarts, and the reading loop then runs as a
     * scheduler task, so reading loops do not nest on one stack.
     */
    private boolean monitor(ProcessBuilder monitCommand, boolean explicit) {
        final AtomicReference<String> outHeader = new AtomicReference<>(null);
        final ProcessExecution capture = new ProcessExecution();

        capture.setAcceptor(new MonitorHeaderFilter(this, outHeader));
        // Both streams are captured, and the result is awaited with a 10 ms check interval up to
        // the device timeout.
        adb.start(monitCommand, StreamSelection.BOTH, capture);
        final ExecutionResult cmdResult = capture.waitForResult(Duration.ofMillis(10L), device.timeout);
        if (cmdResult.getState() == ResultState.ACCEPTED && outHeader.get() != null) {
            Matcher m = DisplaySizePattern.MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(outHeader.get());
            String scriptPath;
            // Group 1 of MONITOR_ORIENTATION_BEGINNING is the remote script path, which is later
            // used to stop the script.
            if (m.find() && (scriptPath = m.group(1)) != null) {
                running.set(true);
                // Effectively final copy for use inside the lambda.
                final String dp_path = scriptPath;
                if (explicit)
                    BackgroundExecutor.getInstance().submit("Orientaion poller of " + device.deviceId, () -> continueMonitoring(monitCommand, capture, dp_path));
                else
                    continueMonitoring(monitCommand, capture, scriptPath);
                return true;
            }
        }
        // Without a usable header, the started process is ended and monitoring reports failure.
        capture.terminate();
        return false;
    }

    private void continueMonitoring(ProcessBuilder monitCommand, ProcessExecution capture, String scriptPath) {
        capture.setAcceptor(new MonitorOutputFilter(this, monitCommand));
        // Waits with no practical limit until MonitorOutputFilter ends the wait.
        capture.waitForResult(waitTimeout, Duration.ofDays(365));
        // The remote script is stopped by its path before any new one is started.
        device.outputMonitor.stopProcess(scriptPath, device.deviceId, device.timeout, "monitor_orientation.sh");
        // super.isRunning checks only the stopped flag. Silence or bad output, which clear
        // running, therefore lead to a restart, while stop() leads to termination.
        if (super.isRunning())
            monitor(monitCommand, true);
        else
            capture.terminate();
    }
}
