/*
 * Maps a device model code to a display name by reading a UTF-16LE CSV under the working
 * directory, and caches every answer for the life of the process. A lazily created singleton holds
 * the cache. getModelName checks the cache first and otherwise calls lookupModelName, which scans
 * the rows after the header for one ending in ",<model>" and returns that row's second column.
 * When there is no match or the read fails, the model string itself is returned and cached, so a
 * miss is never looked up again.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelNameResolver {
    private static Logger log = LoggerFactory.getLogger(ModelNameResolver.class);

    private static volatile ModelNameResolver instance = null;
    /**
     * Static, but created in the private constructor, so it exists only once getInstance has run.
     */
    private static ConcurrentHashMap<String, String> modelCache = null;

    private ModelNameResolver() {
        modelCache = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock still see a fully
     * built instance.
     */
    public static ModelNameResolver getInstance() {
        if (instance == null) {
            synchronized (ModelNameResolver.class) {
                if (instance == null) {
                    instance = new ModelNameResolver();
                }
            }
        }
        return instance;
    }

    public String getModelName(String model) {
        // model must not be null, because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        String modelName = modelCache.get(model);
        if (modelName != null)
            return modelName;
        // Two threads that miss at the same time may both read the file; both store the same
        // value, so the later put is harmless.
        modelName = lookupModelName(model);
        modelCache.put(model, modelName);
        return modelName;
    }

    private String lookupModelName(String model) {
        // The file is resolved as <user.dir>/bin/adb/supported_devices.csv and must be UTF-16LE.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(System.getProperty("user.dir"), "bin", "adb", "supported_devices.csv"), StandardCharsets.UTF_16LE)) {
            String header = reader.readLine();
            if (header == null || header.isEmpty()) {
                // The catch below takes this exception, so an empty file also falls back to
                // returning model.
                throw new InternalException(null, "supported_devices.csv is empty", "UNKNOWN");
            }
            // Matching on the "," + model suffix keeps "X100" from matching a row that ends in
            // "AX100".
            String modelInfo = reader.lines().filter(line -> line.endsWith("," + model)).findFirst().orElse(null);
            // Example: the row "Brand,Phone One,dev1,X100" with model "X100" returns "Phone One".
            if (modelInfo != null) {
                // The model name is in the second column
                return modelInfo.split(",")[1];
            }
        } catch (Exception e) {
            // Execution then falls through to the warning below, so a failure is logged twice.
            log.error("Cant get modelName, will return model name: " + model + " instead", e);
        }
        log.warn("model does not exist in supported_devices.csv file. Returning original model:" + model);
        return model;
    }


}
