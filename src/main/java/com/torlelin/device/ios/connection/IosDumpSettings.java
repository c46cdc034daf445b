/*
 * Keeps a per-app table in ios_dump.properties, under the configuration location, that maps a
 * bundle identifier to a dump setting string. It also reads an optional ios_command_opt.js script
 * from the same place. Reads go through loadDumpProperties, which creates the file with a Safari
 * entry the first time it is missing. setDumpProperty loads, edits and writes back the whole
 * table. The synchronized static methods share the class lock, so its load-edit-save sequence
 * cannot interleave with another synchronized load or save.
 */
package com.torlelin.device.ios.connection;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import com.torlelin.appconfig.AppConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IosDumpSettings {
    private static Logger _log = LoggerFactory.getLogger(IosDumpSettings.class);

    public static File getDumpPropertiesFile() {
        return new File(AppConfiguration.getConfigurationFile(), "ios_dump.properties");
    }

    private static File getCommandOptFile() {
        return new File(AppConfiguration.getConfigurationFile(), "ios_command_opt.js");
    }

    public static synchronized Properties loadDumpProperties() {
        File file = getDumpPropertiesFile();
        // If the file exists but cannot be read, a RuntimeException is thrown. If the file is
        // missing and cannot be created, the failure is only logged and empty Properties are
        // returned, which are not saved.
        if (file.exists()) {
            Properties properties = new Properties();
            try {
                try (FileReader reader = new FileReader(file)) {
                    properties.load(reader);
                    return properties;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                return createDefaultProperties(file);
            } catch (IOException e) {
                _log.warn("Failed to create " + file.getName() + " with exception: " + e);
                return new Properties();
            }
        }
    }

    /**
     * Returns null both when the script is absent and when reading fails; readFileToString uses
     * the platform default charset.
     */
    public static String readCommandOptScript() {
        File file = getCommandOptFile();
        if (file.exists()) {
            try {
                return FileUtils.readFileToString(file);
            } catch (IOException e) {
                _log.warn("Cannot read " + file.getAbsolutePath(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static synchronized void setDumpProperty(String bundleId, String dumpAs) {
        // An empty or null bundleId is ignored, and write errors are logged rather than thrown, so
        // callers cannot tell whether the change was saved.
        if (!StringUtils.isEmpty(bundleId)) {
            Properties properties = loadDumpProperties();
            // A null dumpAs removes the entry instead of storing a value.
            if (dumpAs == null) {
                properties.remove(bundleId);
            } else
                properties.setProperty(bundleId, dumpAs);
            try {
                saveProperties(properties);
            } catch (IOException e) {
                _log.warn("Failed to set property " + bundleId + " to ios_dump.properties, with exception:", e);
            }
        }
    }

    private static Properties createDefaultProperties(File file) throws IOException {
        // Creates the empty file, then saves the one default entry, which maps
        // com.apple.mobilesafari to the node-based bundle setting, to the same path.
        file.createNewFile();
        Properties properties = new Properties();
        properties.setProperty("com.apple.mobilesafari", "ios.non-instrumented.dump.node-based.bundle");

        saveProperties(properties);
        return properties;
    }

    private static synchronized void saveProperties(Properties properties) throws IOException {
        File file = getDumpPropertiesFile();
        try (FileWriter fileWriter = new FileWriter(file)) {
            properties.store(fileWriter, null);
        }
    }

    public static String getDumpProperty(String bundleId) {
        String value = null;
        if (!StringUtils.isEmpty(bundleId)) {
            Properties properties = loadDumpProperties();
            value = properties.getProperty(bundleId);
        }

        return value;
    }
}
