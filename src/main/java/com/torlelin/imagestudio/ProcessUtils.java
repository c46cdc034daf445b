package com.torlelin.imagestudio;

import com.torlelin.utils.OsUtils2;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Stops the program's helper processes (adb, test runners) by their executable's name: taskkill on
 * Windows, killall elsewhere, where the ".exe" ending is dropped.
 */
public class ProcessUtils {

	private static final Logger log = Logger.getLogger(ProcessUtils.class);

	private ProcessUtils() {
	}

	/**
	 * Kills every process of the given executable and waits up to 10 seconds for the kill command;
	 * failures are only logged.
	 */
	public static void killProcess(String exeName) {
		String[] command = OsUtils2.isNonWindows()
				? new String[] { "killall", exeName.replaceAll("(?i)\\.exe$", "") }
				: new String[] { "taskkill", "/F", "/IM", exeName };
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroy();
			}
		} catch (Exception e) {
			log.warn("Could not kill " + exeName, e);
		}
	}

	public static void killByName(String exeName) {
		killProcess(exeName);
	}
}
