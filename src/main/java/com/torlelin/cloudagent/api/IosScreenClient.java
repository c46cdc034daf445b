package com.torlelin.cloudagent.api;

/**
 * Reads the screen of an iOS device held by a device host agent, one sliced image per call, from
 * the agent's IosScreenService. version selects the slicing the agent applies (1 when not given).
 */
public class IosScreenClient {

	private static final int READ_TIMEOUT = 30000;

	/**
	 * The agent's screen service.
	 */
	interface IosScreenService {
		IosSlicedImage getOneSlicedImage(String serialNumber, int version);
	}

	private final IosScreenService service;
	private final String serialNumber;
	private final int version;

	public IosScreenClient(int port, String host, String serialNumber) {
		this(port, host, "", serialNumber, 1, false);
	}

	/**
	 * agentPath is the agent part of the address ("/agent-n").
	 */
	public IosScreenClient(int port, String host, String serialNumber, int version, String agentPath) {
		this(port, host, agentPath, serialNumber, version, false);
	}

	public IosScreenClient(int port, String host, String path, String serialNumber, boolean secured) {
		this(port, host, path, serialNumber, 1, secured);
	}

	public IosScreenClient(int port, String host, String path, String serialNumber, int version, boolean secured) {
		this.serialNumber = serialNumber;
		this.version = version;
		this.service = AgentManagementClientFactory.createClient(IosScreenService.class, host, port, path, READ_TIMEOUT,
				secured);
	}

	/**
	 * Null when the agent has no new image.
	 */
	public IosSlicedImage getOneSlicedImage() {
		return service.getOneSlicedImage(serialNumber, version);
	}

	public void close() {
		AgentManagementClientFactory.closeClient(service);
	}
}
