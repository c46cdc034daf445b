package com.torlelin.config;

/**
 * The run mode of the agent process: the product it runs as, set from the command line at start
 * (see com.torlelin.Headless.parseArgs), and the switches that the device and dump code reads.
 */
public class AgentFlags {

	/** The product name shown in messages. */
	public static String pname = "Torlelin Agent";

	public static String seeTestExe = "studio.exe";
	public static String seeTestAdminExe = "studioAdmin.exe";
	public static String appiumStudioExe = "AppiumStudio.exe";
	public static String appiumStudioEnterpriseExe = "AppiumStudioEnterprise.exe";

	// product modes
	public static boolean headless = false;
	public static boolean consoleMode = false;
	public static boolean hidden = false;
	/** Set by -uft_addon: the add-in mode. Dumps use the add-in's property names (dev_x, identifier,
	 * known_class, html_tag, ...) and the add-in's controller serves every XML-RPC call. */
	public static boolean uftAddon = false;
	public static boolean appiumStudio = false;
	public static boolean appiumStudioMode = false;
	public static boolean gray = false;
	public static boolean silk = false;
	public static boolean manualMode = false;
	public static boolean manualSession = false;
	public static boolean loadStudio = false;
	public static boolean autoRun = false;
	public static boolean forceSpy = false;
	public static boolean skipFeaturesChoose = false;
	public static boolean secureLog = false;
	public static boolean cloudClient = false;
	public static boolean embedded = false;

	/** Set by -remote=PORT; null when no remote port was given. */
	public static Integer remotePort = null;
	public static boolean remoteEnabled = false;

	// agent behaviour
	public static boolean keepAgentAlive = false;
	public static boolean qtpAddinDisabled = false;
	public static boolean allowUnsupported = false;
	public static boolean watchFilterEnabled = true;

	// device and dump switches
	public static boolean automatorMode = false;
	public static boolean useForceOrientation = false;
	public static boolean extendedMode = false;
	public static boolean fullClose = false;
	public static boolean useAgent = false;
	public static boolean forceDoubleScale = false;
	public static boolean useAlternateApps = false;
	public static boolean chromeDriverEnabled = false;
	public static boolean preReservedMode = false;

	public static boolean isHeadless() {
		return headless;
	}

	public static boolean isEmbedded() {
		return embedded;
	}

	/**
	 * When on, watches are left out of the cloud device lists.
	 */
	public static boolean isWatchFilterEnabled() {
		return watchFilterEnabled;
	}
}
