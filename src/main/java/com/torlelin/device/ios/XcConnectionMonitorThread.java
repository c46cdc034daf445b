/*
 * Polls the remote agent every monitorIntervalSec seconds to check whether the owner's XC
 * connection is available. It marks the owner not alive and stops when the agent reports the
 * connection down or after four failed checks in a row. It also stops once the owner is no longer
 * alive, as after close.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.Waiter;

class XcConnectionMonitorThread extends Thread {
	final RemoteIosXcAutomation owner;

	XcConnectionMonitorThread(RemoteIosXcAutomation owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void run() {
		boolean running = true;
		// Cleared after every successful check, so only an unbroken run of failures counts toward
		// the limit of three.
		int numConsecutiveErrors = 0;
		while (running) {
			boolean connectionAlive = true;
			try {
				connectionAlive = owner.cloudService.isXCConnectionAvailable(owner.deviceId);
				if (!connectionAlive)
					RemoteIosXcAutomation.log.info("Connection status of XC: " + connectionAlive + " for device: "+ owner.deviceId);
				numConsecutiveErrors = 0;
			} catch (Exception e) {
				numConsecutiveErrors++;
				RemoteIosXcAutomation.log.warn("Cannot check if XC connection ios is alive, try " + numConsecutiveErrors,e);
				if (numConsecutiveErrors > 3) {
					owner.setAlive(false);
					running = false;
				}

			}
			if (!connectionAlive) {
				owner.setAlive(false);
				running = false;
			}
			if(!owner.isAlive()) {
				RemoteIosXcAutomation.log.info("Stop monitoring remote XC connection for device: "+ owner.deviceId);
				running = false;
			}
			try {
				Waiter.sleep(RemoteIosXcAutomation.monitorIntervalSec * 1000);
			} catch (Exception e) {
				RemoteIosXcAutomation.log.info("Monitor XC alive sleep was interrupted");
			}
		}
	}
}
