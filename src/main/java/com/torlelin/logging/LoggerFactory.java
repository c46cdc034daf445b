/*
 * Configures log4j once, when the class loads, and then hands out loggers named after classes. The
 * log4j.properties file in the data directory is reused only if its version property matches the
 * build version. Otherwise defaults are written over the file, which log4j then watches for
 * changes every six seconds. If the file cannot be written, the defaults are applied in memory
 * without watching.
 */
package com.torlelin.logging;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.utils.OsUtils;

import imagestudio.ImageStudioApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerFactory {

	static {
		File log4jFile = new File(AppConfiguration.getDataDir(),"log4j.properties");
		Properties props = new Properties();
		// Becomes true only when the stored file's version equals the build version. For example,
		// with no build.number resource both are "0.0", and an old file stamped "0.0" is reused.
		boolean shouldBeLoaded = false;
		String version = readBuildVersion();
		if (log4jFile.exists()) {
			try (FileInputStream in = new FileInputStream(log4jFile)) {
				props.load(in);
				String logVersion = props.getProperty("version");
				if (logVersion != null && logVersion.equals(version)) {
					shouldBeLoaded = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!shouldBeLoaded || props.size() == 0) {
			// Stamping the version lets the next start reuse this file. Keys loaded from a stale
			// file that the defaults below do not name stay in props and are written out again.
			props.setProperty("version", version);

			// The root logger is at error and sends to both appenders; the two packages are at
			// debug and one class is at warn.
			props.setProperty("log4j.rootLogger", "error, stdout, R");
			props.setProperty("log4j.logger.com.experitest", "debug");
			props.setProperty("log4j.logger.imagestudio", "debug");
			props.setProperty("log4j.logger.com.experitest.image.agent.appiphone.uinative.SingleSocketClientConnectionManager", "warn");
			//stdout
			props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			props.setProperty("log4j.appender.stdout.Threshold", "error");
			props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			// The %.5000m conversion caps each console message at 5000 characters; the file layout
			// has no cap.
			props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%.5000m%n");

			//rollingFile
			props.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
			// log4j replaces ${user.home} with the system property. On Windows the log goes under
			// AppData/Roaming; elsewhere it goes directly in the home directory, in both cases in
			// a lower-cased folder.
			if(OsUtils.isWindows()){

		      props.setProperty("log4j.appender.R.File", "${user.home}/"
		                    + "AppData/Roaming/" + ImageStudioApp.dataFolderName.toLowerCase() + "/" + ImageStudioApp.pname
		                    + ".log");
			}else {

	            props.setProperty("log4j.appender.R.File", "${user.home}/"
	                    + ImageStudioApp.dataFolderName.toLowerCase() + "/" + ImageStudioApp.pname
	                    + ".log");
			}
			props.setProperty("log4j.appender.R.MaxFileSize", "10MB");
			// Ten backups of 10MB plus the active file allow about 110MB of logs in all.
			props.setProperty("log4j.appender.R.MaxBackupIndex", "10");
			props.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
			props.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
			props.setProperty("log4j.appender.R.Threshold", "debug");

			try {
				// Always writes to the data directory.
				log4jFile = new File(AppConfiguration.getDataDir(), "log4j.properties");
				try (FileOutputStream out = new FileOutputStream(log4jFile)) {
					props.store(out, null);
				}
				// 6*1000 makes log4j check the file for edits every 6000 ms.
				PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath(), 6*1000);
			} catch (IOException e) {
				e.printStackTrace();
				// The in-memory defaults still apply when the file cannot be written, but nothing
				// is watched.
				PropertyConfigurator.configure(props);
			}
		} else {
			PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath(), 6*1000);
		}
	}
	
	/**
	 * Returns "0.0" when the resource is missing, cannot be read, or has an empty version.
	 */
	private static String readBuildVersion() {
		String buildVersion = "0.0";
		try {
			InputStream buildNumInputStream = LoggerFactory.class.getClassLoader().getResourceAsStream("build.number");
			if (buildNumInputStream != null) {
				Properties props = new Properties();
				props.load(buildNumInputStream);
				String ver = props.getProperty("version");
				if (ver != null && !ver.isEmpty()) {
					buildVersion = ver;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buildVersion;
	}

	public static Logger getLogger(Class<?> cls) {
		// Passing a class literal selects this overload, so the logger is named after that class
		// rather than java.lang.Class.
		return Logger.getLogger(cls.getName());
	}

	public static Logger getLogger(Object object) {
		// Uses the object's runtime class, so a subclass instance gets the subclass logger; the
		// object must not be null.
		return Logger.getLogger(object.getClass().getName());
	}
}
