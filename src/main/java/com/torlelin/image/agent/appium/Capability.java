package com.torlelin.image.agent.appium;

/**
 * The desired capabilities an Appium session reads, each with its key (capName) and the value it
 * takes when the client sends none (defaultVal, null for none). Report directory and format get
 * their defaults only when the other of the two is given.
 */
public enum Capability {
	PLATFORM_NAME("platformName"),
	BROWSER_NAME("browserName"),
	AUTOMATION_NAME("automationName"),
	APPIUM_VERSION("appiumVersion"),
	APP("app"),
	APP_PACKAGE("appPackage"),
	APP_ACTIVITY("appActivity"),
	BUNDLE_ID("bundleId"),
	APP_VERSION("appVersion"),
	INSTRUMENT_APP("instrumentApp", Boolean.FALSE),
	NO_RESET("noReset", Boolean.TRUE),
	FULL_RESET("fullReset", Boolean.FALSE),
	DONT_STOP_APP_ON_RESET("dontStopAppOnReset", Boolean.FALSE),
	DONT_GO_HOME_ON_QUIT("dontGoHomeOnQuit"),
	NEW_COMMAND_TIMEOUT_SECONDS("newCommandTimeout"),
	AUTO_ACCEPT_ALERTS("autoAcceptAlerts"),
	AUTO_DISMISS_ALERTS("autoDismissAlerts"),
	AUTO_WEBVIEW("autoWebview"),
	AUTO_GRANT_PERMISSIONS("autoGrantPermissions", Boolean.FALSE),
	LOCATION_SERVICES_AUTHORIZED("locationServicesAuthorized"),
	ORIENTATION("orientation"),
	USE_KEYSTORE("useKeystore", Boolean.FALSE),
	KEYSTORE_PATH("keystorePath"),
	KEYSTORE_PASSWORD("keystorePassword"),
	KEY_ALIAS("keyAlias"),
	KEY_PASSWORD("keyPassword"),
	PASSWORD("password"),
	PROJECT_BASE_DIRECTORY("projectBaseDirectory"),
	TEST_NAME("testName"),
	REPORT_DIRECTORY("reportDirectory", "reports"),
	REPORT_FORMAT("reportFormat", "xml"),
	NV_PROFILE("nvProfile");

	public final String capName;
	public final Object defaultVal;

	Capability(String capName) {
		this(capName, null);
	}

	Capability(String capName, Object defaultVal) {
		this.capName = capName;
		this.defaultVal = defaultVal;
	}
}
