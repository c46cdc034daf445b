/*
 * Application configuration singleton: initWithProgramName must run first to publish the instance.
 * After that, lookups go through getProperty3, which layers in-memory overrides and removals over
 * the base properties. ProjectProperty keys are read with their spec's validation and defaults,
 * and app.properties can also be read straight from disk. ConfigurationEngineAdapter reads its
 * live settings back through this instance.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.configuration.ICommonConfigurationEngineDHM;
import com.torlelin.device.android.AndroidDeviceUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Properties;

public final class ImageStudioConfiguration extends AppConfiguration {

  /**
   * Default name, replaced by initWithProgramName.
   */
  private static String programName = "seetest";

  /**
   * Both stay null until overrideProperty first runs; getProperty3 and loadAppProperties skip them
   * while null.
   */
  private Properties overrideProperties = null;
  private ArrayList<String> removedKeys = null;

  private static synchronized void setUpInstance(String programName) {
    // The name is stored first so getProgramName() below reports it; the instance is created only
    // after these statics are set.
    ImageStudioConfiguration.programName = programName;
    PRODUCT_NAME = getProgramName();
    configurationFile = getAppDataDir();
    setInstance(new ImageStudioConfiguration());
  }

  /** 
   * @return Instance of {@link AppConfiguration}
   * @throws IllegalStateException if {@link #initWithProgramName} was not called before.
   */
  public static ImageStudioConfiguration getInstance2() {
    AppConfiguration instance = AppConfiguration.getInstance();
    if (instance == null) {
      // Unlike getInstance(), a missing instance is an error here rather than a null result.
      throw new IllegalStateException("EngineConfiguration was not initialized properly. Need to call initWithProgDirName() in main().");
    } else {
      return (ImageStudioConfiguration) instance;
    }
  }

  /**
   * The shared instance as this class, or null before {@link #initWithProgramName} ran.
   */
  public static ImageStudioConfiguration getInstance() {
    return (ImageStudioConfiguration) AppConfiguration.getInstance();
  }

  /**
   * @return the program name.
   */
  public static String getProgramName() {
    return programName;
  }

  /**
   * Set up the configuration instance for the program with the specified name.
   */
  public static void initWithProgramName(String programName) {
    setUpInstance(programName);
  }

  @Override
  public String getProperty3(String key) {
    Properties properties = getProperties();
    if (overrideProperties != null) {
      // Overrides are merged first and removals applied after. A key that is both overridden and
      // removed therefore reads as null and falls back to the property default.
      properties.putAll(overrideProperties);
    }
    if (removedKeys != null) {
      for (String removed : removedKeys) {
        properties.remove(removed);
      }
    }
    return properties.getProperty(key);
  }

  /** The adb program: the "adb.path" setting, else the adb that ships in bin/adb. */
  public String getAdbPath() {
    String path = getProperty3("adb.path");
    // An empty setting counts as unset.
    return path != null && !path.isEmpty() ? path : AndroidDeviceUtils.getAdbPath();
  }

  /** The adb the settings name, as the device code reads it. */
  public String getAdbLocation() {
    return getAdbPath();
  }

  public String getChromeDriverPath() {
    return AndroidDeviceUtils.getChromeDriverPath();
  }

  public String getSetting(String key) {
    return getProperty3(key);
  }

  public String getValue(ProjectProperty key) {
    return getString(key);
  }

  public int getInt(ProjectProperty key) {
    return getInteger(key);
  }

  public String getString(ProjectProperty key) {
    // A value failing validation is only logged and is still returned; null yields the spec
    // default.
    return key.validateOrGetDefaultStringValue(getProperty3(key.toString()));
  }

  public Properties loadAppProperties(boolean useOverrideProperties) {
    File appProperties = new File(getConfigurationFile(), "app.properties");
    // The configuration directory's file wins; the working directory is tried only if that file is
    // absent.
    if (!appProperties.exists()) {
      appProperties = new File(getWorkingDirectory(), "app.properties");
    }

    if (appProperties.exists()) {
      Properties loadedProperties = new Properties();
      try {
        try (FileReader reader = new FileReader(appProperties)) {
          // Read fresh from disk, independent of getProperties().
          loadedProperties.load(reader);
        }
        if (useOverrideProperties) {
          if (overrideProperties != null) {
            loadedProperties.putAll(overrideProperties);
          }
          if (removedKeys != null) {
            for (String removed : removedKeys) {
              loadedProperties.remove(removed);
            }
          }
        }
        return loadedProperties;
      } catch (Exception e) {
        // Read errors surface unchecked, wrapped in RuntimeException.
        throw new RuntimeException(e);
      }
    } else {
      // Missing in both places gives an empty set, not null.
      return new Properties();
    }
  }

  public void setValue(ProjectProperty property, String value) {
    // An invalid value is only warned about and is stored anyway.
    property.testValidity(value, true);
    setProperty(property.toString(), value);
  }

  public boolean getBoolean(ProjectProperty projectProperty) {
    return projectProperty.validateOrGetDefaultBooleanValue(getProperty3(projectProperty.toString()));
  }

  public Integer getInteger(ProjectProperty projectProperty) {
    // The primitive from the spec is boxed, so this never returns null.
    return projectProperty.validateOrGetDefaultIntegerValue(getProperty3(projectProperty.toString()));
  }

  final String getStringOrDefault(ProjectProperty projectProperty) {
    // Same lookup as getString, package-private for ConfigurationEngineAdapter.
    return projectProperty.validateOrGetDefaultStringValue(getProperty3(projectProperty.toString()));
  }

  /**
   * A non-null value becomes an override. A null value marks the key as removed. A later non-null
   * value takes the key out of removedKeys again, so the new override is visible.
   */
  public void overrideProperty(String key, String value) {
    if (overrideProperties == null) {
      overrideProperties = new Properties();
    }
    if (value != null) {
      overrideProperties.setProperty(key, value);
      if (removedKeys != null) {
        // Uses removeIf because the null branch below may add the same key several times.
        removedKeys.removeIf(key::equals);
      }
    } else {
      if (removedKeys == null) {
        removedKeys = new ArrayList<>();
      }
      removedKeys.add(key);
    }
  }

  @Override
  public ICommonConfigurationEngineDHM getConfigurationEngine() {
    // Builds a new adapter per call; each one reads this instance live, so none goes stale.
    return new ConfigurationEngineAdapter(this);
  }

}
