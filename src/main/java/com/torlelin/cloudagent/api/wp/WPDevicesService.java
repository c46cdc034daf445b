package com.torlelin.cloudagent.api.wp;

/**
 * The Windows Phone device service of a device host agent; AgentManagementClientFactory
 * .createWPService gives a client. Timeouts are in seconds.
 */
public interface WPDevicesService {

	/**
	 * Runs a device command line on the agent and returns its output.
	 */
	String runWP8Command(int timeoutInSeconds, String[] command);

	/**
	 * Runs the log command on the agent and returns the log content.
	 */
	String getDeviceLog(int timeoutInSeconds, String[] command);

	/**
	 * Sends a JSON request to path on host:port as seen from the agent and returns the answer.
	 */
	String runCommandOnDevice(String host, String path, String requestData, int port);

	void runCodedUITest(String host, String deviceName, boolean emulator);
}
