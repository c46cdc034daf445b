package com.torlelin.monitor;

import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.utils.Waiter;

/**
 * Background loop that pulls the agent's latest sample until the owner's stop flag is set.
 */
class RemoteIosPollingThread extends Thread {

	final RemoteIosResourceMonitor owner;
	
	RemoteIosPollingThread(RemoteIosResourceMonitor owner, String name){
		super(name);
		this.owner = owner;
	}
			
	@Override
	public void run() {
		while (!owner.stop && owner.pollingThread == this) {
			try {
				IosDeviceResourceInfo resourceInfo = null;
				final Device device = com.torlelin.device.adb.DeviceManager.getInstance().getDeviceBySerialNumber(owner.deviceId);
				if (device == null) {
					// continue still runs the finally block, so skipped polls also wait the
					// interval.
					continue;
				}
				if (device != null) {
					// Only Ready or Open devices are polled.
					if(device.getState() != DeviceStatus.Ready && device.getState() != DeviceStatus.Open){
						// If the device is not ready, skip this poll
						continue;
					}
				}
				// The service is created, and collection started, lazily, so an agent unreachable at
				// start is retried every round.
				if(owner.iosService == null){
					owner.iosService = owner.createIosService();
				}
				if (owner.iosService != null) {
					if (!owner.collecting) {
						owner.iosService.startDeviceResourceUsageInfo(owner.deviceId);
						owner.collecting = true;
					}
					resourceInfo = owner.iosService.getDeviceLastResourceInfo(owner.deviceId);
				}
				if (resourceInfo != null) {
					owner.deviceMonitor.addRawSample(owner.convertResourceInfo(resourceInfo));
				}
			} catch (Exception e) {
				RemoteIosResourceMonitor._log.debug("Exception caught during RemoteIosDeviceMonitorHandler poller loop");
			} finally{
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
