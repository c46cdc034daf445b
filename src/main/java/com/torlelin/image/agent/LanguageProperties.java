/*
 * Optional key-to-text table read from a properties file; translate replaces a key with its stored
 * value and falls back to the key itself when no file is loaded or the key is absent.
 */
package com.torlelin.image.agent;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LanguageProperties {
	static Logger _log = Logger.getLogger(LanguageProperties.class);
	Properties properties = null;

    /**
     * Repeated calls load into the same Properties object, so a later file overwrites matching
     * keys and keeps the rest; a null or empty path only logs and leaves the table unchanged.
     */
    public final void loadLanguageFile(String languagePropertiesFile) {
        if (languagePropertiesFile != null && !languagePropertiesFile.isEmpty()) {
            if (properties == null) {
                properties = new Properties();
            }
            try {
                try (FileReader reader = new FileReader(languagePropertiesFile)) {
                    properties.load(reader);
                }
                FileInputStream fp = new FileInputStream(languagePropertiesFile);
                FileUtils.closeStream(fp);
            } catch (Exception e) {
                // Any read error, including a missing file, surfaces as an InternalException.
                throw new InternalException(e, "Failed to set lang properties file", InternalException.INTERNAL_ERROR);
            }
        } else {
            _log.info("language properties was set to null");
        }
    }

    /**
     * Takes a shallow clone, so later loads into either instance do not affect the other; a null
     * src or table only logs a warning and leaves this table as it was.
     */
    public final void copyFrom(LanguageProperties src) {
        try {
            this.properties = (Properties) src.properties.clone();
        } catch (Exception e) {
            _log.warn("cannot clone project language properties", e);
        }
    }

	public final String translate(String key) {
		if (this.properties == null) {
			return key;
		}
		String retVal;
		if ((retVal = this.properties.getProperty(key)) != null) {
			// Logged at warn level on every successful lookup.
			_log.warn(new StringBuilder("Key ").append(key).append(" will be converted to language specific string.").toString());
			return retVal;
		}
		return key;
	}
}
