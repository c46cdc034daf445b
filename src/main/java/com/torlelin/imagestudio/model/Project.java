/*
 * Holds a project's settings, backed by a ".project" properties file in the project directory. The
 * file is read lazily into a cached Properties object guarded by a lock, and each storeProperty
 * rewrites the whole file from a copy. getProperty falls back to the application-wide default. The
 * constructor creates the directory and a fixed default zone file when they are missing, and
 * openProject rebuilds a project from its stored properties.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.utils.MessageBundle;

import imagestudio.model.AppSettings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Project implements ProjectConfig {
	private static Logger _log = Logger.getLogger(Project.class);

	private String applicationName;
	private File projectDir;
	/**
	 * Root of the project's captured images, one folder per zone inside it.
	 */
	public File imagesDirectory;
	private String description;
	private Platform platform = Platform.GENERIC;
	/**
	 * -1 means not yet known, and getVersion then reads it from the properties.
	 */
	private int version = -1;
	private boolean mobile = false;
	private LanguageProperties languageProperties = new LanguageProperties();

	@Override
	public LanguageProperties getLanguageProperties() {
		return languageProperties;
	}
	
	/**
	 * Cached contents of the ".project" file. It is null until the first getProperties call and is
	 * only read or replaced under lock.
	 */
	private Properties properties = null;
	private final Object lock = new Object();
	/**
	 * Replaced by the stored "lastZone" property during init when a project directory is given.
	 */
	private String lastZone = "default";

	public Project(String applicationName, File projectDir, int version) {
		this.applicationName = applicationName;
		// projectDir has to be set first because init uses it.
		setProjectDir(projectDir);
		this.version = version;
		init();
	}

	@Override
    public void saveProject() {
		// Each storeProperty call rewrites the file, so this writes it six times. A null
		// description removes its key, while a null application name keeps whatever key is already
		// stored.
		if (applicationName != null) {
			storeProperty("app.name", applicationName);
		}
		storeProperty("description", description);
		storeProperty("platform", platform.name());
		storeProperty("version", Integer.toString(version));
		storeProperty("mobile", Boolean.toString(mobile));
		storeProperty("lastZone", lastZone);
	}

	@Override
    public int getVersion() {
		// Missing or unparsable values leave the version at 1. For example "3" gives 3 and "x"
		// gives 1.
		if (version == -1) {
			version = 1;
			String sVersion = getProperty("version");
			if (sVersion != null) {
				try {
					version = Integer.parseInt(sVersion);
				}
				catch (Throwable e) {
				}
			}
		}
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
    public boolean hasApplicationName() {
		return (applicationName != null) && (!applicationName.isEmpty());
	}

	@Override
    public void storeProperty(String name, String value) {
		File f = new File(projectDir, ".project");
		synchronized (lock) {
			Properties props = getProperties();
			// A null value removes the key instead of storing it.
			if (value == null) {
				props.remove(name);
			}
			else {
				props.setProperty(name, value);
			}
			try (FileWriter fw = new FileWriter(f)) {
				props.store(fw, null);
				// The cache is replaced only after a successful write. On an IOException the error
				// is logged and the cache keeps its old contents.
				properties = props;
			}
			catch (IOException e) {
				_log.error("Got an exception.", e);
			}
		}
	}

	// Falls back to the application-wide default when the project does not define the property.
	@Override
    public String getProperty(String name) {
		String result = null;
		Properties props = getProperties();
		result = props.getProperty(name);
		if (result != null) {
			return result;
		}
		return AppSettings.getInstance().getDefaultProperty(name);
	}

	private void loadProperties() {
		File f = new File(projectDir, ".project");
		synchronized (lock) {
			Properties result = null;
			// A missing file gives an empty set. A file that exists but cannot be read throws a
			// RuntimeException.
			if (f.exists()) {
				result = new Properties();
				try (FileReader fr = new FileReader(f)) {
					result.load(fr);
				}
				catch (IOException e) {
					throw new RuntimeException("Could not read project properties from " + f, e);
				}
			}
			if (result == null) {
				result = new Properties();
			}
			properties = result;
		}
	}

	@Override
    public Properties getProperties() {
		synchronized (lock) {
			if (properties == null) {
				loadProperties();
			}
			// Callers get a copy, so changing it does not change the cache. Only storeProperty
			// writes.
			Properties props = new Properties();
			props.putAll(properties);
			return props;
		}
	}

	@Override
    public String getStringOption(ProjectProperty setting) {
		// The raw value is checked against the setting, which supplies its own default for a
		// missing or invalid value.
		return setting.validateOrGetDefaultStringValue(getProperty(setting.toString()));
	}

	@Override
    public boolean getBooleanOption(ProjectProperty setting) {
		return setting.validateOrGetDefaultBooleanValue(getProperty(setting.toString()));
	}

	@Override
    public int getIntegerOption(ProjectProperty setting) {
		// The value is checked as a string first and then as an integer.
		return setting.validateOrGetDefaultIntegerValue(getStringOption(setting));
	}

	@Override
    public String getRelativePath(File file) {
		String prjPath = getProjectDir().getAbsolutePath();
		String scriptToString = file.getAbsolutePath();
		// Strips the project path plus one separator, so with project /p and file /p/a/b.xml the
		// result is "a/b.xml". The file must lie inside the project directory.
		return scriptToString.substring(prjPath.length() + 1);
	}

	@Override
    public String getApplicationName() {
		return applicationName;
	}

	@Override
    public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
    public File getProjectDir() {
		return projectDir;
	}

	public File getDirectory() {
		return getProjectDir();
	}

	public void setProjectDir(File projectDir) {
		this.projectDir = projectDir;
		// Kept in step with projectDir as its "images" subfolder.
		this.imagesDirectory = projectDir == null ? null : new File(projectDir, "images");
	}

	private void init() {
		if (projectDir == null) {
			return;
		}
		if (!projectDir.exists()) {
			projectDir.mkdirs();
		}
		// The default zone file is written and marked fixed only when it does not exist yet, so an
		// existing default zone is left alone.
		ImageDomain defaultZone = new ImageDomain(new File(projectDir, "default.xml"), "default", new ArrayList<>(), null);
		if (!defaultZone.getFile().exists()) {
			defaultZone.setFixed(true);
			defaultZone.save();
		}
		// Uses the stored value or the application default.
		lastZone = getProperty("lastZone");
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal projects hash alike.
		return Objects.hash(projectDir, applicationName, platform);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Project == false) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		Project project = (Project) obj;
		if (projectDir == null) {
			if (project.getProjectDir() != null) {
				return false;
			}
		}
		else if (!projectDir.equals(project.getProjectDir())) {
			return false;
		}
		if (applicationName == null) {
			if (project.getApplicationName() != null) {
				return false;
			}
		}
		else if (!applicationName.equals(project.getApplicationName())) {
			return false;
		}
		if (!platform.equals(project.getPlatform())) {
			return false;
		}

		return true;
	}

	@Override
    public String getDescription() {
		return description;
	}

	@Override
    public void setDescription(String description) {
		this.description = description;
	}


	public static Project openProject(File projectDir) {
		// Version -1 makes getVersion read the stored value later.
		Project project = new Project(null, projectDir, -1);
		project.setApplicationName(project.getProperty("app.name"));
		project.setDescription(project.getProperty("description"));
		// A mobile value that cannot be read is ignored, and the flag stays false.
		try {
			if (project.getProperty("mobile") != null) {
				project.setMobile(project.getBooleanOption(ProjectProperty.MOBILE));
			}
		}catch (Throwable e) {
			// Ignore
		}
		// Projects without a stored version are treated as version 1.
		if (project.getProperty("version") != null) {
			project.getVersion();
		}
		else {
			project.setVersion(1);
		}
		String platform = project.getProperty("platform");
		// The stored platform name only replaces the default GENERIC when it resolves to a
		// constant.
		if ((platform != null) && (Platform.valueOf(platform) != null)) {
			project.setPlatform(Platform.valueOf(platform));
		}
		System.out.println(project.toString());
		return project;
	}

	@Override
	public String toString() {
		return MessageBundle.getString("projectToString", getProjectDir().getAbsolutePath(),
			getApplicationName());
	}

	public Platform getPlatform() {
		return platform;
	}

	public void setPlatform(Platform projectPlatform) {
		this.platform = projectPlatform;
	}

	@Override
    public String getAdbPath() {
		// A project-level "adb.path" comes first, and then the application setting.
		if (getProperty("adb.path") != null) {
			return getProperty("adb.path");
		}
		return AppSettings.getInstance().getAdbPath();
	}

	@Override
    public String getSdkPath() {
		return AppSettings.getInstance().getSdkPath();
	}

	@Override
    public boolean isMobileMode() {
		// Mobile mode is on when the flag is set or when any device is registered.
		boolean devices = DeviceRegistry.getInstance().devices.size() > 0;
		return (mobile) || (devices);
	}

	@Override
    public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}

	@Override
    public String getLastTest() {
		return getProperty("last.test");
	}

	@Override
    public void setLastTest(String lastTest) {
		storeProperty("last.test", lastTest);
	}

	@Override
    public String getLastZone() { 
		// In-memory value. saveProject writes it to the file.
		return lastZone;
	}

	@Override
    public void setLastZone(String lastZone) {
		this.lastZone = lastZone;
	}
}
