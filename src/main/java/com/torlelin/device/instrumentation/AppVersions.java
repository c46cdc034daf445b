/*
 * Works out an app's version name and runs external commands with a bounded wait. storeVersionName
 * reads the descriptor's properties file first and falls back to readVersion on the app package
 * when that file gives no value. It then writes the result back under versionName and sets it on
 * the descriptor. readVersion gets an Android version from InstrumentationUtils and an IOS_APP
 * version from CFBundleVersion in the unzipped bundle's Info.plist. runCommand starts a
 * CommandRunner thread, waits through WaitLogger with a RunnerWaiter, and returns the stderr text
 * gathered so far.
 */
package com.torlelin.device.instrumentation;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.wait.WaitLogger;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AppVersions
  {
	static  Logger  _log = Logger.getLogger(AppVersions.class);


	public static void storeVersionName(AppDescriptor descriptor)
	  {
		String versionName = "";

		if (descriptor == null)
		  {
			return;
		  }

		// A non-empty version already on the descriptor ends the call before any file is read or
		// written.
		if ((descriptor.getVersionName() != null) &&
						(descriptor.getVersionName().isEmpty() == false))
		  return;

		switch (descriptor.getType())
		  {
			case ANDROID:
				try
				  {
					Properties prop = new Properties();
					// A missing or unreadable properties file is only logged, so prop stays empty
					// and the package fallback below runs.
					try (FileInputStream in = new FileInputStream(descriptor.getPropertiesFile())) { prop.load(in); } catch (Exception e) { _log.error("Can't load properties", e); }
					// Android reads applicationVersion here, but the value is stored back under
					// versionName.
					versionName = prop.getProperty("applicationVersion");
					if ((versionName == null) || (versionName.isEmpty()))
					  {
						versionName = AppVersions.readVersion(descriptor.getFile(), descriptor.getType());
					  }
				  }
				catch (Exception e)
				  {
					_log.error("Can't load version name", e);
				  }

				break;

			case IOS:
			case IOS_APP:
				try
				  {
					Properties prop = new Properties();
					try (FileInputStream in = new FileInputStream(descriptor.getPropertiesFile())) { prop.load(in); } catch (Exception e) { _log.error("Can't load properties", e); }
					versionName = prop.getProperty("versionName");
					if ((versionName == null) || (versionName.isEmpty()))
					  {
						versionName = AppVersions.readVersion(descriptor.getFile(), descriptor.getType());
					  }
				  }
				catch (Exception e)
				  {
					_log.error("Can't load version name", e);
				  }

				break;

			default:
				break;
		  }

		// Other device types, and IOS (whose readVersion gives null), end up with an empty string,
		// which is still stored.
		if (versionName == null)
		  versionName = "";
		Properties prop = new Properties();
		try
		  {
			// The file is reloaded so the write keeps its other keys; if this load fails nothing
			// is written, but the descriptor still gets the version.
			try (FileInputStream in = new FileInputStream(descriptor.getPropertiesFile())) { prop.load(in); }
			prop.setProperty("versionName", versionName);
			try (FileWriter writer = new FileWriter(descriptor.getPropertiesFile()))
			  {
				prop.store(writer, null);
			  }
		  }
		catch (Exception e)
		  {
			_log.error("Can't store property", e);
		  }

		descriptor.setVersionName(versionName);
	  }

	public static ProcessResult runCommand(final File wd, final long timeout, final String... commandLine)
	  {
		final ProcessBuilder  procBuilder = new ProcessBuilder(commandLine);

		procBuilder.directory(wd);
		procBuilder.environment().putAll(Collections.<String,String> emptyMap());
		final CommandRunner runner = new CommandRunner(procBuilder);
		runner.start();
		WaitLogger.waitWithLog("runCodedUITest() waited ", new RunnerWaiter(runner));
		// getProcessResult copies the stderr text collected so far into the result; it does not
		// join the runner thread.
		final ProcessResult result = runner.getProcessResult();
		return result;
	  }

	public static String readVersion(File file, DeviceType deviceType)
	  {
		switch (deviceType)
		  {
			case ANDROID:
				return InstrumentationUtils.getAppVersionName(file);

			case IOS_APP:
				// Each call gets a fresh temp directory for the unzipped package, deleted in
				// finally even when parsing throws.
				File tmpRoot = TempFileManager.getInstance().createTempDir("temp", Long.toString(System.nanoTime()), null);
				try
				  {
					FileUtils.unzip(file, tmpRoot, true);
					File tmp = DeviceUtils.findAppBundle(tmpRoot);

					File plist = new File(tmp, "Info.plist");
					if (plist.exists() == false)
					  {
					    throw new RuntimeException("Failed to identify Info.plist");
					  }

					NSDictionary rootDict = null;
					try
					  {
						rootDict = (NSDictionary) PropertyListParser.parse(plist);
					  }
					catch (Exception e)
					  {
						throw new RuntimeException(
										"Could not parse " + plist.getName(), e);
					  }

					// String.valueOf turns a missing CFBundleVersion into the text null.
					return String.valueOf(rootDict.objectForKey("CFBundleVersion"));
				  }
				finally
				  {
					org.apache.commons.io.FileUtils.deleteQuietly(tmpRoot);
				  }

			case IOS:
				return null;
		  }

	    return null;
	  }
  }
