package com.torlelin.cloudagent.api;

/**
 * The management service of a device host agent; AgentManagementClientFactory.create gives a
 * client.
 */
public interface AgentManagementService {

	String getVersion();

	/**
	 * Returns size bytes from the agent; the channel test times these transfers.
	 */
	byte[] sendTestData(int size);

	/**
	 * The agent port that leads to the adb server of the agent machine.
	 */
	int getAndroidPort();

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
