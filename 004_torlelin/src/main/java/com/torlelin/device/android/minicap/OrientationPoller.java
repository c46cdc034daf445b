/*
 * Base for pollers that track whether a device screen is portrait or landscape and tell registered
 * RotationListeners, passing 0 for portrait and 1 for landscape. Subclasses supply startPolling
 * and report readings through onOrientationChanged. addListener restarts polling when a new
 * listener arrives after a stop, and rotate stops once the last listener is removed. An initial
 * screen size and orientation, whether given or probed, are cached by setInitial and served back
 * by getState.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.RotationListener;
import com.torlelin.device.Orientation;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.concurrent.Stoppable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

abstract class OrientationPoller implements ScreenController, Stoppable {
    final MinicapLauncher device;
    /**
     * Poll interval from the device settings, in milliseconds.
     */
    protected final long timeout;
    protected final Set<RotationListener> listeners;
    private final AtomicBoolean stopped;
    private final Stopwatch timer;
    private final AtomicReference<Orientation> currentOrientation;
    private String screenSize;
    private Orientation detectedOrientation;

    OrientationPoller(MinicapLauncher device, String screenSize, Orientation isPortrait) {
        this.device = device;
        this.timeout = device.settings.getPollInterval().toMillis();
        listeners = Collections.synchronizedSet(new HashSet<>());
        stopped = new AtomicBoolean(false);
        timer = new Stopwatch();
        // Until a reading or an initial state arrives, the orientation is AUTO_ROTATE.
        currentOrientation = new AtomicReference<>(Orientation.AUTO_ROTATE);

        if (screenSize != null) {
            // A landscape size is passed through rotateSize before it is cached; a null size or a
            // null orientation leaves nothing cached.
            if (isPortrait == Orientation.LANDSCAPE)
                screenSize = MinicapLauncher.rotateSize(screenSize);
            if (screenSize != null && isPortrait != null)
                setInitial(Pair.of(screenSize, isPortrait));
        }
    }

    protected void onOrientationChanged(Orientation newOrientation) {
        if (newOrientation != null) {
            log.debug(() -> "Orientation has changed to " + newOrientation);
            // The value is stored even for orientations the switch below rejects, so
            // getOrientation still reports it.
            currentOrientation.set(newOrientation);

            // Listeners are copied under the set's lock so that callbacks run without holding it.
            Iterable<RotationListener> listeners = ConcurrencyUtils.getSynchronized(this.listeners, () -> new ArrayList<>(this.listeners));
            switch (newOrientation) {
                case PORTRAIT:
                    listeners.forEach((l) -> l.onRotationChanged(0));
                    break;
                case LANDSCAPE:
                    listeners.forEach((l) -> l.onRotationChanged(1));
                    break;
                // Any other value, such as AUTO_ROTATE, notifies nobody and skips the closing
                // debug log.
                default:
                    log.notice(() -> "Orientation " + newOrientation + " is neither portrait nor landscape");
                    return;
            }
            log.debug(() -> "Ended post-actions of orientation change of device#" + device.deviceId + " to " + newOrientation);
        }
    }

    @Override
    public void stop() {
        log.debug(() -> "Monicap orientation poller of #" + device.deviceId + " is being stopped");
        stopped.set(true);
    }

    public boolean isRunning() {
        return !stopped.get();
    }

    public Orientation getOrientation() {
        log.trace("MinicapOrientationPoller.getOrientation() called");
        return currentOrientation.get();
    }

    public Orientation getInitialOrientation() {
        return detectedOrientation;
    }

    public void addListener(RotationListener listener) {
        synchronized (listeners) {
            timer.updateTime();
            // add returns false for a listener already present, so only a new listener can restart
            // a stopped poller.
            if (listeners.add(listener) && !isRunning()) {
                stopped.set(false);
                startPolling();
            }
        }
    }

    @Override
    public void rotate(RotationListener listener, StopTiming stopTiming) {
        // Stops only when removing this listener leaves the set empty; an absent listener, or one
        // with others still registered, just logs a notice.
        if (ConcurrencyUtils.getSynchronized(listeners, () -> listeners.remove(listener) && listeners.isEmpty()))
            stop();
        else
            log.notice(() -> "Something wrong occurred in deleting minicap-rotation listener " + listener
                    + " from " + ConcurrencyUtils.getSynchronized(listeners, () -> listeners.toString()));
    }

    protected abstract OrientationPoller startPolling();

    /**
     * Builds "adb -s <deviceId> shell source <serial><scriptName>", with serial joined directly to
     * the script name as a path prefix.
     */
    protected ProcessBuilder shellCommand(String serial, String scriptName) {
        return new ProcessBuilder(adb.getAdbPath(), "-s", device.deviceId, "shell", "source", serial + scriptName);
    }

    /**
     * Uses only the first match and returns the text after its single '='. A match "a=b" gives
     * "b", while "a=b=c" or a match without '=' logs a notice and yields null.
     */
    protected String grep(DisplaySizePattern pattern, String output) {
        Matcher m = pattern.getPattern().matcher(output);
        if (!m.find())
            return null;
        String result = m.group();
        String[] parts = result.split("=");
        if (parts.length == 2)
            return parts[1];
        log.notice(() -> "grep " + pattern.getPattern() + " over '" + output
                + "' has yielded a result in a wrong format: " + result);
        return null;
    }

    /**
     * A null pair leaves the state untouched; otherwise the orientation also becomes the current
     * one.
     */
    protected final void setInitial(Pair<String, Orientation> initial) {
        if (initial != null) {
            screenSize = initial.getLeft();
            detectedOrientation = initial.getRight();
            currentOrientation.set(detectedOrientation);
        }
    }

    /**
     * Yields null until both size and orientation are known, which makes the subclasses'
     * getScreenSize probe the device.
     */
    protected final Pair<String, Orientation> getState() {
        return (screenSize != null && detectedOrientation != null) ? Pair.of(screenSize, detectedOrientation) : null;
    }
}
