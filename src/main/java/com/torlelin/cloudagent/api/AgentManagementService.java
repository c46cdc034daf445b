package com.torlelin.cloudagent.api;

import com.torlelin.device.android.IADBCommand;

/**
 * The management service of a device host agent; AgentManagementClientFactory.create gives a
 * client.
 */
public interface AgentManagementService {

	String getVersion();

	/**
	 * Has the agent draw the shape over the screen of the device that it shows.
	 */
	void updateShapeToDraw(String serialNumber, com.torlelin.cloudagent.api.shapes.DrawShape shape);

	/**
	 * Has the agent show the log line of the step just run on the device (agents from 11.6 on).
	 */
	void updateGridLogLine(String serialNumber, String logLine);

	/**
	 * Returns size bytes from the agent; the channel test times these transfers.
	 */
	byte[] sendTestData(int size);

	/**
	 * The agent port that leads to the adb server of the agent machine.
	 */
	int getAndroidPort();

	/**
	 * The agent port that leads to the iOS device bridge of the agent machine (agents before the
	 * fixed bridge port).
	 */
	int getIosPort();

	/**
	 * Runs adb on the agent machine with the given arguments and returns its output.
	 */
	String runAdbShell(long timeout, String... params);

	/**
	 * Agents from 11.8 on; admin tells the agent whether the user is a cloud administrator.
	 */
	String clientRunAdbCommand(long timeout, boolean admin, String... params);

	/**
	 * Opens a tunnel from the agent to ip:port and returns the agent port that leads to it.
	 */
	int openTunnel(String username, String hostname, String ip, String port, int serverPort);

	/**
	 * Closes the tunnel that openTunnel opened on that agent port.
	 */
	void closeTunnel(int localPort);

	/**
	 * A port of the agent machine that nothing listens on.
	 */
	int getFreePort();

	/**
	 * Runs the adb command on the named device of the agent machine (agents from 11.8 on) and
	 * returns its output.
	 */
	String runAdbCommandTool(long timeout, String deviceName, IADBCommand command, String... params);

	void addDeviceOwnership(CloudDeviceInfo deviceInfo);

	void removeDeviceOwnership(String deviceId);

	/**
	 * Plays an uploaded audio file on the agent's output line; the other audio calls name the
	 * agent's input or output line the same way.
	 */
	void startAudioPlay(String fileName, String outLineName);

	void stopAudioPlay(String outLineName);

	boolean isAudioPlaying(String outLineName);

	void startAudioRecording(String inLineName);

	void stopAudioRecording(String inLineName);

	boolean isAudioRecording(String inLineName);
}
