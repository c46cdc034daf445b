/*
 * Asks the device for its instrumentation version, then its application launch result, then its
 * orientation. Each call has its own try, so one failure is logged as a warning and the remaining
 * calls still run.
 */
package com.torlelin.image.agent.appiphone;

final class StateQueryThread extends Thread {
	private InstrumentationClient client;

	StateQueryThread(InstrumentationClient client) {
		this.client = client;
	}

	public final void run() {
		try {
			client.screenAgent.fetchInstrumentationVersion();
		} catch (Exception e) {
			client._log.warn("Could not get instrumentation version from device", e);
		}
		try {
			client.screenAgent.getAppLaunchResult();
		} catch (Exception e) {
			client._log.warn("Could not get application state from device", e);
		}
		try {
			client.screenAgent.getOrientation();
		} catch (Exception e) {
			client._log.warn("Could not get orientation from device", e);
		}
	}
}
