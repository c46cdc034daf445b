package imagestudio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/** Runs host commands and ends host processes by their executable's name. */
public final class ProcessKiller {

	private static final Logger _log = Logger.getLogger(ProcessKiller.class);

	private static final String EXE = ".exe";

	private ProcessKiller() {
	}

	/**
	 * Runs a command in the folder (the current one when null) and waits for it.
	 *
	 * @return what it wrote to its output and error streams, or null when it could not be run
	 */
	public static String execute(File directory, String[] command) {
		try {
			Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
			process.getOutputStream().close();
			String output;
			try (InputStream in = process.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				output = bytes.toString(Charset.defaultCharset());
			}
			process.waitFor();
			return output;
		} catch (IOException e) {
			_log.debug("Could not run " + String.join(" ", command) + ": " + e.getMessage());
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Ends every process of the executable ("adb.exe"): taskkill on Windows, killall with the name
	 * without ".exe" elsewhere.
	 */
	public static void killProcess(String executableName) {
		String[] command;
		if (SystemUtils.IS_OS_WINDOWS) {
			command = new String[] { "taskkill", "/F", "/IM", executableName };
		} else {
			String name = executableName.toLowerCase().endsWith(EXE)
					? executableName.substring(0, executableName.length() - EXE.length())
					: executableName;
			command = new String[] { "killall", name };
		}
		_log.debug("Killing " + executableName + ": " + execute(null, command));
	}

	public static void kill(String executableName) {
		killProcess(executableName);
	}
}
