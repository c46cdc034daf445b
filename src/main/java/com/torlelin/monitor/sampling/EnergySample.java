/*
 * Holds one energy reading parsed from a property list: a formatted date, then the CPU, location,
 * GPU and networking values, with headers shared by all instances. parsePlist turns the plist text
 * into a string map of those four metrics and passes it to the constructor. The constructor warns
 * about absent metrics and builds the row.
 */
package com.torlelin.monitor.sampling;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Holder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Represents a single Energy reading
 *
 *
 */
public class EnergySample implements Sample {

    protected static final Logger _log = Logger.getLogger(EnergySample.class);
    /**
     * This is the fixed column order for both the row and the headers; plist keys outside this
     * list are dropped.
     */
    final static List<String> energyKeys = Arrays.asList("energy.CPU", "energy.location", "energy.GPU", "energy.networking");
    final static Holder<List<String>> energyHeaderCache = new Holder<>();
    final Map<String, String> values;
    final List<String> row;
    final long timestamp;

    public EnergySample(Map<String, String> values, long timestamp) {
        this.values = values;
        // A missing metric only triggers a warning, and its column then reads "NA" rather than the
        // "0.0" that BatterySample uses.
        if (!values.keySet().containsAll(energyKeys)) {
            _log.warn("A sample was missing some of the metrics. Keys were: " + values.keySet());
        }
        this.values.put("", Long.toString(timestamp));
        this.timestamp = timestamp;
        this.row = energyKeys.stream()
                .map(key -> values.getOrDefault(key, "NA"))
                .collect(Collectors.toList());
        this.row.add(0, formatTimestamp());
    }

    @Override
    public List<String> getValues() {
        return row;
    }

    /**
     * Returns the same map the constructor received, including the timestamp entry it added.
     */
    public Map<String, String> getValueMap() {
        return this.values;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<String> getHeaders() {
        if (energyHeaderCache.isEmpty()) {
            synchronized (energyHeaderCache) {
                if (energyHeaderCache.isEmpty()) {
                    List<String> headerKeys = new ArrayList<>();
                    headerKeys.add("Date");
                    headerKeys.addAll(energyKeys);
                    energyHeaderCache.set(headerKeys);
                }
            }
        }
        return energyHeaderCache.get();
    }

    public static EnergySample parsePlist(String plist, long timestamp) {
        // getBytes with no charset argument encodes with the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(plist.getBytes());
        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(bais);
            // The root must hold exactly one entry, one sample per pid. The exception thrown here
            // is itself caught by the catch below, logged again and wrapped in a second
            // InternalException.
            if (1 != rootDict.allKeys().length) {
                String message = "Expected a sampling for a single pid";
                _log.error(message);
                throw new InternalException(null, message, InternalException.INTERNAL_ERROR);
            }
            // Takes the lone entry's dictionary; a value of any other type fails the cast and is
            // reported through the catch below.
            NSDictionary sample = (NSDictionary) rootDict.get(rootDict.allKeys()[0]);
            Map<String, String> metricMap = energyKeys.stream()
                    .filter(key -> sample.containsKey(key))
                    .collect(Collectors.toMap(
                            key -> key,
                            key -> sample.get(key).toString()));
            return new EnergySample(metricMap, timestamp);
        } catch (Exception e) {
            String message = "Error encountered while parsing a sample";
            _log.error(message, e);
            throw new InternalException(e, message, InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Stamps the sample with the current time.
     */
    public static EnergySample parsePlist(String plist) {
        return parsePlist(plist, System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Timestamp: " + formatTimestamp() + ", samples: " + getValueMap();
    }
}
