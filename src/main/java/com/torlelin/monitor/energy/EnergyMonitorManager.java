/*
 * Collects energy samples for one device into a CSV writer per application and returns them
 * together as text. startCollecting registers a new writer as a listener on the monitor from
 * EnergyMonitorFactory. stopAll removes the listeners and deletes the writers' files, so
 * getCsvData must be called before it.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class EnergyMonitorManager {
    private final Logger _log = Logger.getLogger(EnergyMonitorManager.class);
    private final Map<String, CsvSampleWriter> collectorsByApp;
    private final EnergyMonitor monitor;

    public EnergyMonitorManager(Device device) {
        this.collectorsByApp = new HashMap<>();
        this.monitor = EnergyMonitorFactory.INSTANCE.getEnergyMonitor(device);
    }

    public void startCollecting(String appId) {
        _log.debug("Start energy monitoring for application: " + appId);
        CsvSampleWriter collector = new CsvSampleWriter(true);
        // Each application's block starts with a line holding only its ID, then the header row
        // from the first sample; with the null monitor no samples arrive, so only the ID line is
        // written.
        collector.writeLine(Arrays.asList(appId));
        CsvSampleWriter olderCollector = collectorsByApp.put(appId, collector);
        if (null != olderCollector) {
            _log.warn("a CSV creator was created for application " + appId + " when a previous one exists");
            // If the old writer was the application's last listener, monitoring stops here, and
            // the addListener below starts it again.
            monitor.removeListener(appId, olderCollector);
            olderCollector.cleanup();
        }
        monitor.addListener(appId, collector);
    }

    public String getCsvData() {
        // Blocks are joined in HashMap order, which is unspecified.
        return collectorsByApp.values().stream()
                .map(CsvSampleWriter::toString)
                .collect(Collectors.joining(System.lineSeparator()));
    }

    public void stopAll() {
        new ArrayList<>(collectorsByApp.keySet()).forEach(this::stopCollecting);
        collectorsByApp.values().forEach(CsvSampleWriter::cleanup);
        collectorsByApp.clear();
    }

    private void stopCollecting(String appId) {
        CsvSampleWriter collector = this.collectorsByApp.get(appId);
        if (null == collector) {
            _log.debug("No CSV energy data collector for given application " + appId);
            return;
        }
        monitor.removeListener(appId, collector);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
