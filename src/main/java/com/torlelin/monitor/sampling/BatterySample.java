/*
 * Holds one battery reading as a fixed row: a formatted date, then the wifi, screen, rest and
 * total values in that column order. The matching headers are built once and shared by every
 * instance. Readings arrive either as a map keyed by key name, or through fromBatteryMetrics as
 * typed Double metrics stamped with the current time.
 */
package com.torlelin.monitor.sampling;

import com.torlelin.image.agent.InternalException;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.Holder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Represents a single battery reading
 *
 *
 */
public class BatterySample implements Sample {

    protected static final Logger _log = Logger.getLogger(BatterySample.class);
    static final List<DeviceMonitorSampleType> batteryKeys = Arrays.asList(DeviceMonitorSampleType.BATTERY_WIFI,
            DeviceMonitorSampleType.BATTERY_SCREEN, DeviceMonitorSampleType.BATTERY_REST, DeviceMonitorSampleType.BATTERY_TOTAL);
    /**
     * Both the row and the headers follow this order, so this list and batteryKeys must stay
     * aligned.
     */
    static final List<String> batteryKeyNames = Arrays.asList(DeviceMonitorSampleType.BATTERY_WIFI.keyName(),
            DeviceMonitorSampleType.BATTERY_SCREEN.keyName(), DeviceMonitorSampleType.BATTERY_REST.keyName(), DeviceMonitorSampleType.BATTERY_TOTAL.keyName());
    static final Holder<List<String>> headerCache = new Holder<>();
    final Map<String, String> values;
    final List<String> row;
    final long timestamp;

    public BatterySample(Map<String, String> values, long timestamp) {
        this.values = values;
        // Adds a timestamp entry to the caller's own map, since the field holds that same map
        // object.
        this.values.put("", Long.toString(timestamp));
        this.timestamp = timestamp;
        // A missing metric becomes "0.0", so a map holding only wifi=1.5 yields [date, 1.5, 0.0,
        // 0.0, 0.0] once the date is inserted below.
        this.row = batteryKeyNames.stream()
                .map(key -> values.getOrDefault(key, "0.0"))
                .collect(Collectors.toList());
        this.row.add(0, formatTimestamp());
    }

    @Override
    public List<String> getValues() {
        return row;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<String> getHeaders() {
        // The double check lets concurrent first callers build the shared list only once, as
        // "Date" followed by one name per row column.
        if (headerCache.isEmpty()) {
            synchronized (headerCache) {
                if (headerCache.isEmpty()) {
                    List<String> headers = new ArrayList<>();
                    headers.add("Date");
                    headers.addAll(batteryKeyNames);
                    headerCache.set(headers);
                }
            }
        }
        return headerCache.get();
    }

    /**
     * Keeps only the four battery types present in sample, names each by keyName and turns its
     * Double into a string, so 12.5 becomes "12.5". Any failure, such as a null value for a
     * present key, is logged and rethrown as an InternalException.
     */
    public static BatterySample fromBatteryMetrics(Map<DeviceMonitorSampleType, Double> sample) {
        try {
            Map<String, String> metricMap = batteryKeys.stream()
                    .filter(key -> sample.containsKey(key))
                    .collect(Collectors.toMap(
                            key -> key.keyName(),
                            key -> sample.get(key).toString()));
            return new BatterySample(metricMap, System.currentTimeMillis());
        } catch (Exception e) {
            String message = "Error encountered while parsing a sample";
            _log.error(message, e);
            throw new InternalException(e, message, InternalException.INTERNAL_ERROR);
        }
    }
}
