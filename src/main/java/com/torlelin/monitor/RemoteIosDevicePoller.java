/*
 * Runs a background loop that fetches the latest resource info for the handler's iOS device
 * through the agent client while the handler's stop flag is unset. Each result goes to the
 * handler's resource monitor as a sample with a clock-corrected time. The loop reads and writes
 * the handler's fields directly, creates the agent client on first need and clears pollerThread
 * when it ends.
 */
package com.torlelin.monitor;

import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.ios.IosResourceSample;
import com.torlelin.utils.Waiter;

import java.util.Date;

class RemoteIosDevicePoller extends Thread {
    final RemoteIosDeviceMonitorHandler handler;

    RemoteIosDevicePoller(RemoteIosDeviceMonitorHandler handler, String name) {
        super(name);
        this.handler = handler;
    }

    @Override
    public void run() {
        while(!this.handler.stop) {
            try {
                IosDeviceResourceInfo info = null;
                Device device = DeviceManager.getInstance().getDeviceBySerialNumber(this.handler.deviceId);
                // A device that is missing or not in the Ready or Open state is skipped for this
                // round, and the loop keeps waiting.
                if (device != null && (device.getState() == DeviceStatus.Ready || device.getState() == DeviceStatus.Open)) {
                    if (this.handler.agentClient == null) {
                        // If creation returns null, the next round tries again.
                        this.handler.agentClient = this.handler.createAgentClient();
                    }

                    if (this.handler.agentClient != null) {
                        info = this.handler.agentClient.getDeviceLastResourceInfo(this.handler.deviceId);
                    }
                }

                if (info != null) {
                    Date now = new Date();
                    Date systemTime = info.getSystemTime();
                    // Shift the sample time by the offset between the local clock and the remote system clock
                    long clockOffset = now.getTime() - systemTime.getTime();
                    long sampleTime = info.getTime().getTime();
                    // Example: local time 12:00:10 and remote system time 12:00:00 give an offset
                    // of +10 s, so a sample taken at 11:59:58 remote time is stamped 12:00:08.
                    Date adjustedTime = new Date(sampleTime + clockOffset);
                    IosResourceSample sample = new IosResourceSample(adjustedTime, info.getInfo());
                    this.handler.resourceMonitor.handleSample(sample);
                }
            } catch (Exception e) {
                RemoteIosDeviceMonitorHandler._log.debug("Exception caught during RemoteIosDeviceMonitorHandler poller loop");
            } finally {
                // The sleep follows every round, including failed ones and rounds where the device
                // was skipped, so the loop never spins without waiting.
                Waiter.sleep(this.handler.pollInterval.get());
            }
        }

        synchronized(this.handler.deviceId) {
            this.handler.pollerThread = null;
        }
    }
}
