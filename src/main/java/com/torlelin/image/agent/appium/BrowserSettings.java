package com.torlelin.image.agent.appium;

/**
 * The settings that an application or browser is opened with in a recording or Appium session:
 * the keys of their capability maps.
 */
public enum BrowserSettings {
	/** Whether the application is installed first (Boolean). */
	INSTALL,
	/** Whether the application keeps its data rather than being reset (Boolean). */
	NO_RESET,
	/** Whether the application is instrumented (Boolean). */
	INSTRUMENT,
	/** Whether the browser is launched (Boolean). */
	LAUNCH,
	/** The web address to open (String). */
	URL
}
