/*
 * Polls energy data for one application on a local iOS device through the device's instruments
 * connection. Energy sampling is enabled and disabled for the application's process id, which is
 * looked up by bundle ID on each call. The polling task resolves the process id once and fails at
 * creation if none is found. On each run it parses one sample and sends it to every listener.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The IosEnergyMonitor class is a polling object that fetches energy samples and updates listeners for an application on a given device.<br/>
 * It supports multiple listeners from different clients, for the same application on the same device.
 */
public class IosEnergyMonitor extends EnergyMonitor {
  private final static Logger _log = LoggerFactory.getLogger(IosEnergyMonitor.class);
  private static final int POLL_INTERVAL = 1000;

  public IosEnergyMonitor(String serialNumber) {
    super(serialNumber);
  }

  @Override
  protected void startDeviceMonitor(String applicationId) {
    // The process id is looked up again here and in stop, so each call uses whatever process
    // currently has the bundle.
    InstrumentsConnection.getInstrumentsConnection(getSerialNumber()).enableEnergySampling(getProcessId(applicationId));
  }

  @Override
  protected int getPollingInterval() {
    return POLL_INTERVAL;
  }

  @Override
  protected void stopDeviceMonitor(String applicationId) {
    InstrumentsConnection.getInstrumentsConnection(getSerialNumber()).disableEnergySampling(getProcessId(applicationId));
  }

  @Override
  protected Runnable createPollingTask(String applicationId, Set<Subscriber<Sample>> listeners) {
    String serialNumber = getSerialNumber();
    final int processId = getProcessId(applicationId);
    // A zero or negative id means the application has no running process. Throwing here stops
    // startPolling before anything is scheduled.
    if (0 >= processId) {
      String errorMessage = "Failed to find process data for application - is it running? bundle ID: " + applicationId;
      _log.error(errorMessage);
      throw new InternalException(null, errorMessage, "UNKNOWN");
    }

    final int maxFailures = 3;
    // Counts from 1, so the third consecutive failure is the last. A reboot leaves the count
    // unchanged, and a delivered sample sets it back to 1.
    AtomicInteger failureCount = new AtomicInteger(1);

    return () -> {
      try {
        IosEnergySample sample = IosEnergySample.fromString(InstrumentsConnection.getInstrumentsConnection(serialNumber).sampleEnergyAttributes(processId));
        listeners.forEach(l -> l.onNext(sample));
        failureCount.set(1);
      } catch (DeviceInRebootException e) {
        _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
      } catch (Exception e) {
        String msg = "Exception caught while polling device for energy monitoring";
        _log.debug(msg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
        if (failureCount.getAndIncrement() == maxFailures) { // Can't get a value after retrying
          _log.error(msg + " - will stop sampling ", e);
          listeners.forEach(l -> l.onError(e));
          // Listeners get the error before the rethrow, and the rethrow makes the scheduled
          // executor stop running this task.
          throw e;
        }
      }
    };
  }

  private Integer getProcessId(String applicationId) {
    return InstrumentsConnection.getInstrumentsConnection(getSerialNumber()).getProcessIdForBundle(applicationId);
  }
}
