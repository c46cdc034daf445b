package com.torlelin.imagestudio.apps;

import com.torlelin.device.AppInfo2;
import com.torlelin.device.DeviceType;

import java.io.File;
import java.util.Objects;

/**
 * An application that the studio knows: one imported into the application directory (read from
 * its properties file by {@link AppInfo2}), one of the cloud server, or one named only by its
 * package, bundle identifier or name. The id is the application's place in the
 * {@link AppManager}; -1 when it has none.
 */
public class AppDescriptor {
	private int id = -1;
	private File file;
	private File propertiesFile;
	private String originalName;
	private String packageName;
	private String bundleIdentifier;
	private String appName;
	private String versionName;
	private String architectures;
	private DeviceType type = DeviceType.ANDROID;
	private boolean override;
	private boolean instrumentationDisabled;
	private boolean cloudApplication;
	private volatile boolean running;

	public AppDescriptor() {
	}

	/** The descriptor of an application of the application directory, as its properties describe it. */
	AppDescriptor(int id, AppInfo2 info, String architectures, boolean override, boolean instrumentationDisabled) {
		this.id = id;
		this.file = info.getFile();
		this.propertiesFile = info.getPropertiesFile();
		this.originalName = info.getOriginalName();
		this.packageName = info.packageName;
		this.bundleIdentifier = info.getBundleIdentifier();
		this.appName = info.getAppName();
		this.versionName = info.getVersionName();
		this.type = info.getPlatform();
		this.architectures = architectures;
		this.override = override;
		this.instrumentationDisabled = instrumentationDisabled;
	}

	/** An application of the cloud server. */
	static AppDescriptor cloud(int id, String appName, String identifier, String versionName, DeviceType type) {
		AppDescriptor app = new AppDescriptor();
		app.id = id;
		app.appName = appName;
		app.versionName = versionName;
		app.setType(type);
		app.setIdentifier(identifier);
		app.cloudApplication = true;
		return app;
	}

	private void setIdentifier(String identifier) {
		if (DeviceType.IOS.equals(type) || DeviceType.IOS_APP.equals(type)) {
			bundleIdentifier = identifier;
		} else {
			packageName = identifier;
		}
	}

	public int getId() {
		return id;
	}

	/** The name the application is shown under: its name, else its identifier. */
	public String getName() {
		return appName != null ? appName : getIdentifier();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/** What a device knows the application by: the bundle identifier on iOS, the name on Windows Phone, else the package. */
	public String getIdentifier() {
		if (DeviceType.IOS.equals(type) || DeviceType.IOS_APP.equals(type)) {
			return bundleIdentifier;
		}
		if (DeviceType.WP8.equals(type)) {
			return appName;
		}
		return packageName;
	}

	public String getPackageName() {
		return getIdentifier();
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getBundleId() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	public DeviceType getType() {
		return type;
	}

	public void setType(DeviceType type) {
		this.type = type;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersion() {
		return versionName;
	}

	public String getAppVersion() {
		return versionName;
	}

	/** The application file (apk, ipa or app folder) in the application directory; null for others. */
	public File getFile() {
		return file;
	}

	public File getAppFile() {
		return file;
	}

	public File getLocalFile() {
		return file;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	/** The file name that the application was imported under. */
	public String getOriginalName() {
		return originalName;
	}

	/** True when the application builds for one of the architectures (any, when it names none). */
	boolean supports(Iterable<?> tags) {
		if (architectures == null || architectures.trim().isEmpty() || tags == null) {
			return true;
		}
		boolean any = false;
		for (Object tag : tags) {
			any = true;
			for (String architecture : architectures.split("[,;\\s]+")) {
				if (architecture.equalsIgnoreCase(tag.toString())) {
					return true;
				}
			}
		}
		return !any;
	}

	/** Installed over the copy already on the device. */
	public boolean isOverride() {
		return override;
	}

	public boolean isInstrumentationDisabled() {
		return instrumentationDisabled;
	}

	public boolean isCloudApplication() {
		return cloudApplication;
	}

	public boolean isBlacklisted() {
		return BlacklistChecker.isBlacklisted(getIdentifier());
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AppDescriptor)) {
			return false;
		}
		AppDescriptor other = (AppDescriptor) o;
		return id == other.id && cloudApplication == other.cloudApplication && type == other.type
				&& Objects.equals(getIdentifier(), other.getIdentifier()) && Objects.equals(appName, other.appName)
				&& Objects.equals(versionName, other.versionName) && Objects.equals(file, other.file);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, cloudApplication, type, getIdentifier(), appName, versionName, file);
	}

	/** What the application is installed and launched by: its identifier, else its file name. */
	@Override
	public String toString() {
		String identifier = getIdentifier();
		if (identifier != null) {
			return identifier;
		}
		if (originalName != null) {
			return originalName;
		}
		return file != null ? file.getName() : String.valueOf(appName);
	}
}
