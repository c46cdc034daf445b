/*
 * Callback given a registered agent's name and its client, or null.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;

public interface AgentStatusListener {
	void onAgentChanged(String agentName, CloudAgentClient agent);
}
