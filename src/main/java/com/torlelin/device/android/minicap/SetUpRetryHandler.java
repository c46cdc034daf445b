/*
 * Handles a set-up retry by waiting the configured retry interval and then requesting SET_UP again
 * with the next attempt number. It requests FAILED_TO_CREATE when the time check fails or the
 * service has stopped.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Waiter;

class SetUpRetryHandler implements StateListener {

	final ClientSetUpTask parent;
	
	private int attempts;

	SetUpRetryHandler(ClientSetUpTask parent) {
		this.parent = parent;
	}

	@Override
	public void process(String serial, int attempt) {
		// Saved so reportFailure numbers its transition from the attempt that triggered this
		// retry.
		this.attempts = attempt;
		final long timeoutMillis = this.parent.context.getRetryInterval().toMillis();
		final long now = System.currentTimeMillis();
		final long timeout = now + timeoutMillis;
		if (!this.hasTimeLeft(timeout)) {
			this.reportFailure(serial);
		}
		else {
			Waiter.sleep(timeoutMillis);
			// The same computed value is checked again after sleeping, so the outcome can change
			// here only through the running flag.
			if (this.hasTimeLeft(timeout)) {
				this.parent.dispatcher.requestTransit(DeviceState.SET_UP, ++attempt, serial);
			}
			else {
				this.reportFailure(serial);
			}
		}
	}

	// True while the given time is still before the set-up deadline and the service is running
	private boolean hasTimeLeft(final long timeout) {
		return timeout < this.parent.timeoutMillis && this.parent.manager.running.get();
	}

	private void reportFailure(String serial) {
		MinicapServiceImpl.log.info(()->
			"Even after a few retries during " + this.parent.context.getRetryPeriod().toMillis() + ", no minicap client could be created for #" + serial);
		this.parent.dispatcher.requestTransit(DeviceState.FAILED_TO_CREATE, ++this.attempts, serial);
	}
}
