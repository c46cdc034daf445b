/*
 * Base for orientation pollers. It tracks the current orientation, a synchronized listener set and
 * a stopped flag, and starts or stops polling as listeners come and go. Adding a new listener
 * while not running clears the flag and calls the subclass's startPolling. Removing the last
 * listener stops at once or schedules a delayed stopper through StopperClock. Subclasses feed
 * readings through dispatchOrientation.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.OrientationListener;
import com.torlelin.device.ScreenOrientation;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.Stoppable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

abstract class OrientationPoller implements DeviceController, Stoppable {

	final MinicapLauncher device;
	protected final long pollIntervalMs;
	
	protected final Set<OrientationListener> listeners;
	protected final AtomicReference<ScreenOrientation> orientation;
	
	OrientationPoller(MinicapLauncher device) {
		this.device = device;
		// The poll interval reuses the configured read timeout, in milliseconds.
		pollIntervalMs = device.settings.getReadTimeout().toMillis();
		listeners = Collections.synchronizedSet(new HashSet<>());
		stopped = new AtomicBoolean(false);
		stopClock = new StopperClock();
		orientation = new AtomicReference<>();
	}
	
	protected void dispatchOrientation(ScreenOrientation newOrientation) {
		// getAndSet stores and compares in one step, so each change is reported once even with
		// concurrent callers. Null readings never replace the stored value.
		if (newOrientation != null && newOrientation != orientation.getAndSet(newOrientation)) {
			log.debug(() -> "Orientation has changed to " + newOrientation);
			// Listeners are copied under the set's lock and called on the copy, so a listener may
			// add or remove listeners during the callback.
			Iterable<OrientationListener> list = ConcurrencyUtils.getSynchronized(listeners, () -> new ArrayList<>(listeners));
			// Listeners get 0 for portrait and 1 for landscape; any other value is only logged and
			// skips the closing debug line.
			switch (newOrientation) {
			case PORTRAIT:
				list.forEach(listener -> listener.onOrientationChanged(0));
				break;
			case LANDSCAPE:
				list.forEach(listener -> listener.onOrientationChanged(1));
				break;
			default:
				log.warn(() -> "Orientation " + newOrientation + " is neither portrait nor landscape");
				return;
			}
			log.debug(() -> "Ended post-actions of orientation change of device#"
					+ device.deviceId
					+ " to "
					+ newOrientation);
		}
	}
	
	private final AtomicBoolean stopped;
	@Override
	public void stop() {
		stopped.set(true);
	}
	public boolean isRunning() {
		return !stopped.get();
	}
	
	@Override
	public ScreenOrientation getOrientation() {
		log.trace("MinicapOrientationPoller.getOrientation() called");
		return orientation.get();
	}
	
	@Override
	public void start(OrientationListener l) {
		synchronized (listeners) {
			// Marking activity postpones any pending delayed stop, which requires a full idle
			// period since the last update.
			stopClock.updateTime();
			if (listeners.add(l) && !isRunning()) {
				stopped.set(false);
				startPolling();
			}
		}
	}
	
	private final StopperClock stopClock;
	@Override
	public void stop(OrientationListener l, StopMode stopMode) {
		// Only removing the last listener triggers a stop. NOW_SYNCHRONEOUSLY stops immediately.
		// PUT_OFF waits MinicapSession.WAIT_TIMEOUT and other modes Duration.of(1); the stopper
		// then fires only if the set is still empty and no start came within that period.
		if (ConcurrencyUtils.getSynchronized(listeners, () -> {
			return listeners.remove(l) && listeners.isEmpty();
		})) {
			if (stopMode == StopMode.NOW_SYNCHRONEOUSLY) {
				stop();
			} else {
				stopClock.scheduleStopper(this, 
						OrientationPoller.class.getSimpleName() + '#'
							+ device.deviceId
							+ " stopper",
						stopMode == StopMode.PUT_OFF ? MinicapSession.WAIT_TIMEOUT : Duration.of(1),
						() -> listeners.isEmpty()
				);
			}
		}
	}
	
	protected abstract OrientationPoller startPolling();
	
	/**
	 * Builds "adb -s <device> shell source <dir><script>". The script name carries its own leading
	 * slash, as in "/displaysize.sh".
	 */
	protected ProcessBuilder shellCommand(String scriptDir, String scriptName) {
		return new ProcessBuilder(
				adb.getAdbPath(),
				"-s",
				device.deviceId,
				"shell",
				"source",
				scriptDir + scriptName
		);
	}
	
	/**
	 * Returns the text after "=" in the first match, so "cur=1080x1920" gives "1080x1920"; no
	 * match or a second "=" gives null.
	 */
	protected String extractMatch(DisplayPattern pattern, String str) {
		Matcher m = pattern.getPattern().matcher(str);
		if (!m.find()) {
			return null;
		}
		String match = m.group();
		String[] kv = match.split("=");
		if (kv.length == 2) {
			return kv[1];
		}
		log.warn(() -> "grep " + pattern.getPattern() + " over '" + str
				+ "' has yielded a result in a wrong format: " + match);
		return null;
	}
}
