/*
 * Background loop for ScreenSleepController. Until the controller's stop flag is set, it checks
 * whether a listener exists, the screen is awake and idleTimer exceeds 180000 ms; if so, it calls
 * sleepScreen, and otherwise it waits one second. A failure from sleepScreen ends the loop and the
 * thread.
 */
package com.torlelin.device;

import com.torlelin.utils.Waiter;

class WakeMonitorThread extends Thread {
	final ScreenRunModeListener screenRunner;
	final ScreenSleepController controller;

	WakeMonitorThread(ScreenSleepController controller, ScreenRunModeListener screenRunner) {
		super();
		this.controller = controller;
		this.screenRunner = screenRunner;
	}

	public void run() {
		ScreenSleepController._log.info("The wake monitor of " + controller.deviceName + " has started");
		while (!controller.stop) {
			// put the screen to sleep after 3 minutes without activity
			if ( screenRunner != null && !controller.asleep && controller.idleTimer.getTime() > 180000L ) {
				try {
					// After a successful switch, the next pass sees the sleeping state and falls
					// back to the one-second wait.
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
