/*
 * Provides the program's settings and folders. Static methods derive folders from PRODUCT_NAME,
 * environment variables and system properties. The instance keeps the key/value settings from
 * app.properties in the configuration folder. The first getProperties call loads the file and
 * starts an AppPropertiesWatcher thread, which later swaps in a freshly read Properties when the
 * file changes on disk. setProperty rewrites the whole file, and that write is itself seen by the
 * watcher. Typed getters take a ProjectProperty and go through getProperty3, so a subclass can
 * layer its own values before defaults and validation apply.
 */
package com.torlelin.appconfig;

import com.torlelin.configuration.ICommonConfigurationEngineDHM;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppConfiguration {
    private static final long RELOAD_PERIOD_MS = 1000L;
    static Logger _log = LoggerFactory.getLogger(AppConfiguration.class);

    private static AppConfiguration instance;
    protected static String PRODUCT_NAME = "";
    /**
     * Built once, when the class loads, from the PRODUCT_NAME value at that moment; assigning
     * PRODUCT_NAME later does not change this path. It names a folder, and app.properties is
     * resolved inside it.
     */
    protected static File configurationFile = new File(PRODUCT_NAME + ".configuration");

    public static File getConfigurationFile() {
        return configurationFile;
    }

    /** The program's data folder (the configuration folder), made when missing. */
    public static File getDataDir() {
        File dir = getConfigurationFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getGridGlobalFolder() {
        // The match ignores case, so a name such as "SEETEST_X" lowers to "seetest_x" and gets a
        // grid_global folder under PROGRAMDATA, or under the working directory when PROGRAMDATA is
        // unset or empty; any other name shares the configuration folder.
        if (PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
            File appDataDir;
            String programDataDir = System.getenv("PROGRAMDATA");
            if (programDataDir != null && !programDataDir.isEmpty()) {
                appDataDir = new File(programDataDir, "grid_global");
            } else {
                appDataDir = new File(getWorkingDirectory(), "grid_global");
            }
            return appDataDir;
        }
        return configurationFile;
    }

    public static File getSanitizedFile(String fileName) {
        // replaceAll takes a regex, but a colon has no special meaning there, so each colon
        // becomes an underscore: "a:b:c" becomes "a_b_c", placed in the temp manager's headless
        // folder.
        String name = fileName.replaceAll(":", "_");
        return new File(TempFileManager.getInstance().getHeadlessDir(), name);
    }

    public static File getWorkingDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    /** The folder the program is installed in; the program runs from it. */
    public static File getInstallDir() {
        return getWorkingDirectory();
    }

    /** The data folder shared by the agents of one machine (see getGridGlobalFolder), made when missing. */
    public static File getSecondaryDataDir() {
        File dir = getGridGlobalFolder();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getDocUrl(String keywordName) {
        // Produces a file: URI for doc/<keywordName>.html under the working directory; the file's
        // existence is not checked.
        return new File(new File(getWorkingDirectory(), "doc"), keywordName + ".html").toURI().toString();
    }

    public static AppConfiguration getInstance() {
        // Returns null until setInstance has been called; there is no lazy creation.
        return instance;
    }

    public static void setInstance(AppConfiguration instance) {
        AppConfiguration.instance = instance;
    }

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    private void startReaderThread() {
        synchronized(this.threadLock) {
            // A watcher is created only when none exists or the previous one has ended, so
            // repeated calls never run two watchers at once.
            if (this.readerThread == null || !this.readerThread.isAlive()) {
                this.readerThread = new AppPropertiesWatcher(this);
                this.readerThread.start();
            }

        }
    }

    public void stop() {
        synchronized(this.threadLock) {
            if (this.readerThread != null) {
                // Interrupting the blocked WatchService.take makes the watcher cancel its reload
                // timer, clear readerThread and exit.
                this.readerThread.interrupt();
            }

        }
    }

    public void setProperty(String key, String value) {
        File file = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        // This is the live shared Properties object, so the change is visible to readers before
        // the file is written. A null value removes the key instead of storing it.
        Properties properties = this.getProperties();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }

        synchronized(this.propertiesLock) {
            try {
                // The whole Properties set overwrites app.properties. The hand-written try/finally
                // closes the writer and attaches any close failure to the primary exception, as
                // try-with-resources would.
                FileWriter writer = new FileWriter(file);
                Throwable ex = null;

                try {
                    properties.store(writer, (String)null);
                    this.properties = properties;
                } catch (Throwable t) {
                    ex = t;
                    throw t;
                } finally {
                    if (writer != null) {
                        if (ex != null) {
                            try {
                                writer.close();
                            } catch (Throwable t) {
                                ex.addSuppressed(t);
                            }
                        } else {
                            writer.close();
                        }
                    }
                }
            } catch (IOException e) {
                // Write failures are only logged, and the in-memory change made above stays in
                // place.
                _log.error("Got an exception.", e);
            }

        }
    }

    /**
     * Null until first use. loadProperties and ReloadTask replace it wholesale, never merge into
     * it.
     */
    private Properties properties = null;
    /**
     * Shared with loadProperties, setProperty's write and the watcher's event loop.
     */
    final Object propertiesLock = new Object();

    public Properties getProperties() {
        synchronized(this.propertiesLock) {
            // The null check happens under the lock, so only the first caller loads the file and
            // starts the watcher.
            if (this.properties == null) {
                this.loadProperties();
                this.startReaderThread();
            }
        }
        return this.properties;
    }

    final void loadProperties() {
        File file = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        synchronized(this.propertiesLock) {
            Properties proxyProperties = null;
            // A missing file is not an error; the code falls through to an empty Properties below.
            if (file.exists()) {
                proxyProperties = new Properties();

                try {
                    FileReader reader = new FileReader(file);
                    Throwable ex = null;

                    try {
                        proxyProperties.load(reader);
                    } catch (Throwable t) {
                        ex = t;
                        throw t;
                    } finally {
                        if (reader != null) {
                            if (ex != null) {
                                try {
                                    reader.close();
                                } catch (Throwable t) {
                                    ex.addSuppressed(t);
                                }
                            } else {
                                reader.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Read failures propagate as unchecked exceptions. ReloadTask catches and logs
                    // them, while a first load from getProperties passes them to the caller.
                    throw new RuntimeException("Could not read application properties from " + file, e);
                }
            }

            if (proxyProperties == null) {
                // Assigning a new object means callers that kept the previous Properties still see
                // the old values.
                this.properties = new Properties();
            } else {
                this.properties = proxyProperties;
            }

        }
    }

    private final Object threadLock = new Object();
    /**
     * Package-private so the watcher can clear it when it is interrupted.
     */
    Thread readerThread;

    public String getProperty(String key) {
        return this.getProperties().getProperty(key);
    }

    /** The value as the program reads it now; a subclass adds its overrides. */
    public String getProperty3(String key) {
        return this.getProperty(key);
    }

    /** The setting's value, or its default when it is unset or not valid. */
    public int getIntProperty(ProjectProperty property) {
        return property.validateOrGetDefaultIntegerValue(this.getProperty3(property.toString()));
    }

    /** The setting's value, or its default when it is unset. */
    public String getProperty(ProjectProperty property) {
        return property.validateOrGetDefaultStringValue(this.getProperty3(property.toString()));
    }

    public void setProperty(ProjectProperty property, String value) {
        // The property's own check runs before the value is stored under property.toString().
        property.testValidity(value, true);
        this.setProperty(property.toString(), value);
    }

    /** The setting's value, or its default when it is unset or not valid. */
    public boolean getBooleanProperty(ProjectProperty property) {
        return property.validateOrGetDefaultBooleanValue(this.getProperty3(property.toString()));
    }

    public String getPropertyOrDefault(String key, String defaultKey) {
        String property = this.getProperty(key);
        // The second argument is returned as the value itself whenever the key is unset.
        return null == property ? defaultKey : property;
    }

    public abstract ICommonConfigurationEngineDHM getConfigurationEngine();

    public static boolean isCloud() {
        // A case-insensitive substring test, so "MyCloudApp" counts as cloud.
        return PRODUCT_NAME.toLowerCase().contains("cloud");
    }

    protected static File getAppDataDir() {
        File appDataDir;
        // Cloud and "seetest_" names use PROGRAMDATA, or the working directory when it is unset or
        // empty. Other names try APPDATA when it is set and exists, then the home folder on macOS,
        // then the temp folder. For example, "MyCloudApp" with PROGRAMDATA set gives
        // PROGRAMDATA/mycloudapp.
        if (PRODUCT_NAME.toLowerCase().contains("cloud") || PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
            String programDataDir = System.getenv("PROGRAMDATA");
            if (programDataDir != null && !programDataDir.isEmpty()) {
                appDataDir = new File(programDataDir, PRODUCT_NAME.toLowerCase());
            } else {
                appDataDir = new File(getWorkingDirectory(), PRODUCT_NAME.toLowerCase());
            }
        } else { // on local
            if (System.getenv("APPDATA") != null && new File(System.getenv("APPDATA")).exists()) {
                appDataDir = new File(System.getenv("APPDATA"), PRODUCT_NAME.toLowerCase());
            } else {
                if (SystemUtils.IS_OS_MAC_OSX) {
                    appDataDir = new File(System.getProperty("user.home"), PRODUCT_NAME.toLowerCase());
                } else {
                    appDataDir = new File(System.getProperty("java.io.tmpdir"), PRODUCT_NAME.toLowerCase());
                }
            }
        }
        if (!appDataDir.exists()) {
            if (!appDataDir.mkdirs()) {
                // A failed mkdirs is only logged, and the path is still returned.
                _log.error("Could not create folder: " + appDataDir);
            }
        }
        try {
            System.out.println("Product name: " + PRODUCT_NAME);
            System.out.println("Appdir path: " + appDataDir.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("Cannot write to log");
        }
        return appDataDir;
    }
}
