/*
 * Polls energy data for one application on a device reached through a remote agent's iOS devices
 * service. The constructor splits the agent host into host, port and path. That service client is
 * created on first use and is reused to start monitoring, fetch the last sample and stop
 * monitoring. Each polling task keeps its own failure count and last timestamp, and processSample
 * uses them to parse the JSON sample and reject repeats. The task delivers only samples whose
 * timestamp has changed.
 */
package com.torlelin.monitor.energy;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;
import com.google.gson.Gson;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * The RemoteIosEnergyMonitor class is a polling object that fetches energy samples and updates listeners for an application on a remote device.<br/>
 * The class requests the last energy sample from the cloud agent's iOS devices service.<br/>
 * The monitor supports multiple listeners from different clients, for the same application on the same device.
 */
public class RemoteIosEnergyMonitor extends EnergyMonitor {
    private static final Logger _log = Logger.getLogger(RemoteIosEnergyMonitor.class);
    /**
     * The count starts at 0, so the seventh failure in a row stops sampling. At a 1000 ms
     * interval, that is about seven seconds without a fresh sample.
     */
    private static final int MAX_RETRIES = 6;
    private static final Gson gson = new Gson();
    private final String remoteHost;
    private final int remotePort;
    private final String agentPath;
    private final boolean useSsl;
    /**
     * failureCount and lastTimestamp belong to the monitor. Each polling task created by
     * createPollingTask keeps its own count and last timestamp for its application.
     */
    private final AtomicInteger failureCount;
    private final AtomicReference<Long> lastTimestamp;
    private IosDevicesService iosService;

    public RemoteIosEnergyMonitor(Device deviceController) {
        super(deviceController.getDeviceInfo().getSerialNumber());
        DeviceInfoImpl deviceInfo = deviceController.getDeviceInfo();
        String[] remoteAddress = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
        remoteHost = remoteAddress[0];
        // A non-numeric port part makes parseInt throw a NumberFormatException, and no monitor is
        // created.
        remotePort = Integer.parseInt(remoteAddress[1]);
        useSsl = deviceInfo.isSecured();
        agentPath = remoteAddress[2];
        failureCount = new AtomicInteger(0);
        lastTimestamp = new AtomicReference<>(0L);
        _log.debug("Creating an energy monitor for remote device with SN " + getSerialNumber() +
                ", agent address: " + remoteHost + ": " + remotePort + agentPath);
    }

    @Override
    protected int getPollingInterval() {
        return 1000;
    }

    @Override
    protected void startDeviceMonitor(String bundleId) {
        getIosService().startEnergyMonitor(getSerialNumber(), bundleId);
    }

    @Override
    protected Runnable createPollingTask(String bundleId, Set<Subscriber<Sample>> listeners) {
        // Resets the monitor-level count; each task below keeps its own count and timestamp.
        failureCount.set(0);
        AtomicInteger taskFailureCount = new AtomicInteger(0);
        // A timestamp of 0 means the task has not received a sample yet. Any first sample with a
        // non-zero timestamp is accepted.
        AtomicReference<Long> taskLastTimestamp = new AtomicReference<>(0L);

        return () -> {
            try {
                String sample = getIosService().getLastEnergySample(getSerialNumber(), bundleId);
                _log.trace("iOS energy monitor sample received as JSON: " + sample);
                processSample(sample, listeners, taskFailureCount, taskLastTimestamp);
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                String msg = "Exception caught while polling device for energy monitoring";
                _log.warn(msg + " - error message: " + e.getMessage() + " - failure number " + taskFailureCount.get());
                // Null responses and repeated timestamps throw from processSample and reach this
                // branch, so a remote that keeps returning the same sample is counted like one
                // that errors.
                if (taskFailureCount.getAndIncrement() == MAX_RETRIES) { // Can't get a value after retrying
                    _log.error("Multiple failures to get energy monitor sample - reached max retry count - will stop sampling for device " + getSerialNumber());
                    listeners.forEach(l -> l.onError(e));
                    throw e;
                }
            }
        };
    }

    /**
     * The counter and timestamp passed in belong to the calling task, not to the monitor fields of
     * the same names.
     */
    private void processSample(String sample, Set<Subscriber<Sample>> listeners,
                               AtomicInteger failureCount, AtomicReference<Long> lastTimestamp) {
        if (null == sample) {
            throw new InternalException(null, "No energy sample was received from remote device", "UNKNOWN");
        }
        IosEnergySample energySample = gson.fromJson(sample, IosEnergySample.class);
        // Equality with the previous timestamp marks the sample as already delivered. Only the
        // stored value changes on acceptance, so older timestamps are still accepted.
        if (energySample.getTimestampMillis() == lastTimestamp.get().longValue()) {
            throw new InternalException(null, "Got obsolete energy sample from remote device", "UNKNOWN");
        }
        lastTimestamp.set(energySample.getTimestampMillis());

        _log.debug("Got energy monitoring sample from remote: " + energySample);
        listeners.forEach(l -> l.onNext(energySample));
        failureCount.set(0);
    }

    @Override
    protected void stopDeviceMonitor(String bundleId) {
        getIosService().stopEnergyMonitor(getSerialNumber(), bundleId);
    }

    /**
     * Created on the first start, poll or stop, then kept for the monitor's lifetime.
     */
    private IosDevicesService getIosService() {
        if (null == iosService) {
            iosService = AgentManagementClientFactory.createIosService(remoteHost, remotePort, agentPath, 30000, useSsl);
        }
        return iosService;
    }
}
