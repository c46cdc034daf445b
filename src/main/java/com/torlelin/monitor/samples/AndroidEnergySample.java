/*
 * Turns a map of battery readings into one sample row. Each reading is formatted to at most four
 * decimals, and a missing reading becomes "0" or "N/A" depending on whether the device monitor
 * reports that battery category. Values are held three ways: a map keyed by key name with the
 * timestamp under the empty key, a list ordered like sampleKeys, and that list prefixed by a
 * formatted timestamp. append concatenates another sample's values onto this one and switches
 * getParameterNames to the merged header. Each header variant is built lazily once and shared by
 * all instances.
 */
package com.torlelin.monitor.samples;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.Holder;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_CPU;
import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_GPU;
import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_REST;
import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_SCREEN;
import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_TOTAL;
import static com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType.BATTERY_WIFI;
import static com.torlelin.utils.ListUtils.collectToList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

@DontObfuscate
public class AndroidEnergySample implements Sample {
    private static final Logger _log = Logger.getLogger(AndroidEnergySample.class);

    /**
     * Fixes the column order for dataList; the header uses the same order through sampleKeysNames.
     */
    private final static List<DeviceMonitorSampleType> sampleKeys = Arrays.asList(BATTERY_CPU, BATTERY_WIFI, BATTERY_GPU, BATTERY_REST, BATTERY_TOTAL, BATTERY_SCREEN);
    private final static List<String> sampleKeysNames = collectToList(sampleKeys.stream().map(DeviceMonitorSampleType::keyName));
    /**
     * Lazily filled header caches, one for plain samples and one for merged samples; static, so
     * shared by every instance.
     */
    private final static Holder<List<String>> columnNames = new Holder<>();
    private final static Holder<List<String>> mergedColumnNames = new Holder<>();

    private final Map<String, String> data;
    private final List<String> dataList;
    private final List<String> timestampAndDataList;
    private final long timestampMillis;
    /**
     * Set by append; it makes getParameterNames return the merged header instead of the plain one.
     */
    private boolean mIsMerged = false;

    private AndroidEnergySample(Map<DeviceMonitorSampleType, String> samples, long timestampMillis, DeviceMonitor deviceMonitor) {
        data = samples.keySet().stream().collect(toMap(DeviceMonitorSampleType::keyName, samples::get));
        // The timestamp goes into the map as well, so getAsMap carries it alongside the readings.
        data.put("", Long.toString(timestampMillis));


        this.timestampMillis = timestampMillis;

        // Every key gets a value. For example, with no BATTERY_GPU entry the list holds "0" if
        // hasBatteryCategory(BATTERY_GPU) is true, otherwise "N/A".
        dataList = sampleKeys.stream().map(k -> samples.getOrDefault(k, getDefaultValue(deviceMonitor, k))).collect(toList());
        // Sized one larger than dataList to hold the leading timestamp.
        timestampAndDataList = new ArrayList<>(dataList.size() + 1);
        timestampAndDataList.add(getFormattedTimestampFromMillis());
        timestampAndDataList.addAll(dataList);
    }

    private String getDefaultValue(DeviceMonitor deviceMonitor, DeviceMonitorSampleType sampleType) {
        return deviceMonitor.hasBatteryCategory(sampleType) ? "0" : "N/A";
    }

    @Override
    public List<String> getAsList() {
        return Collections.unmodifiableList(timestampAndDataList);
    }

    @Override
    public Map<String, String> getAsMap() {
        return data;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public List<String> getParameterNames() {
        // Double-checked lazy init: the outer check skips locking once the list is built, and the
        // inner check stops two threads from both building it.
        Holder<List<String>> names = mIsMerged ? mergedColumnNames : columnNames;
        if (names.isEmpty()) {
            synchronized (names) {
                if (names.isEmpty()) {
                    List<String> parameterNames = new ArrayList<>();
                    parameterNames.add("Date"); //formattedTimestamp
                    parameterNames.addAll(sampleKeysNames);
                    // The merged header is Date, the six key names, then the same six names
                    // suffixed with "@All", giving 13 names against 7 for the plain header.
                    if (mIsMerged) {
                        sampleKeysNames.stream().map(s -> s + "@All").forEach(parameterNames::add);
                    }
                    names.set(parameterNames);
                }
            }
        }
        return names.get();
    }

    /**
     * Copies the other sample's readings, without its timestamp, into both lists and leaves the
     * map untouched. After one append the row holds 13 values, matching the merged header.
     */
    public void append(AndroidEnergySample dataAtTime) {
        timestampAndDataList.addAll(dataAtTime.dataList);
        dataList.addAll(dataAtTime.dataList);
        mIsMerged = true;
    }

    /**
     * Keeps only those sampleKeys present in the input and formats each value. Any failure is
     * logged and rethrown as InternalException.
     */
    public static AndroidEnergySample extractEnergySample(Map<DeviceMonitorSampleType, Double> samples, long timestampMillis, DeviceMonitor deviceMonitor) {
        try {
            Map<DeviceMonitorSampleType, String> filteredSamples = sampleKeys
                    .stream()
                    .filter(samples::containsKey)
                    .collect(toMap(k -> k, k -> doubleAsPrettyString(samples.get(k))));

            return new AndroidEnergySample(filteredSamples, timestampMillis, deviceMonitor);
        } catch (Exception e) {
            String message = "Error encountered while parsing a sample";
            _log.error(message, e);
            throw new InternalException(e, message, "INTERNAL_ERROR");
        }
    }

    private static String doubleAsPrettyString(Double value) {
        if (value == null) {
            return "N/A";
        }
        // Up to four fraction digits, no trailing zeros, half-up rounding, and the default
        // locale's symbols: 1.23456 gives "1.2346" and 3.0 gives "3".
        DecimalFormat format = new DecimalFormat("#.####");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
