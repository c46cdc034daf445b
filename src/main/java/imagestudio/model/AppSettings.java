package imagestudio.model;

import java.io.File;
import java.util.Properties;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.android.minicap.DisplayConfig;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.image.ImageDomain;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectController;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.concurrent.Duration;

/**
 * The studio's settings and its open work: the application properties (kept by the program's
 * {@link AppConfiguration}, app.properties in the configuration folder), the folders the program
 * uses, the open project and its domains.
 */
public class AppSettings {

	private static final AppSettings instance = new AppSettings();

	/** Separates the entries of the "devices" setting. */
	private static final String DEVICES_SEPARATOR = ";;";

	private static final int DEFAULT_AGENT_PORT = 8889;

	/** The domain (zone) open in the studio; captured objects go there. */
	public ImageDomain currentDomain;

	private Project project;

	protected AppSettings() {
	}

	public static AppSettings getInstance() {
		return instance;
	}

	/** Sets up the program's configuration when nothing did so yet. */
	public static synchronized void init() {
		if (AppConfiguration.getInstance() == null) {
			ImageStudioConfiguration.initWithProgramName(ImageStudioConfiguration.getProgramName());
		}
	}

	/** Loads the settings (init, then a first read of the properties). */
	public static void load() {
		init();
		AppConfiguration.getInstance().getProperties();
	}

	private static AppConfiguration configuration() {
		init();
		return AppConfiguration.getInstance();
	}

	// ---- properties ----

	public String getProperty(String key) {
		return configuration().getProperty(key);
	}

	/** A null value removes the key. */
	public void setProperty(String key, String value) {
		configuration().setProperty(key, value);
	}

	public String getValue(String key) {
		return getProperty(key);
	}

