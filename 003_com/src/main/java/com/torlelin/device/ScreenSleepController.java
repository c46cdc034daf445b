/*
 * Puts a device screen into a slow refresh mode after inactivity and restores the fast mode when
 * activity is reported. start stores the ScreenRunModeListener, starts idleTimer and launches a
 * WakeMonitorThread, which polls stop and the idle time and calls sleepScreen once the screen has
 * been idle long enough. wakeScreen is the activity signal: each call restarts idleTimer and, if
 * the screen is asleep, switches the listener to RATE_500. Both mode-changing methods are
 * synchronized on the controller, so a mode switch and its flag update are never interleaved with
 * each other.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.utils.StopWatch;

import java.io.IOException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenSleepController {
	protected static Logger _log = LoggerFactory.getLogger(ScreenSleepController.class);

	private final long wakeTimeoutMillis = 3 * 60 * 1000;
	final String deviceId;
	private final String deviceName;
	final StopWatch idleTimer = new StopWatch();
	private ScreenRunModeListener screenRunner = null;

	/**
	 * Set only after a RATE_3000 switch succeeds and cleared only after a RATE_500 switch
	 * succeeds, so a failed switch leaves it unchanged and the next call tries again.
	 */
	boolean sleeping = false;
	boolean stop = false;

	public ScreenSleepController(String deviceId, String deviceName) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
	}

	public void stop() {
		this.stop = true;
	}

	public ScreenSleepController start(final ScreenRunModeListener screenRunner) {
		this.screenRunner = screenRunner;
		this.idleTimer.start();
		Thread thread = new WakeMonitorThread(this, screenRunner);
		thread.setName(deviceName + " wake monitor");
		thread.start();
		return this;
	}

	public synchronized void wakeScreen(){
		// Before start the listener is null, so the call only restarts the idle timer.
		if (screenRunner != null) {
			if (sleeping) {
				try {
					screenRunner.onScreenRunMode(ScreenRunMode.RATE_500);
					sleeping = false;
					_log.info("The screen of device " + deviceId + " was waken");
				} catch (RuntimeException e) {
					_log.error("Failed to wake the screen of device " + deviceId, e);
					// The rethrown exception carries only the message; the full cause is in the
					// log entry above.
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		// Reached only when no exception was thrown, so a failed wake does not reset the idle
		// time.
		idleTimer.restart();
	}

	/**
	 * Rethrows the listener's failure as it came. The monitor thread catches it and
	 * stops.
	 */
	@SneakyThrows
	final synchronized void sleepScreen() {
		if (screenRunner != null) {
			if (!sleeping) {
				try {
					screenRunner.onScreenRunMode(ScreenRunMode.RATE_3000);
					sleeping = true;
					_log.info(" The screen of device " + deviceId + " was set to sleep (screen every 3 seconds)" );
				} catch (RuntimeException e) {
					_log.error("Failed to make asleep the screen of device " + deviceId, e);
					throw e;
				}
			}
		}
	}
}
