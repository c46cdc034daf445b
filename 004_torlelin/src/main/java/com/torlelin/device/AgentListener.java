package com.torlelin.device;

import com.torlelin.image.agent.remote.RemoteAgent;

public interface AgentListener {

	/**
	 * agent is null when the connection to agentKey failed.
	 */
	void onAgentChanged(final String agentKey, final RemoteAgent agent);
}
