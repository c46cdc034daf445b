package com.torlelin.image.agent.cloudserver;

/**
 * The state of the agent's connection to the cloud server, as a connectivity check reports it.
 */
public enum CloudServerConnectionStatus {
	NEED_TO_CHECK_CONNECTION,
	CONNECTED,
	NEED_TO_SELECT_PROJECT,
	DISCONNECTED
}
