/*
 * Singleton that starts device discovery on background threads and keeps ios_dump.properties in
 * the application data directory. initDevices starts the Android thread if Android is a supported
 * device type. It starts the Windows Phone connector only outside Appium Studio mode, off macOS,
 * and when that type is supported, and it always starts the iOS bridge thread.
 * loadIosDumpProperties reads that file, or creates it with a default Safari bundle entry when it
 * is absent.
 */
package com.torlelin;

import com.torlelin.config.AgentFlags;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.IosDumpConstants;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.image.agent.wp.connectivity.WindowsPhoneConnector;
import com.torlelin.licenseutil.SupportedDevices;
import com.torlelin.licenseutil.DeviceType;
import com.torlelin.utils.OsUtils2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DeviceManager {
	private static Logger _log = Logger.getLogger(DeviceManager.class);
	private static DeviceManager instance = new DeviceManager();
	private static final Object lock = new Object();

	private DeviceManager() {

	}

	public static DeviceManager getInstance() {
		return instance;
	}

	/**
	 * Each call starts new threads and returns at once without waiting for them, so calling it
	 * twice runs the initializers twice.
	 */
	public void initDevices() {
		if (SupportedDevices.getInstance().getDeviceTypes().contains(DeviceType.ANDROID)) {
			new AndroidDeviceInitThread(this, "init-android-device-manager").start();
		}

		if (!AgentFlags.appiumStudio && OsUtils2.isNotMacOs() && SupportedDevices.getInstance().getDeviceTypes().contains(DeviceType.WINDOWS_PHONE)) {
			new WindowsPhoneConnector().start();
		}

		new IosBridgeInitThread(this, "IOS bridge init").start();

	}

	public static File getIosDumpFile() {
		return new File(AppConfiguration.getDataDir(), "ios_dump.properties");
	}

	/**
	 * A file that exists but cannot be read fails with a RuntimeException wrapping the cause. A
	 * missing file is created with defaults, and if that creation fails, only a warning is logged
	 * and an empty Properties is returned.
	 */
	public Properties loadIosDumpProperties() {
		File file = getIosDumpFile();
		if (file.exists()) {
			Properties properties = new Properties();
			try (FileReader fileReader = new FileReader(file)) {
				properties.load(fileReader);
				return properties;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				return createIosDumpFile(file);
			} catch (IOException e) {
				_log.warn("Failed to create " + file.getName() + " with exception: " + e);
			}
		}
		return new Properties();
	}

	/**
	 * The empty file is created first, then filled by saveIosDumpProperties, which resolves the
	 * same path again through getIosDumpFile. The returned object is the same one that was
	 * written.
	 */
	private Properties createIosDumpFile(File file) throws IOException {
		file.createNewFile();
		Properties properties = new Properties();
		properties.setProperty(IosDumpConstants.SAFARI_BUNDLE_ID, ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_NODE_BASED_BUNDLE.toString());
		saveIosDumpProperties(properties);
		return properties;
	}

	/**
	 * Synchronized on the DeviceManager instance and rewrites the whole file each time. With a
	 * null comment, store still writes a timestamp comment line before the entries.
	 */
	private synchronized void saveIosDumpProperties(Properties properties) throws IOException {
		File file = getIosDumpFile();
		try (FileWriter fileWriter = new FileWriter(file)) {
			properties.store(fileWriter, null);
		}
	}

}
