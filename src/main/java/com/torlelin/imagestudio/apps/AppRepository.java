package com.torlelin.imagestudio.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.torlelin.device.DeviceUtils;
import com.torlelin.utils.Callback;
import com.torlelin.utils.FileUtils;

/**
 * The applications imported into the application directory (DeviceUtils.getApkDirectory()): each is
 * an application file with a "name.properties" file beside it that describes it.
 */
public class AppRepository {
	private static final Logger log = Logger.getLogger(AppRepository.class);

	private static final AppRepository instance = new AppRepository();

	private final List<AppData> apps = new CopyOnWriteArrayList<>();

	/** The application imported last. */
	private volatile AppData currentApp;

	public static AppRepository getInstance() {
		return instance;
	}

	public int size() {
		return apps.size();
	}

	/** Reads the application directory again; a properties file that cannot be read is skipped. */
	public synchronized void load() {
		apps.clear();
		File dir = DeviceUtils.getApkDirectory();
		File[] propertyFiles = dir.listFiles((d, name) -> name.endsWith(".properties"));
		if (propertyFiles == null) {
			return;
		}
		for (File propertyFile : propertyFiles) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(propertyFile)) {
				properties.load(in);
			} catch (IOException e) {
				log.warn("Could not read application properties " + propertyFile, e);
				continue;
			}
			File file = appFile(propertyFile, properties);
			if (file != null) {
				apps.add(new AppData(file, propertyFile, properties));
			}
		}
		AppData current = currentApp;
		currentApp = null;
		for (AppData app : apps) {
			if (current != null && app.getFile().equals(current.getFile())) {
				currentApp = app;
			}
		}
	}

	/**
	 * The file that "file.name" names; without one, the file beside the properties file that has its
	 * base name and another extension.
	 */
	private static File appFile(File propertyFile, Properties properties) {
		File dir = propertyFile.getParentFile();
		String fileName = properties.getProperty("file.name");
		if (fileName != null) {
			return new File(dir, fileName);
		}
		String base = propertyFile.getName().substring(0, propertyFile.getName().length() - ".properties".length());
		File[] files = dir.listFiles((d, name) -> name.startsWith(base + ".") && !name.equals(propertyFile.getName()));
		return files == null || files.length == 0 ? null : files[0];
	}

	/** The application of that package, bundle identifier, label, file name or path; null if none. */
	public AppData getApp(String name) {
		if (name == null) {
			return null;
		}
		for (AppData app : apps) {
			if (app.isNamed(name)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * The application of that name (as getApp takes it) and version name; any version when none is
	 * given. Null if none.
	 */
	public static AppData findApp(String name, String versionName) {
		for (AppData app : getInstance().getApplications()) {
			if (app.isNamed(name) && (versionName == null || versionName.isEmpty() || versionName.equals(app.getVersionName()))) {
				return app;
			}
		}
		return null;
	}

	public static boolean isBlacklisted(String app) {
		return BlacklistChecker.isBlacklisted(app);
	}

	public List<AppData> getApplications() {
		return Collections.unmodifiableList(apps);
	}

	public int indexOf(AppData app) {
		return apps.indexOf(app);
	}

	/** Takes the application out of the repository and deletes its file and properties file. */
	public synchronized void removeApplication(int index) {
		AppData app = apps.remove(index);
		if (app == currentApp) {
			currentApp = null;
		}
		app.getFile().delete();
		app.getPropertiesFile().delete();
	}

	/** The application imported last (null if none); an empty repository is read first. */
	public AppData getCurrentApp() {
		if (size() == 0) {
			load();
		}
		return currentApp;
	}

	/**
	 * Puts a copy of the file into the application directory under the name that its properties
	 * file (already written there) gives in "file.name".
	 */
	public static void registerApplication(File file, String fileName) throws IOException {
		File target = new File(DeviceUtils.getApkDirectory(), fileName);
		if (!target.equals(file)) {
			FileUtils.copyFile(file, target);
		}
	}

	/**
	 * Copies the application file into the application directory with the properties file of the
	 * same base name beside it; where there is none, one naming the file is written. The directory is
	 * then read again and the application becomes the current one. False (the failure logged) when it
	 * could not be copied. The monitor may be null.
	 */
	public boolean importApp(File file, Callback monitor) {
		File dir = DeviceUtils.getApkDirectory();
		if (monitor != null) {
			monitor.update(0, "Importing " + file.getName());
		}
		File target = new File(dir, file.getName());
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		File propertyFile = new File(file.getParentFile(), base + ".properties");
		try {
			FileUtils.copyFile(file, target);
			if (propertyFile.exists()) {
				FileUtils.copyFile(propertyFile, new File(dir, propertyFile.getName()));
			} else {
				Properties properties = new Properties();
				properties.setProperty("file.name", name);
				properties.setProperty("appName", base);
				try (OutputStream out = new FileOutputStream(new File(dir, base + ".properties"))) {
					properties.store(out, null);
				}
			}
		} catch (IOException e) {
			log.error("Could not import application " + file, e);
			return false;
		}
		load();
		for (AppData app : apps) {
			if (app.getFile().equals(target)) {
				currentApp = app;
			}
		}
		if (monitor != null) {
			monitor.update(100, "Imported " + file.getName());
		}
		return currentApp != null && currentApp.getFile().equals(target);
	}
}
