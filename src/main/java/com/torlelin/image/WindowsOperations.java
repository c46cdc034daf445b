/*
 * Runs a helper executable that is copied out of the agent resources into the configuration
 * folder. The constructor writes the executable and its config there on non-macOS systems and
 * reports copy failures rather than throwing. execute starts the helper as a process, with that
 * folder as working directory and the current environment passed through.
 */
package com.torlelin.image;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.AgentResources;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.OsUtils2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class WindowsOperations extends CommandExecutor {

	// Extracts the bundled helper executable and its config next to the configuration folder
	public WindowsOperations() {
		File exePath = new File(getExecutablePath());
		File configPath = new File(getConfigPath());
		if (OsUtils2.isNotMacOs()) {
			try {
				FileUtils.copyToFile(AgentResources.class.getResourceAsStream("winOperations.exe"), exePath);
				FileUtils.copyToFile(AgentResources.class.getResourceAsStream("winOperations.exe.config"), configPath);
			} catch (IOException e) {
				ErrorReporter.getInstance().report(e);
			}
		}
	}

	@Override
	public String getExecutablePath() {
		// Joined with a backslash, so the path is in Windows form whatever the host.
		return AppConfiguration.getConfigurationFile().getAbsolutePath() + "\\winOperations.exe";
	}

	@Override
	public String getConfigPath() {
		return AppConfiguration.getConfigurationFile().getAbsolutePath() + "\\winOperations.exe.config";
	}

	@Override
	public Process execute(String... commands) {
		try {
			StringBuffer sb = new StringBuffer();
			// The joined command line is built only for the debug log; exec receives the separate
			// arguments.
			for (int i = 0; i < commands.length; i++) {
				if (i != 0) {
					sb.append(" ");
				}
				sb.append(commands[i]);
			}
			LoggerFactory2.getLogger(getClass()).debug("Send command: " + sb.toString());
			String mylibPath = null;
			
			// Copies the current environment as KEY=VALUE strings, because exec with a non-null
			// envp array starts the child with only the variables listed.
			HashMap<String, String> env = new HashMap<String, String>(System.getenv());
			String[] envp = new String[env.size()];
			int i = 0;
			for (String key : env.keySet()) {
				envp[i++] = key + "=" + env.get(key);
			}
			return Runtime.getRuntime().exec(commands, envp, AppConfiguration.getConfigurationFile());
			
		} catch (Throwable ex) {
			// Checked exceptions such as an IOException from exec reach the caller unwrapped,
			// although execute declares no throws clause.
			throw sneakyThrow(ex);
		}

	}

	// Rethrows the original exception unchanged, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
