/*
 * Runnable wrapper that performs one connectivity check on the given DeviceConnectivityChecker
 * each time it runs.
 */
package com.torlelin.image.agent.wp.connectivity;

public final class ConnectivityCheckTask implements Runnable {

	private DeviceConnectivityChecker checker;

	public ConnectivityCheckTask(DeviceConnectivityChecker checker) {
		this.checker = checker;
	}

	@Override
	public final void run() {
		checker.checkConnectivity();
	}
}
