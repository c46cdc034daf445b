/*
 * Lists the processes of a simulator by parsing simctl's process listing, reads a running
 * process's environment through ps, and sets or reads simulator environment variables through the
 * SimctlCommands controller. Parsing is regex-based: each listing row becomes a ProcessInfo, and
 * env output becomes a map of NAME to value. IOExceptions from the controller are wrapped in
 * InternalException.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.CachedPattern;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatorProcessManager implements SimulatorProcessControl {
	protected static final Logger log = LoggerFactory.getLogger(SimulatorProcessManager.class);

	private final SimctlCommands controller;
	public static final String includeDeadServicesKey = "INCLUDE_DEAD_SERVICES";

	public SimulatorProcessManager(SimctlCommands controller) {
		this.controller = controller;
	}

	@Override
	public List<ProcessInfo> listProcesses(String udid, Map options) {
		String listProcessesOutput = controller.listProcesses(udid);

		List<ProcessInfo> result = new LinkedList<>();
		// Groups are pid or "-", parent id (optional minus sign), an optional "UIKitApplication:"
		// prefix, and the name up to '[' or newline; for example "123 1
		// UIKitApplication:com.app.x[0x..." gives pid 123, ppid 1, a UIKit app and "com.app.x".
		String regex = "(?m)([0-9]+|-)\\s+(-{0,1}[0-9]+)\\s+(UIKitApplication:|)([^\\[\\n]+)";
		CachedPattern pattern = CachedPattern.forPattern(regex);
		Matcher m = pattern.matcher(listProcessesOutput);
		while (m.find()) {
			final String pidStr = m.group(1);
			final String ppidStr = m.group(2);
			final String uiKitPrefix = m.group(3);
			final String bundleId = m.group(4);

			int pid = -1;
			// "-" is a service with no running process. It is skipped unless options maps
			// INCLUDE_DEAD_SERVICES to Boolean true, in which case the pid stays -1.
			if (pidStr.equals("-")) {
				if (!(options.get(includeDeadServicesKey) != null && options.get(includeDeadServicesKey).equals(true))) {
					continue;
				}
			} else {
				pid = Integer.parseInt(pidStr);
			}

			int ppid;
			try {
				ppid = Integer.parseInt(ppidStr);
			} catch (NumberFormatException e) {
				// The regex allows only digits here, so this fallback covers values too large for
				// an int.
				ppid = -1;
			}
			final boolean uiKitApp = !uiKitPrefix.isEmpty();
			result.add(new ProcessInfo(pid, ppid, uiKitApp, bundleId));
		}
		return result;
	}

	@Override
	public Map<String, String> getProcessEnv(ProcessInfo processInfo) {
		long pid = processInfo.getPid();
		// Dead services carry pid -1 from listProcesses and are rejected here.
		if (pid < 0) {
			throw new InternalException(null, "Illegal pid: " + processInfo.getPid(), "USER_INPUT_ERROR");
		} else {
			// The "eww" options make ps print the full command line followed by its environment,
			// unwrapped.
			String envOutput = ShellExecutor.runBashUnchecked("ps eww -o command " + processInfo.getPid());

			// When the pid does not exist ps prints only its header.
			if (envOutput.trim().equals("COMMAND")) {
				throw new InternalException(null, "Process with pid: " + processInfo.getPid() + " doesn't seem to be running locally.", "USER_INPUT_ERROR");
			} else {
				Map result = new HashMap();
				// Keys contain no whitespace or '='; a value runs to the last whitespace before
				// the next '=', so "A=b B=c " yields A to "b" and B to "c", and a final pair needs
				// trailing whitespace to match.
				Matcher matcher = CachedPattern.forPattern("([^\\s=]+)" +
								"=" +
								"([^=]*)" +
								"\\s")
							.matcher(envOutput);

				while (matcher.find()) {
					result.put(matcher.group(1), matcher.group(2));
				}

				return result;
			}
		}
	}

	@Override
	public void setEnvironment(String udid, Map<String, String> vars) {
		try {
			// The output is only logged; failure is signalled only by IOException.
			String output = controller.setEnv(udid, vars);
			log.trace("Set environment for simulator - result: " + output);
		} catch (IOException e) {
			log.error("Failed to set environment variables for a simulator " + e.getMessage());
			throw new InternalException(e, "Failed to execute command - setting environment variables for a simulator failed", "UNKNOWN");
		}

	}

	@Override
	public String execute(String udid, final String envVar) {
		try {
			return controller.getEnvValue(udid, envVar);
		} catch (IOException e) {
			log.error("Failed to set environment variables for a simulator " + e.getMessage());
			throw new InternalException(e, "Failed to execute command - setting environment variables for a simulator failed", "UNKNOWN");
		}
	}
}
