/*
 * Checks whether a process is running by scanning a process listing, and maps the configured
 * program name to the launcher file name for the current OS. On macOS the listing comes from ps
 * piped through grep, and on any other OS from tasklist.exe. The scan stops at the first matching
 * line. The name lookup falls back to the default studio name when the program name can't be read
 * or switched on.
 */
package com.torlelin.appsetup;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.OsUtils2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppProcessHelper {

	public static boolean isProcessRunning(String processName, boolean isCaseSensitive) throws IOException {
		String[] windowsCommand = {System.getenv("windir") + "\\system32\\" + "tasklist.exe"};
		// the process name is passed as a positional shell argument, not spliced into the script
		String[] unixCommand = {"/bin/sh", "-c", "ps aux | grep \"$1\"", "sh", processName};
		String[] command;
		if (OsUtils2.isMacOs()) {
			command = unixCommand;
		} else {
			command = windowsCommand;
		}

		// On macOS the grep in the command still filters by the caller's name, because the command
		// array was built above, but each output line must then also contain JavaApplicationStub
		// to count as a match.
		processName = OsUtils2.isMacOs() ? "JavaApplicationStub" : processName;
		if (!isCaseSensitive) {
			processName = processName.toLowerCase();
		}

		try {
			boolean processRunning = false;
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			try {
			// The !processRunning test ends the loop right after the first matching line, so later
			// lines cannot reset the result to false.
			while ((line = reader.readLine()) != null && !processRunning) {
				// The output line is lowercased here; processName was already lowercased above
				// for a case-insensitive check.
				if (!isCaseSensitive) {
					line = line.toLowerCase();
				}
				processRunning = line.contains(processName);
			}
			} finally {
				// The reader is closed and the child process destroyed even when reading throws.
				reader.close();
				p.destroy();
			}
			return processRunning;
		} catch (IOException e) {
			System.err.println("Tried to check whether " + processName + " is running and failed to run the shell script.");
			e.printStackTrace();
			throw e;
		}
	}

	public static String getDefaultAppName() {
		return getAppExecutableName(false);
	}

	public static String getAppExecutableName(Boolean isAdminMode) {
		if (!OsUtils2.isMacOs()) {
			try {
				switch (ImageStudioConfiguration.getProgramName().toLowerCase()) {
					case "silkmobile":
						return AppConfig.silkMobileExe;
					case "seetestmanual":
						return AppConfig.seeTestManualExe;
					case "appiumstudio":
						return AppConfig.appiumStudioExe;
					case "appiumstudioenterprise":
						return AppConfig.appiumStudioEnterpriseExe;
					default:
						// A null isAdminMode fails to unbox here with a NullPointerException,
						// which the catch below turns into studioExe; a null program name takes
						// the same path.
						return isAdminMode ? AppConfig.studioAdminExe : AppConfig.studioExe;
				}
			} catch (Exception e) {
				return AppConfig.studioExe;
			}
		} else {
			try {
				switch (ImageStudioConfiguration.getProgramName().toLowerCase()) {
					case "silkmobile":
						return "SilkMobile.app";
					case "seetestmanual":
						return "SeeTestManual.app";
					case "appiumstudio":
						return "AppiumStudio.app";
					case "appiumstudioenterprise":
						return "AppiumStudioEnterprise.app";
					default:
						return "SeeTestAutomation.app";
				}
			} catch (Exception e) {
				return "SeeTestAutomation.app";
			}
		}
	}
}
