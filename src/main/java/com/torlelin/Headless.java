/*
 * Headless entry point. It turns command-line flags into global AgentFlags and configuration
 * values, seeds app.properties from a template, applies -app overrides, sets up the trust store,
 * checks the JRE, launches the studio and installs the proxy selector. It then runs startup, which
 * checks for conflicting processes, validates the license, bootstraps devices, starts agents, the
 * cloud monitor, OCR and remote servers. Much of the order matters because later steps read static
 * state set earlier, chiefly the program name chosen in parseArgs.
 */
package com.torlelin;

import com.torlelin.config.AgentFlags;
import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.server.ServerConfig;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.jsonwp.JsonwpServer;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerMonitor;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.AgentEntry;
import com.torlelin.imagestudio.AgentsConfig;
import com.torlelin.imagestudio.AutoRunner;
import com.torlelin.imagestudio.StudioLauncher;
import com.torlelin.imagestudio.model.StartupTimer;
import com.torlelin.imagestudio.model.ServiceStatus;
import com.torlelin.utils.WindowsServiceUtil;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.appsetup.AppProcessHelper;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.licenseutil.LicenseUi;
import com.torlelin.licenseutil.LicenseStatus;
import com.torlelin.node.server.ExecNodeServer;
import com.torlelin.proxy.ProxyManager;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.NativeLibraryChecker;
import com.torlelin.utils.InputUtils;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Dialogs;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Headless {
	/**
	 * Replaced in startup with a logger for the class passed there.
	 */
	public static Logger _log = LoggerFactory.getLogger(Headless.class);
	/**
	 * Set by -load or -agents-properties-file; when both appear, whichever comes later in the
	 * arguments wins.
	 */
	public static AgentsConfig agentsConfig = null;

	public static void main(String[] args) {
		// Must be set before parseArgs, which reads AgentFlags.headless to decide whether -port
		// selects a per-port configuration.
		AgentFlags.headless = true;
		AgentFlags.consoleMode = false;
		parseArgs(args);
		// Runs after parseArgs because the target folder is derived from the program name
		// parseArgs selects.
		copyTemplateFile(new Object());
		LicenseManager.getInstance();

		if (agentsConfig != null) {
			agentsConfig.launchAgents();
		}

		applyAppArgs(args);

		// In manual mode Android remote debugging is turned on only when the property has no value
		// at all, so an explicit "false" is kept.
		if (AgentFlags.manualMode && ImageStudioConfiguration.getInstance2().getProperty3(ProjectProperty.ENABLE_ANDROID_REMOTE_DEBUG.toString()) == null) {
			ImageStudioConfiguration.getInstance2().setValue(ProjectProperty.ENABLE_ANDROID_REMOTE_DEBUG, "true");
		}

		setupTrustStore();
		checkJreArchitecture();
		new StudioLauncher().prepare().startStudio();
		// The previous default selector becomes the delegate before ProxyManager replaces it as
		// the JVM-wide default.
		ProxyManager proxyManager = ProxyManager.getInstance();
		proxyManager.setDelegate(ProxySelector.getDefault());
		ProxySelector.setDefault(proxyManager);
		System.setProperty("java.net.preferIPv4Stack", "true");
		// Elapsed seconds logged during startup are measured from this point, so the steps above
		// are not counted.
		startup(Headless.class, new StartupLogger(_log), System.currentTimeMillis());

		// The auto runner starts only after startup has returned.
		if (AgentFlags.autoRun) {
			AutoRunner.start();
		}

	}

	/**
	 * The cache is bound to the controller before the monitor starts.
	 */
	public static void startMonitor() {
		CloudCacheHolder.CACHE.activate(CloudServerController.CONTROLLER);
		CloudServerMonitor.MONITOR.start();
	}

	/**
	 * Exits with status 1 on any non-macOS JVM that reports a 64-bit data model. macOS, a 32-bit
	 * JVM, or a missing property all pass.
	 */
	public static void checkJreArchitecture() {
		if (OsUtils2.isNotMacOs() && "64".equals(System.getProperty("sun.arch.data.model"))) {
			_log.fatal("A 64 bit JRE was detected when a 32 bit JRE is needed. Please install a 32 bit JRE.");
			Dialogs.showError("A 64 bit JRE was detected when a 32 bit JRE is needed. Please install a 32 bit JRE.",
					"Fatal 64 bit JRE detected (will exit)");
			System.exit(1);
		}
	}

	/**
	 * Exact-match flags and "name=value" options can be combined in any order, and later product
	 * flags overwrite pname and the program name. For example, "-silk -manual" ends with pname
	 * "Silk Mobile" but program name "seetestmanual". Every product flag sets isPortSet, which
	 * skips the port-based configuration at the end.
	 */
	public static void parseArgs(String[] args) {
		String port = null;
		String cloudServer = null;
		String deviceId = null;
		String managerURL = null;
		boolean isPortSet = false;
		if (args != null) {
			for (String arg : args) {
				if ("-hide".equals(arg)) {
					AgentFlags.hidden = true;
				}
				if ("-uft_addon".equals(arg)) {
					AgentFlags.hidden = true;
					ServerConfig.uftAddon = true;
					AgentFlags.uftAddon = true;
					AgentFlags.pname = "Mobile Add-On For UFT";
					ImageStudioConfiguration.initWithProgramName("Mobile Add-On For UFT");
					isPortSet = true;
				}

				if ("-appium_studio".equals(arg)) {
					AgentFlags.appiumStudio = true;
					AgentFlags.appiumStudioMode = true;
					AgentFlags.pname = "Appium Studio";
					ImageStudioConfiguration.initWithProgramName("AppiumStudio");
					isPortSet = true;
				}
				if ("-gray".equals(arg)) {
					AgentFlags.gray = true;
				}

				if ("-silk".equals(arg)) {
					AgentFlags.pname = "Silk Mobile";
					ImageStudioConfiguration.initWithProgramName("silkmobile");
					isPortSet = true;
					AgentFlags.silk = true;
				}

				if ("-manual".equals(arg)) {
					AgentFlags.manualMode = true;
					AgentFlags.manualSession = true;
					ImageStudioConfiguration.initWithProgramName("seetestmanual");
					isPortSet = true;
				}

				if ("-force_spy".equals(arg)) {
					AgentFlags.forceSpy = true;
				}

				if ("-skip-features-choose".equals(arg)) {
					AgentFlags.skipFeaturesChoose = true;
				}

				if ("-secureLog".equals(arg)) {
					AgentFlags.secureLog = true;
				}

				if ("-load".equals(arg)) {
					AgentFlags.loadStudio = true;
					AgentFlags.pname = "Load Studio";
					ImageStudioConfiguration.initWithProgramName("loadstudio");
					isPortSet = true;
					AgentFlags.skipFeaturesChoose = true;
					agentsConfig = new AgentsConfig();
					// Load Studio always gets a single Android agent entry at index 0 with port
					// -1.
					AgentEntry entry = new AgentEntry();
					entry.port = -1;
					entry.index = 0;
					entry.platform = "ANDROID";
					agentsConfig.entries.add(entry);
				}

				if ("-auto".equals(arg)) {
					AgentFlags.autoRun = true;
				}

				// Any load failure exits with status 1. The "does not exist" hint is printed only
				// when the path is missing, and the stack trace is printed in every case.
				if (arg != null && arg.startsWith("-agents-properties-file=")) {
					String agentsSettingsPath = arg.substring("-agents-properties-file=".length());
					try {
						agentsConfig = AgentsConfig.load(agentsSettingsPath);
						AgentFlags.skipFeaturesChoose = true;
					} catch (Exception e) {
						if (!new File(agentsSettingsPath).exists()) {
							System.out.println("Could not load agents properties.\n" + "The file \"" + agentsSettingsPath + "\" does not exist.");
						}
						System.err.println("Failed to init agents properties");
						e.printStackTrace();
						System.exit(1);
					}
				}

				// The value is everything after the first '='. For "-port=4999" the index is 5,
				// giving "4999", and "-deviceId=a=b" gives "a=b".
				if (arg.startsWith("-port=")) {
					int index = arg.indexOf('=');
					if (index != -1) {
						port = arg.substring(index + 1, arg.length());
					}
				}

				if (arg.startsWith("-cloudserver=")) {
					int index = arg.indexOf('=');
					if (index != -1) {
						cloudServer = arg.substring(index + 1, arg.length());
					}
				}

				if (arg.startsWith("-deviceId=")) {
					int index = arg.indexOf('=');
					if (index != -1) {
						deviceId = arg.substring(index + 1, arg.length());
					}
				}

				if (arg.startsWith("-manager.url=")) {
					int index = arg.indexOf('=');
					if (index != -1) {
						managerURL = arg.substring(index + 1, arg.length());
					}
				}

				// A non-numeric value such as "-remote=x" is ignored, leaving the remote server
				// disabled.
				if (arg.startsWith("-remote=")) {
					int index = arg.indexOf('=');
					if (index != -1) {
						String portStr = arg.substring(index + 1, arg.length());
						try {
							AgentFlags.remotePort = Integer.parseInt(portStr);
							AgentFlags.remoteEnabled = true;
						} catch (Exception e) {}
					}
				}

			}
		}

		// Runs only when no product flag was given. With "-port=8889" in headless mode, the
		// program name becomes "seetest_8889", so each port gets its own configuration, and the
		// cloud server, device and manager values are stored alongside it. Without a port, the
		// name is plain "seetest".
		if (!isPortSet) {
			if (AgentFlags.remotePort != null) {
				AgentsConfig.setConfigValue("remote.port", AgentFlags.remotePort.toString());
			}
			if (AgentFlags.headless && port != null) {
				ImageStudioConfiguration.initWithProgramName("seetest_" + port);
				AgentsConfig.setConfigValue("agent.port", port);

				if (cloudServer != null) {
					AgentsConfig.setConfigValue("cloudserver.list", cloudServer);
				}
				if (deviceId != null) {
					AgentsConfig.setConfigValue("headless.device", deviceId);
				}
				if (managerURL != null) {
					AgentsConfig.setConfigValue("manager.url", managerURL);
				}

			} else {
				ImageStudioConfiguration.initWithProgramName("seetest");
			}
		}
	}

	/**
	 * Copies app.template.properties from the working directory to APPDATA/<program name in lower
	 * case>/app.properties only when the target does not exist yet, so an existing file is never
	 * overwritten. Every exception is swallowed, and the argument only selects the logger.
	 */
	public static void copyTemplateFile(Object object) {
		try {
			LoggerFactory.getLogger(object).info("template check");
			File templateFile = new File("app.template.properties");
			if (templateFile.exists()) {
				LoggerFactory.getLogger(object).info("template file was found");
				File file = new File(new File(System.getenv("APPDATA"), ImageStudioConfiguration.getProgramName().toLowerCase()), "app.properties");
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					FileUtils.copyFile(templateFile, file);
					LoggerFactory.getLogger(object).info("using template file as app.properties");
				} else {
					LoggerFactory.getLogger(object).info("app.properties was found");
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Consumes "-app key=value" pairs, matching "-app" case-insensitively and splitting at the
	 * first '=': "-app a=b=c" sets key "a" to "b=c". A setting without '=' overrides that key with
	 * null. A trailing "-app" with nothing after it is ignored.
	 */
	public static void applyAppArgs(String[] args) {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && args[i].equalsIgnoreCase("-app") && args.length > i + 1) {
				String setting = args[i + 1];
				int eIndex = setting.indexOf('=');
				if (eIndex >= 0) {
					String key = setting.substring(0, eIndex);
					String value = setting.substring(eIndex + 1);
					ImageStudioConfiguration.getInstance2().overrideProperty(key, value);
				} else {
					ImageStudioConfiguration.getInstance2().overrideProperty(setting, null);
				}
				// Skips the consumed setting so it is not examined as a flag.
				i++;
			}
		}
	}

	/**
	 * The ecaservice check runs only when not headless, so it is skipped on the path through main.
	 * Appium Studio mode looks for SeeTest processes and every other mode looks for Appium Studio
	 * ones. Any match exits with status 1, while a failing process query is only logged and
	 * startup continues.
	 */
	private static void checkConflictingProcesses() {
		if (!AgentFlags.headless) {
			if (ServiceStatus.SERVICE_STATUS_RUNNING == WindowsServiceUtil.queryServiceStatus("ecaservice")) {
				Dialogs.reportError("Cloud Agent service 'ecaservice' is running.\nPlease stop Cloud Agent service before running " + AgentFlags.pname
						+ ".", "Conflict found");
				System.exit(1);
			}
		}
		ArrayList<String> processes = new ArrayList<String>();
		if (AgentFlags.appiumStudio) {
			if (OsUtils2.isMacOs()) {
				processes.add("SeeTestAutomation.app");
			} else {
				processes.add(AgentFlags.seeTestExe);
				processes.add(AgentFlags.seeTestAdminExe);
			}
		} else {
			processes.add(OsUtils2.isMacOs() ? "AppiumStudio.app" : AgentFlags.appiumStudioExe);
			processes.add(OsUtils2.isMacOs() ? "AppiumStudioEnterprise.app" : AgentFlags.appiumStudioEnterpriseExe);
		}
		try {
			for (String process : processes) {
				if (AppProcessHelper.isProcessRunning(process, true)) {
					Dialogs.reportError("Process " + process + " is running.\n Please close it before running " + AgentFlags.pname + ".",
							"Conflict found");
					System.exit(1);
				}
			}

		} catch (IOException e) {
			_log.error("Other process may be running. Failed process running check", e);
		}
	}

	public static void startup(Class<?> c, StartupListener startupLogger, long startTime) {
		checkConflictingProcesses();
		DeviceSelection.init();
		// The conflict check and device selection above still log through the earlier logger.
		_log = LoggerFactory.getLogger(c);
		NativeLibraryChecker.check();
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		_log.info("====================================================================");
		_log.info("JVM arguments:");
		for (String builder : arguments) {
			_log.info(builder + ", ");
		}
		_log.info("====================================================================");
		_log.info("====================================================================");
		Map<String, String> properties = runtimeMxBean.getSystemProperties();
		_log.info("JVM system properties:");
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			_log.info(entry.getKey() + "=" + entry.getValue() + ", ");
		}
		_log.info("====================================================================");
		// Integer division truncates, so 2500 ms elapsed logs "2 start".
		_log.info(String.valueOf((System.currentTimeMillis() - (startTime)) / 1000) + " start");
		// From here on, any thread without its own handler reports uncaught exceptions to
		// UncaughtHandler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
		_log.info(String.valueOf((System.currentTimeMillis() - (startTime)) / 1000) + " exception handler set");
		startupLogger.beforeLaunch();
		startupLogger.setStatus("Validating License...");
		LicenseStatus licenseStatus = LicenseManager.getInstance().validate(false);
		// An invalid license shows the license UI, which ends the program: no job starts without a
		// valid license.
		if (licenseStatus != LicenseStatus.OK) {
			startupLogger.onLicenseInvalid(LicenseUi.getInstance());
			LicenseUi.getInstance().setVisible(true);

		}

		InputUtils.isKeyPressed(null);

		DeviceBootstrap.init();

		if (AgentFlags.uftAddon) {
			startupLogger.onUftAddon();
		}
		_log.info(String.valueOf((System.currentTimeMillis() - (startTime)) / 1000) + " valid license");

		// Execution agents are not started in manual or Load Studio mode.
		if (!AgentFlags.manualMode && !AgentFlags.loadStudio) {
			startupLogger.setStatus("Starting Execution Agents...");
			ControllerManager.getInstance().init();
		}

		startMonitor();

		// OCR is initialized only outside Appium Studio, manual and Load Studio modes.
		if (!AgentFlags.appiumStudioMode && !AgentFlags.manualMode && !AgentFlags.loadStudio) {
			OcrHelper.init();
		}

		// A failure here is logged at info level and does not stop startup.
		try {
			initRemoteServer();
		} catch (Exception e) {
			_log.info("Fail to init remote server port", e);
		}

		new StartupTimer(startTime).start();
	}

	/**
	 * The JSON wire protocol server starts only when -remote parsed to a number. The exec node
	 * server starts when exec.node.port is configured; its value is trimmed, and a non-numeric
	 * value throws NumberFormatException to the caller.
	 */
	private static void initRemoteServer() throws IOException {
		if (AgentFlags.remoteEnabled) {
			JsonwpServer.start(AgentFlags.remotePort);
			_log.info("Remote server listens on port " + AgentFlags.remotePort);
		}
		String execNodePort = ImageStudioConfiguration.getInstance2().getProperty3("exec.node.port");
		if (execNodePort != null) {
			ExecNodeServer.start(Integer.parseInt(execNodePort.trim()));
		}
	}

	/**
	 * Uses the configured trust store path and its decrypted password. If decryption throws, the
	 * value read from configuration is kept as it is. Without a configured path, trust_store.jks
	 * in the configuration directory is used with a null password. The store is registered only if
	 * the file exists, but readTrustStore always runs, and its failures are only logged.
	 */
	public static void setupTrustStore() {

		File trustStoreFile = null;
		String trustStorePassword = null;
		String trustStore = ImageStudioConfiguration.getInstance2().getProperty3(ProjectProperty.TRUSTSTORE_PATH.toString());
		if (trustStore != null) {
			trustStorePassword = ImageStudioConfiguration.getInstance2().getProperty3(ProjectProperty.TRUSTSTORE_PASSWORD.toString());
			try {
				trustStorePassword = EncryptUtils.decrypt(trustStorePassword, "ENCRYPTION_KEY");
				trustStorePassword = trustStorePassword.trim();
			} catch (Exception e) {
				// ignore
			}
			trustStoreFile = new File(trustStore);
		}
		if (trustStoreFile == null) {
			File confDir = ImageStudioConfiguration.getConfigurationFile();
			trustStoreFile = new File(confDir, "trust_store.jks");
		}
		if (trustStoreFile.exists()) {
			GlobalTrustConf.instance().setTrustStore(trustStoreFile.getAbsolutePath(), trustStorePassword);
		}
		try {
			GlobalTrustConf.instance().readTrustStore();
		} catch (Exception e) {
			_log.warn("Could not setup trust store", e);
		}
	}

}
