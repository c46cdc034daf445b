/*
 * Drops a device's screen to RATE_3000 once the idle timer passes three minutes, and restores
 * RATE_500 on the next wakeScreen. A ScreenWakeMonitor thread polls the idle timer and calls
 * sleepScreen. Both state changes are synchronized and do nothing when no rate controller is set
 * or the screen is already in that state. stop ends the monitor loop.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.utils.ThreadSafeStopWatch;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ScreenSleepController {
	protected static Logger _log = com.torlelin.logging.LoggerFactory.getLogger(ScreenSleepController.class);

	/**
	 * 3 * 60 * 1000 = 180000, compared with idleTimer.getTime by the monitor.
	 */
	final long wakeTimeout = 3 * 60 * 1000;
	boolean asleep = false;
	boolean stop = false;
	ThreadSafeStopWatch idleTimer = new ThreadSafeStopWatch();
	ScreenRateController screenController;
	String deviceName;
	private String serial;

	public ScreenSleepController(ScreenRateController screenController, DeviceInfoImpl deviceInfo) {
		this.screenController = screenController;
		this.deviceName = deviceInfo.getName();
		this.serial = deviceInfo.getSerialNumber();
	}

	public ScreenSleepController(String deviceName, String serial) {
		this.deviceName = deviceName;
		this.serial = serial;
	}

	public void stop() {
		stop = true;
	}

	/**
	 * Starts the monitor, reporting each rate change to the given listener.
	 */
	public ScreenSleepController start(final ScreenRunModeListener screenRunner) {
		// The method reference adapts the listener to ScreenRateController, replacing any
		// controller given to the constructor.
		this.screenController = screenRunner::onScreenRunMode;
		return startMonitor();
	}

	public ScreenSleepController startMonitor() {
		// The idle timer starts before the thread so the first idle check measures from this
		// point.
		idleTimer.start();
		Thread monitor = new ScreenWakeMonitor(this);
		monitor.setName(serial + " wake monitor");
		monitor.start();
		return this;
	}

	public synchronized void wakeScreen() {
		if (screenController != null && asleep) {
			try {
				screenController.setScreenRate(ScreenRunMode.RATE_500);
				asleep = false;
				_log.info("The screen of device " + deviceName + " was waken");
			} catch (IOException e) {
				_log.error("Failed to wake the screen of device " + deviceName, e);
				throw new RuntimeException(e.getMessage());
			}
		}
		// Each call restarts the idle countdown, even when the screen was already awake; a failed
		// rate change throws before reaching it.
		idleTimer.restart();
	}

	/**
	 * Called by the monitor thread; a failure is rethrown unchanged, and the monitor loop ends
	 * when it sees one.
	 */
	final synchronized void sleepScreen() {
		if (screenController != null && !asleep) {
			try {
				screenController.setScreenRate(ScreenRunMode.RATE_3000);
				asleep = true;
				_log.info(" The screen of device " + deviceName + " was set to sleep (screen every 3 seconds)");
			} catch (IOException e) {
				_log.error("Failed to make asleep the screen of device " + deviceName, e);
				throw rethrow(e);
			}
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