	public void setValue(String key, String value) {
		setProperty(key, value);
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public void setString(String key, String value) {
		setProperty(key, value);
	}

	public String getSetting(String key) {
		return getProperty(key);
	}

	public void saveSetting(String key, String value) {
		setProperty(key, value);
	}

	/** The value of "default.&lt;key&gt;", which a project falls back to. */
	public String getDefaultProperty(String key) {
		return getProperty("default." + key);
	}

	public boolean isEnabled(ProjectProperty property) {
		return configuration().getBooleanProperty(property);
	}

	/** A copy of the properties; with overrides, as the program reads them now. */
	public Properties getProperties(boolean withOverrides) {
		AppConfiguration configuration = configuration();
		if (!withOverrides && configuration instanceof ImageStudioConfiguration) {
			return ((ImageStudioConfiguration) configuration).loadAppProperties(false);
		}
		Properties properties = new Properties();
		properties.putAll(configuration.getProperties());
		return properties;
	}

	/** This object: the callers read the configuration and the paths through it. */
	public AppSettings getConfiguration() {
		return this;
	}

	public AppSettings getConfig() {
		return this;
	}

	public AppSettings getPaths() {
		return this;
	}

	private boolean getBoolean(String key) {
		return "true".equalsIgnoreCase(getProperty(key));
	}

	/**
	 * The minicap screen client's settings, as the program's configuration engine gives them.
	 */
	public DisplayConfig getDisplayConfig() {
		final IMinicapClientCustomization engine = configuration().getConfigurationEngine();
		return new DisplayConfig() {
			/** The longest pause between two checks for a new frame. */
			public Duration getStartTimeout() {
				return engine.getInterruptConditionProbationInterval();
			}

			/** The wait for an adb command that starts, checks or stops minicap. */
			public Duration getStopTimeout() {
				return engine.getAdbExecutionWaitPeriod();
			}

			public Duration getReadTimeout() {
				return engine.getOrientationPollingPeriod();
			}

			public Duration getRetryTimeout() {
				return engine.getIntervalBetweenCreationRetries();
			}

			/** How long the attempts to create a client go on. */
			public Duration getSizeTimeout() {
				return engine.getTimeoutOfAllAttemptsToStartMinicap();
			}

			public double getImageScale() {
				return engine.getImageScale();
			}

			/** Whether minicap sends whole screens rather than the changed parts. */
			public boolean isLocked() {
				return engine.shouldSendWholeScreens();
			}
		};
	}

	/** Whether agent clients name themselves by a client id rather than by their port. */
	public boolean useClientIds() {
		return getBoolean("agent.use.client.ids");
	}

	/** Whether a command for a busy agent waits for it rather than failing at once. */
	public boolean isWaitForBusyAgent() {
		return getBoolean("agent.wait.for.busy");
	}

	/** The port of the first agent ("agent.port"). */
	public static int getAgentPort() {
		String port = getInstance().getProperty("agent.port");
		if (port != null) {
			try {
				return Integer.parseInt(port.trim());
			} catch (NumberFormatException e) {
				// the default below
			}
		}
		return DEFAULT_AGENT_PORT;
	}

	/**
	 * Removes the settings that the saved devices wrote ("&lt;device&gt;.&lt;key&gt;"), so that only
	 * the devices still registered write theirs again.
	 */
	public void clearDeviceSettings() {
		String devices = getProperty("devices");
		if (devices == null || devices.isEmpty()) {
			return;
		}
		Properties properties = getProperties(false);
		for (String device : devices.split(DEVICES_SEPARATOR)) {
			if (device.isEmpty()) {
				continue;
			}
			for (Object key : properties.keySet()) {
				if (String.valueOf(key).startsWith(device + ".")) {
					setProperty(String.valueOf(key), null);
				}
			}
		}
	}

	// ---- programs and folders ----

	public static String getAdbPath() {
		return getInstance().getProperty("adb.path");
	}

	public String getSdkPath() {
		return getProperty("sdk.path");
	}

	public static String getProductName() {
		return AppConfiguration.getProductName();
	}

	public static String getSupportContact() {
		return getInstance().getProperty("support");
	}

	public static String getSalesContact() {
		return getInstance().getProperty("sales");
	}

	/** The folder the program runs in; it holds the program's files (doc, tools). */
	public static File getWorkingDirectory() {
		return AppConfiguration.getWorkingDirectory();
	}

	public static File getWorkingDir() {
		return getWorkingDirectory();
	}

	public static File getInstallDir() {
		return getWorkingDirectory();
	}

	public static File getInstallDirectory() {
		return getWorkingDirectory();
	}

	/** The program's own data and configuration folder. */
	public static File getDataDirectory() {
		init();
		File dir = AppConfiguration.getConfigurationFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getDataDir() {
		return getDataDirectory();
	}

	public static File getAppDataDirectory() {
		return getDataDirectory();
	}

	public static File getConfigDir() {
		return getDataDirectory();
	}

	public static File getHomeDir() {
		return getDataDirectory();
	}

	/** The path of the named file in the data folder, or null when it is not there. */
	public String getFilePath(String fileName) {
		File file = new File(getDataDirectory(), fileName);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/** Where the help pages are: "help.url", else the doc folder of the program. */
	public static String getHelpUrl() {
		String url = getInstance().getProperty("help.url");
		if (url != null && !url.isEmpty()) {
			return url;
		}
		return new File(new File(getInstallDir(), "doc"), "index.html").toURI().toString();
	}

	public static String getBaseUrl() {
		return getHelpUrl();
	}

	// ---- the open project and its domains ----

	public synchronized Project getProject() {
		return project;
	}

	public Project getActiveProject() {
		return getProject();
	}

	public synchronized void setProject(Project project) {
		this.project = project;
		currentDomain = null;
	}

	/** Opens the domain (the current one when none is open yet) and saves it. */
	public synchronized void addDomain(ImageDomain domain) {
		if (currentDomain == null) {
			currentDomain = domain;
			ProjectController.getInstance().currentZoneChanged(domain);
		}
		saveDomain(domain);
	}

	/** Writes a changed domain to its file. */
	public void saveDomain(ImageDomain domain) {
		if (domain != null && domain.isChanged()) {
			domain.save();
		}
	}
}
