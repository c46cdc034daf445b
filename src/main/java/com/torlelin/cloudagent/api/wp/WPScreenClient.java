package com.torlelin.cloudagent.api.wp;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

/**
 * Reads the screen of a Windows Phone device held by a device host agent, one image per call, from
 * the agent's WPScreenService.
 */
public class WPScreenClient {

	private static final int READ_TIMEOUT = 30000;

	/**
	 * The agent's screen service.
	 */
	public interface WPScreenService {
		WPSlicedImage getOneSlicedImage(String serialNumber);
	}

	private final WPScreenService service;
	private final String serialNumber;

	public WPScreenClient(int port, String host, String serialNumber) {
		this.serialNumber = serialNumber;
		this.service = AgentManagementClientFactory.createClient(WPScreenService.class, host, port, "", READ_TIMEOUT,
				false);
	}

	/**
	 * Null when the agent has no new image.
	 */
	public WPSlicedImage getOneSlicedImage() {
		return service.getOneSlicedImage(serialNumber);
	}

	public void close() {
		AgentManagementClientFactory.closeClient(service);
	}
}
