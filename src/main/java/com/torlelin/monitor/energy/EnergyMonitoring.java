package com.torlelin.monitor.energy;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The EnergyMonitoring class is an object for creating CSV sample writers, and returning their data.
 */
public class EnergyMonitoring {

  private final Logger _log = Logger.getLogger(EnergyMonitoring.class);
  /**
   * Holds one CSV writer per application ID for this client only; other clients have their own
   * instances.
   */
  private final Map<String, CsvSampleWriter> sessions;
  private final EnergyMonitor monitor;

  public EnergyMonitoring(Device application) {
    sessions = new HashMap<>();
    monitor = MonitorFactory.INSTANCE.getOrCreate(application);
  }

  /**
   * Start monitoring an application on a device. If an existing CSV creator was already created for the application, will remove and
   * clean it up. Then adds a new listener to the monitor, allowing multiple clients to monitor the same application.
   *
   * @param applicationId - bundle ID for iOS, package for Android.
   */
  public void startEnergyMonitoring(String applicationId) {
    _log.debug("Start energy monitoring for application: " + applicationId);

    CsvSampleWriter csv = new CsvSampleWriter(true);
    // The application ID is the first line; the header follows with the first sample.
    csv.writeLine(Arrays.asList(applicationId));

    // If the old writer was the application's only listener, removing it stops monitoring, and
    // addListener then starts it again.
    CsvSampleWriter existing = sessions.put(applicationId, csv);
    if (null != existing) {
      _log.warn("a CSV creator was created for application " + applicationId + " when a previous one exists");
      monitor.removeListener(applicationId, existing);
      existing.cleanup();
    }
    monitor.addListener(applicationId, csv);
  }

  /**
   * Concatenate all CSV data of all client applications into one string
   */
  public String getAllCsvData() {
    // The order follows the HashMap, so it is unspecified across applications.
    return sessions.values().stream().map(CsvSampleWriter::toString).collect(Collectors.joining(System.lineSeparator()));
  }

  /**
   * Stop all active monitors. Intended for performing client disconnect.
   */
  public void stopAll() {
    // Removing an application's last listener stops its monitoring, which completes and closes its
    // writers; cleanup then closes any remaining writers and deletes the files.
    new ArrayList<>(sessions.keySet()).forEach(this::stopApplication);
    sessions.values().forEach(CsvSampleWriter::cleanup);
    sessions.clear();
  }

  private void stopApplication(String applicationId) {
    CsvSampleWriter csv = sessions.get(applicationId);
    if (null == csv) {
      _log.debug("No CSV energy data collector for given application " + applicationId);
      return;
    }
    monitor.removeListener(applicationId, csv);
  }

  public boolean hasActiveSessions() {
    return !sessions.isEmpty();
  }

  public String toString() {
    return super.toString();
  }
}
