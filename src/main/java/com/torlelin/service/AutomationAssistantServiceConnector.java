package com.torlelin.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Asks the machine's service control manager to restart a Windows service (such as
 * "IpOverUsbSvc" or "Apple Mobile Device"), the job of the automation assistant. Services exist on
 * Windows only; elsewhere the request fails with a reason.
 */
public class AutomationAssistantServiceConnector {
	private static final long STEP_TIMEOUT_SECONDS = 20;

	/**
	 * Stops the service (a service that is not running is fine) and starts it again.
	 */
	public ServiceResult restartService(String serviceName) {
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
			return new ServiceResult(false, "Cannot restart service " + serviceName + ": services are restarted on Windows only");
		}
		try {
			run("sc", "stop", serviceName);
			String[] start = run("sc", "start", serviceName);
			boolean started = "0".equals(start[0]);
			return new ServiceResult(started, "Restart of service " + serviceName
					+ (started ? " succeeded" : " failed: " + start[1].trim()));
		} catch (Exception e) {
			return new ServiceResult(false, "Restart of service " + serviceName + " failed: " + e.getMessage());
		}
	}

	/**
	 * Runs the command and returns its exit code (as text, "timeout" when it did not end in time)
	 * and its output.
	 */
	private static String[] run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		if (!process.waitFor(STEP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			process.destroy();
			return new String[] { "timeout", out.toString() };
		}
		return new String[] { String.valueOf(process.exitValue()), out.toString() };
	}
}
