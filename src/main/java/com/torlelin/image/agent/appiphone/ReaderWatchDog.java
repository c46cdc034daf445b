/*
 * Checks one IphoneInjector connection once a second and tries to reconnect when frames stop, the
 * Titan connection drops or the old UI port answers. Both the loop and retryInjector stop once the
 * agent is closed, interrupted or has a different monitorThread, so a replaced watchdog quits by
 * itself. frameCounter is shared: each healthy pass resets it and each reconnect attempt counts it
 * up.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.iphone.iosbridge.PortType;

import org.apache.commons.io.IOUtils;

public final class ReaderWatchDog extends Thread {
	public ReaderWatchDog(IphoneInjector screenAgent) {
		this.screenAgent = screenAgent;
		// watchdogCounter is a static on IphoneInjector, and the name takes its value before the
		// increment, so each watchdog gets a distinct number.
		setName((new StringBuilder("ReaderWatchDog-")).append(IphoneInjector.watchdogCounter++).toString());
	}

	/**
	 * Volatile, so the running loop sees a change made from another thread when that thread turns
	 * off reconnect attempts.
	 */
	volatile boolean restartAllowed = true;
	final IphoneInjector screenAgent;

	public final void run() {
		screenAgent._log.info((new StringBuilder("Connection watchdog for "))
				.append(screenAgent.deviceConfig.getSerialNumber()).append(" running.").toString());
		do {
			if (screenAgent.interruptRequested || screenAgent.monitorThread != this)
				break;
			if (screenAgent.closed)
				break;

			boolean isComplete = true;
			if(screenAgent.captureThread != null && !screenAgent.captureThread.stop) {
				// A stall counts only after a frame has arrived (lastFrameTime above zero).
				// Setting it to -1 below keeps the same stall from firing twice. The loop then
				// ends after closing the socket.
				if (screenAgent.lastFrameTime > 0L
						&& System.currentTimeMillis() - screenAgent.lastFrameTime > 11000L) {
					screenAgent._log.warn("iOS instrumentationClient watchdog: no images for 11 sec, closing connection");
					screenAgent.lastFrameTime = -1L;
					if (screenAgent.socket != null) {
						IOUtils.closeQuietly(screenAgent.socket);
					}
					isComplete = false;
					if (restartAllowed) {
						retryInjector();
					}
				}
			} else if(!screenAgent.isTitanConnected()) {
				if (restartAllowed) {
					retryInjector();
				}
				break;
			} else if (!screenAgent.verboseLogging && screenAgent.getUiAutomation().checkPort(PortType.old_ui.port) && restartAllowed) {
				retryInjector();
				break;
			}
			
			if (isComplete) {
				screenAgent.frameCounter.set(0);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					isComplete = false;
				}
			}
			
			if (!isComplete) {
				break;
			}
		} while (true);
		screenAgent._log.info((new StringBuilder("Connection watchdog for "))
				.append(screenAgent.deviceConfig.getSerialNumber()).append(" exiting.").toString());
	}

	private void retryInjector() {
		// Attempts end after 20 s, after frameCounter reaches 10, or on the first connect that
		// throws nothing. Each failed attempt waits 2 s.
		long start = System.currentTimeMillis();
		long end = start + 20000L;
		while ((System.currentTimeMillis() < end) && (screenAgent.monitorThread == this)
				&& !screenAgent.interruptRequested && !screenAgent.closed && screenAgent.frameCounter.get() < 10) {
			try {
				screenAgent._log.info("Trying to re-init injector.");
				screenAgent.frameCounter.incrementAndGet();
				screenAgent.connect(2000L);
				return;
			} catch (Exception e) {
				screenAgent._log.warn("Could not re-init injector.", e);
				ImageStudioHelpers.sleep(2000L);
			}
		}
	}
}
