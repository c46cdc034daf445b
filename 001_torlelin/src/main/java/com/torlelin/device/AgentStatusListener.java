package com.torlelin.device;

import com.torlelin.image.agent.remote.RemoteAgent;

public interface AgentStatusListener {
	/**
	 * Called after every registration attempt. The agent is null when it could not be reached.
	 */
	void onAgentChanged(String agentName, RemoteAgent agent);
}
