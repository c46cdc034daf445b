package com.torlelin.monitor;

import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.ResourceUsageSample;
import com.torlelin.utils.Waiter;

/**
 * Background loop that feeds raw samples to the device monitor until the owner's stop flag is set.
 */
class LocalIosPollingThread extends Thread {

	final LocalIosResourceMonitor owner;
	
	LocalIosPollingThread(LocalIosResourceMonitor owner, String name){
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void run() {
		while (!owner.stop && owner.pollingThread == this) {
			try {
				final InstrumentsConnection instrumentsConnectionWrapper = InstrumentsConnection.getInstrumentsConnection(owner.deviceId);
				// Collection is restarted each round if it is not running, so the loop recovers
				// without a new start call.
				if (!instrumentsConnectionWrapper.isResourceUsageMonitoring()) {
					instrumentsConnectionWrapper.startResourceUsageMonitoring();
				}
				ResourceUsageSample resourceInfo = instrumentsConnectionWrapper.takeResourceUsageSample();
				if (resourceInfo != null) {
					owner.deviceMonitor.addRawSample(resourceInfo);
				}
			} catch (Exception e) {
				LocalIosResourceMonitor._log.debug("Exception caught during LocalIosDeviceMonitorHandler poller loop", e);
			} finally{
				// The sleep sits in finally so that exceptions still wait out the interval. The
				// interval is re-read each round, so changes apply live.
				Waiter.sleep(owner.pollInterval.get());
			}
		}
		// Clears the field under the lock that startMonitoring checks, so a later start creates a
		// fresh thread; a thread that a start has already replaced leaves the field alone.
		synchronized (owner.deviceId) {
			if (owner.pollingThread == this) {
				owner.pollingThread = null;
			}
		}
	}
}
