package com.torlelin.device;

import com.torlelin.utils.Waiter;

/**
 * wake monitor -- waits for the device to be idle and then puts its screen to sleep.
 */
class ScreenWakeMonitor extends Thread {
	final ScreenSleepController controller;

	ScreenWakeMonitor(ScreenSleepController wrapper) {
		this.controller = wrapper;
	}

	@Override
	public void run() {
		ScreenSleepController._log.info("The wake monitor of " + controller.deviceName + " has started");
		while (!controller.stop) {
			// Polls once a second. Any failure to sleep the screen ends the thread, and a sleeping
			// screen is only woken by wakeScreen.
			if (controller.screenController != null && !controller.asleep && controller.idleTimer.getTime() > controller.wakeTimeout) {
				try {
					controller.sleepScreen();
				} catch (Exception e) {
					break;
				}
			} else {
				Waiter.sleep(1000);
			}
		}
	}
}
