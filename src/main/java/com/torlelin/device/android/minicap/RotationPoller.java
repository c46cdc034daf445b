/*
 * Polls a device's orientation on a fixed-delay schedule, taking one reading per run. Readings
 * come from one of two sources: the displaysize.sh output compared with a stored base size, or the
 * degree values printed by the rotation command. The constructor reads displaysize.sh once, and
 * parseDisplaySize decides which source later runs use by setting useDumpsys. DumpsysOutputFilter
 * calls back into parseDisplaySize and runIf while that output streams in.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

class RotationPoller extends OrientationPoller implements Runnable {
    private final ProcessBuilder probeCommand;
    private final ProcessBuilder sizeCommand;
    /**
     * Base size compared against the current size to tell portrait from landscape.
     */
    private final AtomicReference<String> displaySize = new AtomicReference<>(null);
    /**
     * Set by parseDisplaySize the first time CUR_DISPLAY_SIZE is found; from then on, readings
     * compare display sizes instead of running the rotation command.
     */
    private final AtomicBoolean useDumpsys = new AtomicBoolean(false);

    RotationPoller(MinicapLauncher device, ProcessBuilder rotationCommand, String serial, String screenSize, Orientation isPortrait) {
        super(device, screenSize, isPortrait);
        this.probeCommand = rotationCommand;
        this.sizeCommand = shellCommand(serial, "/displaysize.sh");
        // readDumpsys must run first, since it is what may set useDumpsys.
        final String dumpsysOutput = readDumpsys();
        final Orientation orientation = useDumpsys.get() ? toOrientation(dumpsysOutput) : readOrientation(rotationCommand);

        // Without a given size, the display size just read becomes the cached initial state.
        if (screenSize == null)
            setInitial(Pair.of(dumpsysOutput, orientation));
    }

    @Override
    public void run() {
        // Once stopped, each scheduled run throws an InternalException tagged STOP_BY_USER instead
        // of polling.
        if (!isRunning())
            throw new InternalException(null, "Stopped by method setStopped()", InternalException.STOP_BY_USER);

        Orientation orientation = useDumpsys.get() ? toOrientation(readDumpsys()) : readOrientation(probeCommand);
        onOrientationChanged(orientation);
    }

    private Orientation toOrientation(String output) {
        // If either size is missing, the reading falls back to the rotation command.
        if (output == null || displaySize.get() == null) {
            log.info(() -> "Could not read the current display size of device " + device.deviceId);
            return readOrientation(probeCommand);
        }
        // Equal sizes mean portrait: a base of "1080x1920" against a current "1080x1920" gives
        // PORTRAIT, and against "1920x1080" gives LANDSCAPE.
        return displaySize.get().contentEquals(output) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    @Override
    public String getScreenSize() {
        final Pair<String, Orientation> state = getState();
        if (state != null)
            return state.getLeft();
        if (useDumpsys.get())
            return readDumpsys();

        // Outside dumpsys mode, the base size is reported as is for portrait and passed through
        // rotateSize for landscape.
        String rValue = displaySize.get();
        if (rValue != null) {
            Orientation orientation = getOrientation();
            if (orientation == Orientation.LANDSCAPE)
                rValue = MinicapLauncher.rotateSize(rValue);
        }
        return rValue;
    }

    @Override
    protected OrientationPoller startPolling() {
        return schedulePolling();
    }

    private OrientationPoller schedulePolling() {
        // Both the first delay and the gap between runs equal the poll interval; with 500 ms, the
        // first run starts after 500 ms and each later run 500 ms after the previous one ends.
        BackgroundExecutor.getInstance().scheduleWithFixedDelay("MinicapOrientationPoller for device#" + device.deviceId, this, timeout, timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    private Orientation readOrientation(ProcessBuilder rotationCommand) {
        try {
            final ProtectedByteArraySnapshot output = adb.execute(rotationCommand, StreamSelection.STDOUT, device.timeout);
            if (output == null || output.isEmpty())
                return  null;

            final Matcher m = DisplaySizePattern.GET_ROTATION.getPattern().matcher(output.toString());
            String rotStr;
            // Matches are scanned in order, and the first known angle wins: 0 and 180 give
            // PORTRAIT, and 90 and 270 give LANDSCAPE. An unknown angle is logged and the next
            // match is tried; no match or an exception gives null.
            while (m.find() && (rotStr = m.group(1)) != null) {
                if ("0".equals(rotStr))
                    return Orientation.PORTRAIT;
                else if ("90".equals(rotStr))
                    return Orientation.LANDSCAPE;
                else if ("180".equals(rotStr)) { // upside-down portrait
                    log.debug(() -> "Minicap returned orientation = 180 for device=" + device.deviceId + ", which is topsitorvy portrait. However, we consider it as a plain portrait.");
                    return Orientation.PORTRAIT;
                }
                else if ("270".equals(rotStr)) {
                    log.debug(() -> "Minicap returned orientation = 270 for device=" + device.deviceId + ", which is right landscape. However, we consider it as a plain landscape.");
                    return Orientation.LANDSCAPE;
                } else // default : The orientation is unknown
                  log.error("Minicap returned an unknown orientation = ", rotStr, " for device=", device.deviceId);
            }
        } catch (Exception e) {
            log.warn(() -> "An error occurred while executing " + ProcessRunner.commandLineOf(rotationCommand), e);
        }
        return null;
    }

    private String readDumpsys() {
        ProcessBuilder cmd = sizeCommand;
        final AtomicReference<String> result = new AtomicReference<>(null);
        final ProcessExecution capture = new ProcessExecution();
        capture.setAcceptor(new DumpsysOutputFilter(this, result));
        adb.start(cmd, StreamSelection.STDOUT, capture);
        // The output is rechecked every second, up to the device timeout.
        final ExecutionResult outcome = capture.waitForResult(Duration.ofSeconds(1), device.timeout);
        capture.setAcceptor(null);
        if (outcome.getState() == ResultState.ACCEPTED)
            return result.get();
        // When the script ended before any match, the whole output is parsed once more with
        // terminated set, so a failure is logged.
        if (outcome.getState() == ResultState.END_OF_OUTPUT)
            return parseDisplaySize(outcome.result.toString(), true);

        // On EXCEPTION the result field holds the Throwable; all other states are logged as no
        // result within the timeout.
        if (outcome.getState() == ResultState.EXCEPTION)
            log.warn(() -> "Failed to retrieve dumpsys of window from device " + device.deviceId, (Throwable)outcome.result);
        else
            log.notice(() -> "Retrieving the screen size of device " + device.deviceId + " has not yielded a result within " + device.timeout);
        return null;
    }

    /**
     * Returns the predicate so that DumpsysOutputFilter can use it as its own result.
     */
    boolean runIf(boolean predicate, Runnable action) {
        if (predicate)
            action.run();
        return predicate;
    }

    final String parseDisplaySize(String dumpsys, boolean terminated) {
        // CUR_DISPLAY_SIZE wins. Otherwise width and height are joined, so "1080" and "1920"
        // become "1080x1920", which also becomes the base size.
        String size = grep(DisplaySizePattern.CUR_DISPLAY_SIZE, dumpsys);
        if (size == null) {
            String width = grep(DisplaySizePattern.DISPLAY_WIDTH, dumpsys);
            String height = grep(DisplaySizePattern.DISPLAY_HEIGHT, dumpsys);
            if (width != null && height != null)
                size = width + 'x' + height;
            else if (terminated)
                log.notice(() -> "Could not retrieve the display size of device " + device.deviceId
                        + " from dumpsys: '" + dumpsys +'\'');
            if (size != null)
                displaySize.set(size);
        } else if (!useDumpsys.getAndSet(true)) {
            String old = grep(DisplaySizePattern.DISPLAY_SIZE, dumpsys);
            displaySize.set(old);
        }
        return size;
    }
}
