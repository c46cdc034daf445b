/*
 * Queries and opens macOS applications through shell commands that ProcessRunner runs from the
 * current working directory.
 */
package com.torlelin.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  MacAppUtils {
	private static Logger log = LoggerFactory.getLogger(MacAppUtils.class);

	public static String getFrontMostApp() {
		File currentDirFile = new File(System.getProperty("user.dir"));
		String out = ProcessRunner.execute(currentDirFile, "/bin/sh", "-c", "lsappinfo info -only name `lsappinfo front`");
		// The text between the first '=' and any second one is taken as the name, so output "a=b"
		// gives "b". Output without '=' is returned whole.
		String[] res = out.split("=");
		String title = res[0];
		if (res.length > 1) {
			title = res[1];
		}
		log.info("MAC front most app: " + title);
		return title;
	}

	public static boolean isFrontMostApp(String... applicationTitlesToCheck) {
		String title = getFrontMostApp().toLowerCase();
		// Case-insensitive substring match; with no titles given, the result is false.
		for (String applicationTitle : applicationTitlesToCheck) {
			if (title.contains(applicationTitle.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public static void openTarget(String targetToOpen) {
		File currentDirFile = new File(System.getProperty("user.dir"));
		ProcessRunner.execute(currentDirFile, "open", targetToOpen);
	}
}
