/*
 * Parses a property-list energy report for a single process into one sample row. fromString
 * requires exactly one top-level key, passes that entry to msKeyMapper.replaceKeys, and keeps the
 * string form of each value stored under one of the mapper's value keys. The constructor stores
 * that map, adds the timestamp under the empty key, and builds the row in the order of
 * msKeyMapper.getValues, with "NA" for absent keys and the formatted timestamp first. An
 * incomplete sample is logged at warn level only the first time, and at trace level after that.
 */
package com.torlelin.monitor.samples;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.AliasSet;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.Holder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

@DontObfuscate
public class IosEnergySample implements Sample {
    private static final Logger _log = LoggerFactory.getLogger(IosEnergySample.class);

    /**
     * getValues of this mapper defines both the expected metric keys and the column order of the
     * row and the header.
     */
    private static final AliasSet<String> msKeyMapper = AliasSet.<String>of("energy.CPU", "energy.cpu.cost")
            .add("energy.location", "energy.location.cost")
            .add("energy.GPU", "energy.gpu.cost")
            .add("energy.networking", "energy.networking.cost")
            .add("energy.overhead")
            .add("energy.cost")
            .build();
    private static final Holder<List<String>> columnNames = new Holder<>();
    /**
     * Static, so the warn-level message appears once for all instances combined.
     */
    private static final AtomicBoolean didWarnKeysMissing = new AtomicBoolean(false);

    private final Map<String, String> data;

    private final List<String> dataList;

    private final long timestampMillis;

    public IosEnergySample(Map<String, String> samples, long timestampMillis) {
        // The caller's map is kept by reference, so the timestamp put below also lands in the
        // caller's map.
        data = samples;
        if (!data.keySet().containsAll(msKeyMapper.getValues())) {
            String message = "A sample was missing some of the metrics. Keys were: " + data.keySet();
            if (didWarnKeysMissing.get()) {
                _log.trace(message);
            } else {
                _log.warn(message);
                didWarnKeysMissing.set(true);
            }
        }
        data.put("", Long.toString(timestampMillis));
        this.timestampMillis = timestampMillis;


        // Absent metrics are filled with "NA" so the row always has one value per mapper key.
        dataList = msKeyMapper.getValues()
                .stream()
                .map(key -> samples.getOrDefault(key, "NA"))
                .collect(toList());
        // Inserting at index 0 shifts the metrics right, so the row lines up with the Date-first
        // header.
        dataList.add(0, getFormattedTimestampFromMillis());
    }

    /**
     * The list of values for this sampling, with the formatted timestamp at the beginning
     *
     * @return the list
     */
    @Override
    public List<String> getAsList() {
        return dataList;
    }

    /**
     * The mapping from each metric to the relevant value,
     * including the timestamp under the empty key
     *
     * @return the map
     */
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
        if (columnNames.isEmpty()) {
            synchronized (columnNames) {
                // Second check under the lock keeps concurrent first callers from building the
                // header twice.
                if (columnNames.isEmpty()) {
                    List<String> keys = msKeyMapper.getValues();
                    List<String> parameterNames = new ArrayList<>();
                    parameterNames.add("Date"); //formattedTimestamp
                    parameterNames.addAll(keys);
                    columnNames.set(parameterNames);
                }
            }
        }
        return columnNames.get();
    }

    public static IosEnergySample fromString(String energyData, long currentTime) {
        // getBytes uses the platform default charset.
        InputStream is = new ByteArrayInputStream(energyData.getBytes());
        try {
            final NSDictionary dataByProcess = (NSDictionary) PropertyListParser.parse(is);
            // Zero or several top-level entries both fail, because a sample describes exactly one
            // process.
            if (1 != dataByProcess.allKeys().length) {
                String message = "Expected a sampling for a single pid";
                _log.error(message);
                throw new InternalException(null, message, "INTERNAL_ERROR");
            }

            final NSDictionary entry = (NSDictionary) dataByProcess.get(dataByProcess.allKeys()[0]);
            msKeyMapper.replaceKeys(entry);

            // Only keys present in entry are kept. Missing metrics therefore reach the constructor
            // absent, which triggers its warning and its "NA" fill.
            Map<String, String> hash = msKeyMapper.getValues().stream()
                    .filter(entry::containsKey)
                    .collect(toMap(Function.identity(), key -> entry.get(key).toString()));

            return new IosEnergySample(hash, currentTime);
        } catch (Exception e) {
            _log.trace("Failed to parse ios energy sample: " + energyData);
            String message = "Error encountered while parsing a sample";
            _log.error(message, e);
            throw new InternalException(e, message, "INTERNAL_ERROR");
        }
    }

    /**
     * Stamps the sample with the current wall-clock time.
     */
    public static IosEnergySample fromString(String energyData) {
        return fromString(energyData, System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Timestamp: " + getFormattedTimestampFromMillis() + ", samples: " + getAsMap();
    }
}
