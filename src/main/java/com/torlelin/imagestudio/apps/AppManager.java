package com.torlelin.imagestudio.apps;

import com.torlelin.device.AppInfo2;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Callback;
import com.torlelin.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The applications that the studio can install and launch: those of the application directory
 * (DeviceUtils.getApkDirectory(), each an application file with a properties file that describes
 * it, the files that {@link AppRepository} reads too) and those of the cloud server, grouped by
 * name.
 */
public class AppManager {
	private static final Logger log = Logger.getLogger(AppManager.class);

	private static final AppManager instance = new AppManager();

	private final List<AppDescriptor> applications = new CopyOnWriteArrayList<>();
	private volatile Map<String, List<AppDescriptor>> cloudApplicationsByName = new HashMap<>();
	private volatile AppDescriptor selectedApplication;

	public static AppManager getInstance() {
		return instance;
	}

	public int getApplicationCount() {
		return applications.size();
	}

	public int getCount() {
		return getApplicationCount();
	}

	public void loadApps() {
		reload();
	}

	/** Reads the application directory again; a properties file that cannot be read is skipped. */
	public synchronized void reload() {
		applications.clear();
		File dir = DeviceUtils.getApkDirectory();
		File[] propertyFiles = dir.listFiles((d, name) -> name.endsWith(".properties"));
		if (propertyFiles == null) {
			return;
		}
		for (File propertyFile : propertyFiles) {
			Properties properties = new Properties();
			AppInfo2 info = new AppInfo2();
			info.propertiesFile = propertyFile;
			try (InputStream in = new FileInputStream(propertyFile)) {
				properties.load(in);
				info.loadProperties();
			} catch (IOException e) {
				log.warn("Could not read application properties " + propertyFile, e);
				continue;
			}
			if (info.getOriginalName() == null) {
				continue;
			}
			info.file = new File(dir, info.getOriginalName());
			applications.add(new AppDescriptor(applications.size(), info, properties.getProperty("architectures"),
					Boolean.parseBoolean(properties.getProperty("override")),
					Boolean.parseBoolean(properties.getProperty("instrumentation.disabled"))));
		}
	}

	/** The application of that package, bundle identifier, name, file name or file path; null if none. */
	public AppDescriptor getApplication(String name) {
		return findApplication(name, (String) null);
	}

	/** Like {@link #getApplication(String)}, else the first cloud application of that name. */
	public AppDescriptor findApplication(String name) {
		AppDescriptor app = getApplication(name);
		if (app == null && name != null) {
			List<AppDescriptor> cloud = cloudApplicationsByName.get(name);
			if (cloud != null && !cloud.isEmpty()) {
				app = cloud.get(0);
			}
		}
		return app;
	}

	/** The application of that name (see {@link #getApplication(String)}) that builds for one of the device's tags. */
	public AppDescriptor findApplication(String location, Iterable<?> tags) {
		if (location == null) {
			return null;
		}
		for (AppDescriptor app : applications) {
			if (isNamed(app, location) && app.supports(tags)) {
				return app;
			}
		}
		return null;
	}

	/** The application of that name and version name; any version when the version is null or empty. */
	AppDescriptor findApplication(String name, String versionName) {
		if (name == null) {
			return null;
		}
		for (AppDescriptor app : applications) {
			if (isNamed(app, name) && (versionName == null || versionName.isEmpty() || versionName.equals(app.getVersionName()))) {
				return app;
			}
		}
		return null;
	}

	private static boolean isNamed(AppDescriptor app, String name) {
		File file = app.getFile();
		return name.equals(app.getIdentifier()) || name.equals(app.getAppName()) || name.equals(app.getOriginalName())
				|| (file != null && (name.equals(file.getName()) || name.equals(file.getAbsolutePath())));
	}

	/**
	 * Copies the application file into the application directory under the name, with the
	 * properties file of the same base name beside it if there is one, then reads the directory
	 * again.
	 */
	public void addApplication(File from, String name) throws IOException {
		File dir = DeviceUtils.getApkDirectory();
		File target = new File(dir, name);
		if (!from.getCanonicalFile().equals(target.getCanonicalFile())) {
			FileUtils.copyFile(from, target);
		}
		File propertyFile = new File(from.getParentFile(), baseName(from.getName()) + ".properties");
		if (propertyFile.exists()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(propertyFile)) {
				properties.load(in);
			}
			properties.setProperty("file.name", name);
			try (Writer out = new FileWriter(new File(dir, baseName(name) + ".properties"))) {
				properties.store(out, null);
			}
		}
		reload();
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** Imports the application file (and its properties) through the repository, then reads the directory again. */
	public void importApp(File file, Callback monitor) throws IOException {
		AppRepository.getInstance().importApp(file, monitor);
		reload();
	}

	public void selectApplication(String name) {
		selectedApplication = getApplication(name);
	}

	public AppDescriptor getSelectedApplication() {
		return selectedApplication;
	}

	public Map<String, List<AppDescriptor>> getCloudApplicationsByName() {
		return Collections.unmodifiableMap(cloudApplicationsByName);
	}

	public void setCloudApplicationsByName(Map<String, List<AppDescriptor>> applicationsByName) {
		cloudApplicationsByName = new HashMap<>(applicationsByName);
	}

	/**
	 * The instrumentation flags of an install mode: the names camera (1), noResign (2) and
	 * forceRepackage (4), comma separated, case ignored; null or empty gives 0.
	 */
	public static int toInstallFlags(String installMode) {
		int flags = 0;
		if (installMode == null) {
			return flags;
		}
		for (String name : installMode.split(",")) {
			switch (name.trim().toLowerCase()) {
			case "":
				break;
			case "camera":
				flags |= 1;
				break;
			case "noresign":
				flags |= 2;
				break;
			case "forcerepackage":
				flags |= 4;
				break;
			default:
				throw new InternalException(null, "Unknown install mode: " + name, InternalException.USER_INPUT_ERROR);
			}
		}
		return flags;
	}
}
